package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratarel.cityguide.controllers.LocationDetailsActivity;
import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

/**
 * A row per event: its name in the current language and its date range. A tap opens the
 * event's details.
 */
public class EventsAdapter extends BaseAdapter {
	protected Context context;
	protected List<Event> events;
	protected CommonHelper commonHelper;

	public EventsAdapter(Context context, List<Event> events, CommonHelper commonHelper) {
		this.context = context;
		this.events = events;
		this.commonHelper = commonHelper;
	}

	public int getCount() { return events.size(); }

	public Object getItem(int position) { return events.get(position); }

	public long getItemId(int position) { return events.get(position).getId(); }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		final Event event = events.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(event.getName(commonHelper.getCurrentLanguage(), commonHelper.getDefaultLanguage()));
		((TextView) row.findViewById(android.R.id.text2)).setText(event.dateRangeAsString());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, commonHelper.getClassForKey(CommonHelper.AvalibleActivities.LocationDetailsActivity));
				intent.putExtra(LocationDetailsActivity.EVENT_ID_KEY, event.getId());
				context.startActivity(intent);
			}
		});
		return row;
	}
}
