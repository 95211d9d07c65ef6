/*
 * Reuses the shared location details screen, unchanged, under this app's own package.
 */
package com.zalvolin.szlakpiastowski;

public class LocationDetailsActivity extends com.dratarel.cityguide.controllers.LocationDetailsActivity {
}
