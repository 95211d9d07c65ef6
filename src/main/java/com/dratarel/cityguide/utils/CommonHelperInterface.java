/*
 * Callback set that a screen implements: launch and version checks, internet availability, and
 * location readiness and changes. RoutActivity uses gpsReady from this set.
 */
package com.dratarel.cityguide.utils;

/**
 * What CommonHelper reports back to the screen that owns it.
 */
public interface CommonHelperInterface {
	public void beforeLunch();

	public boolean applicationVersionChenged();

	public void applicationVersionNotChenged();

	public void internetConnectionReady();

	public void noInternetConnection();

	/**
	 * A location is known; returning true closes the localization progress dialog.
	 */
	public boolean gpsReady();

	public void gpsPositionChanged();
}
