package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.controllers.HtmlDocActivity;
import com.dratarel.cityguide.controllers.LocationsActivity;
import com.dratarel.cityguide.controllers.RoutActivity;
import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.AvalibleActivities;

import java.util.List;

/**
 * Rows of CategoriesActivity: the categories first, then the pages, then the tracks. A category
 * row carries the Category as its tag and the listener the activity gives; a page row opens the
 * page and a track row its route.
 */
public class CategoriesAdapters extends BaseAdapter {
	protected Context context;
	protected List<Category> categories;
	protected List<Page> pages;
	protected List<Track> tracks;
	protected View.OnClickListener listener;
	protected CommonHelper commonHelper;

	public CategoriesAdapters(Context context, List<Category> categories, List<Page> pages, List<Track> tracks, View.OnClickListener listener, CommonHelper commonHelper) {
		this.context = context;
		this.categories = categories;
		this.pages = pages;
		this.tracks = tracks;
		this.listener = listener;
		this.commonHelper = commonHelper;
	}

	public int getCount() {
		return categories.size() + pages.size() + tracks.size();
	}

	public Object getItem(int position) {
		if (position < categories.size()) {
			return categories.get(position);
		}
		position -= categories.size();
		return (position < pages.size()) ? pages.get(position) : tracks.get(position - pages.size());
	}

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.category_list_row, parent, false);
		final Object item = getItem(position);
		Language current = commonHelper.getCurrentLanguage();
		Language def = commonHelper.getDefaultLanguage();
		TextView text = (TextView)row.findViewById(R.id.rowText);
		ImageButton button = (ImageButton)row.findViewById(R.id.showOnMapButton);
		Bitmap image = null;
		row.findViewById(R.id.distanceTo).setVisibility(View.GONE);
		button.setOnClickListener(null);
		button.setClickable(false);
		button.setVisibility(View.GONE);
		row.setTag(item);

		if (item instanceof Category) {
			final Category category = (Category)item;
			text.setText(category.getName(current, def));
			image = category.getImage(context);
			button.setVisibility(View.VISIBLE);
			if (hasContent(category)) {
				button.setImageResource(CommonHelper.nodeWithSubnodesResource);
			} else {
				// A category without content can show its POIs on the map.
				button.setImageResource(CommonHelper.nodeWithoutSubnodesResource);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, commonHelper.getClassForKey(AvalibleActivities.LocationsActivity));
						intent.putExtra(LocationsActivity.CATEGORY_ID_KEY, category.getId());
						context.startActivity(intent);
					}
				});
			}
			row.setOnClickListener(listener);
		} else if (item instanceof Page) {
			text.setText(((Page)item).getTitle(current, def));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, commonHelper.getClassForKey(AvalibleActivities.HtmlDocActivity));
					intent.putExtra(HtmlDocActivity.HTML_DOC_NAME_KEY, ((Page)item).getSlug());
					context.startActivity(intent);
				}
			});
		} else {
			text.setText(((Track)item).getName(current, def));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, commonHelper.getClassForKey(AvalibleActivities.RoutActivity));
					intent.putExtra(RoutActivity.TRACK_ID_KEY, ((Track)item).getId());
					context.startActivity(intent);
				}
			});
		}

		ImageView rowImage = (ImageView)row.findViewById(R.id.rowImage);
		rowImage.setImageBitmap(image);
		rowImage.setVisibility((image != null) ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.rowImageDummy).setVisibility((image != null) ? View.GONE : View.VISIBLE);
		return row;
	}

	/**
	 * Same rule as CategoriesActivity: subcategories, pages or tracks of the category, or of the
	 * one it refers to.
	 */
	protected boolean hasContent(Category category) {
		Long id = (category.getReferenceCategoryId() != null && category.getReferenceCategoryId() > 0) ? category.getReferenceCategoryId() : category.getId();
		return CommonHelper.categoryDao.queryBuilder().where(CategoryDao.Properties.CategoryId.eq(id)).count()
				+ CommonHelper.pageDao.queryBuilder().where(PageDao.Properties.CategoryId.eq(id)).count()
				+ CommonHelper.trackDao.queryBuilder().where(TrackDao.Properties.CategoryId.eq(id)).count() > 0;
	}
}
