/*
 * Callback set for a running import; ZipHelper.unzip calls only updateProgress, with a truncated
 * percent.
 */
package com.dratarel.cityguide.models;

/**
 * Receives an import's progress, the server's message and the end of an update.
 */
public interface DataImporterDelegate {
	public void updateProgress(int percent, int done, int total);

	public void reciveMessage(String message);

	public void actualizationEnds();
}
