/*
 * Reuses the library POI search screen unchanged under this app's package.
 */
package com.zalvolin.szlakpiastowski;

public class PoiSearchActivity extends com.dratarel.cityguide.controllers.PoiSearchActivity {
}
