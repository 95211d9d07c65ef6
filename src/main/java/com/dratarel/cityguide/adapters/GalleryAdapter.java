package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.controllers.HtmlDocActivity;
import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.AvalibleActivities;

import java.util.List;

/**
 * Cells of the gallery grid: the photo thumbnails downloaded on import, a quarter of the display
 * high; a cell opens the full photo from the server in HtmlDocActivity's centered-image mode.
 */
public class GalleryAdapter extends BaseAdapter {
	protected Context context;
	protected List<Photo> photos;
	protected CommonHelper commonHelper;
	protected int displayHeight;

	public GalleryAdapter(Context context, List<Photo> photos, CommonHelper commonHelper, int displayHeight) {
		this.context = context;
		this.photos = photos;
		this.commonHelper = commonHelper;
		this.displayHeight = displayHeight;
	}

	public int getCount() { return photos.size(); }
	public Object getItem(int position) { return photos.get(position); }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.gallery_list_row, parent, false);
		final Photo photo = photos.get(position);
		ImageView image = (ImageView)cell.findViewById(R.id.imageView);
		image.getLayoutParams().height = displayHeight / 4;
		image.setImageBitmap(BaseModel.loadTempImage(context, photo.getThumbLocalPath()));
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serverUrl = context.getSharedPreferences(CommonHelper.CURRENT_APP_PREFERENCES_KEY, Context.MODE_PRIVATE)
						.getString(CommonHelper.SERVER_URL_KEY, "");
				Intent intent = new Intent(context, commonHelper.getClassForKey(AvalibleActivities.HtmlDocActivity));
				intent.putExtra(HtmlDocActivity.HTML_CENTER_IMAGE_URL_KEY, serverUrl + photo.getImageUrl());
				context.startActivity(intent);
			}
		});
		return cell;
	}
}
