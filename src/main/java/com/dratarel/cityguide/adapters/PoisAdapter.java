package com.dratarel.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dratarel.cityguide.models.*;
import com.dratarel.cityguide.utils.CommonHelper;

import java.util.List;

public class PoisAdapter extends BaseAdapter {
	public PoisAdapter(Context context, List<Poi> pois, CommonHelper commonHelper, android.location.Location location) {
	}
	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
