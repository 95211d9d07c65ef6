// Stand-in for the Google Maps v1 library (not available here): base activity for screens holding a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
