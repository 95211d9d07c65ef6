package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

/**
 * A row per notification: its content and the time it was received.
 */
public class NotificationsAdapter extends BaseAdapter {
	protected Context context;
	protected List<Notification> notifications;

	public NotificationsAdapter(Context context, List<Notification> notifications, CommonHelper commonHelper) {
		this.context = context;
		this.notifications = notifications;
	}

	public int getCount() { return notifications.size(); }

	public Object getItem(int position) { return notifications.get(position); }

	public long getItemId(int position) { return notifications.get(position).getId(); }

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		Notification notification = notifications.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(notification.getContent());
		((TextView) row.findViewById(android.R.id.text2)).setText(BaseModel.dateFormat.format(notification.getRecivedAt()));
		return row;
	}
}
