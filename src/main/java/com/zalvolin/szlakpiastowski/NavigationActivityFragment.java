/*
 * Provides the header fragment shown in navigation screens. It inflates its layout, and if the
 * layout has an activityTitle view, it loads a font from the app assets and applies it. It then
 * sets the title text to the hosting activity's name.
 */
package com.zalvolin.szlakpiastowski;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratarel.cityguide.controllers.BaseActivity;

public class NavigationActivityFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_activity_fragment, container, false);

        TextView textView = (TextView) view.findViewById(R.id.activityTitle);

        // The layout may lack the title view, and styling is skipped then.
        if (textView != null) {
            Typeface type = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/crimsonroman.ttf");
            textView.setTypeface(type);

            // The cast requires the host to be a BaseActivity; any other host throws
            // ClassCastException.
            BaseActivity activity = (BaseActivity) getActivity();
            textView.setText(activity.getActivityName());
        }

        return view;
    }
}
