/*
 * Exposes the shared Top 100 search screen unchanged under this app's package.
 */
package com.zalvolin.szlakpiastowski;

public class Top100SearchActivity extends com.dratarel.cityguide.controllers.Top100SearchActivity{
	
}
