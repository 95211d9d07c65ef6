package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratarel.cityguide.R;
import com.dratarel.cityguide.controllers.LocationDetailsActivity;
import com.dratarel.cityguide.controllers.Top100SearchActivity;
import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;
import com.dratarel.cityguide.utils.CommonHelper.AvalibleActivities;

import java.util.List;

/**
 * Rows of the POI lists: the name in the current language and the distance from the given
 * location; a row opens the POI's details.
 */
public class PoisAdapter extends BaseAdapter {
	protected Context context;
	protected List<Poi> pois;
	protected CommonHelper commonHelper;
	protected Location location;

	public PoisAdapter(Context context, List<Poi> pois, CommonHelper commonHelper, Location location) {
		this.context = context;
		this.pois = pois;
		this.commonHelper = commonHelper;
		this.location = location;
	}

	public int getCount() { return pois.size(); }
	public Object getItem(int position) { return pois.get(position); }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.category_list_row, parent, false);
		final Poi poi = pois.get(position);
		((TextView)row.findViewById(R.id.rowText)).setText(poi.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
		// A POI without coordinates has no distance to show.
		((TextView)row.findViewById(R.id.distanceTo)).setText(poi.hasValidCoordinates()
				? String.format("%s: %.2f km", context.getString(R.string.distance), poi.getDistance(location) / 1000) : "");
		row.findViewById(R.id.rowImage).setVisibility(View.GONE);
		row.findViewById(R.id.showOnMapButton).setVisibility(View.GONE);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, commonHelper.getClassForKey(AvalibleActivities.LocationDetailsActivity));
				// Top-100 rows open as top-100 places, the other lists' rows as POIs.
				intent.putExtra(context instanceof Top100SearchActivity ? LocationDetailsActivity.TOP100_ID_KEY : LocationDetailsActivity.POI_ID_KEY, poi.getId());
				context.startActivity(intent);
			}
		});
		return row;
	}
}
