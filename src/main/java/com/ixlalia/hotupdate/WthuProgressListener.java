/*
 * Receives each WthuProgressInfo, whose type tells which stage it reports.
 */
package com.ixlalia.hotupdate;

public interface WthuProgressListener {
	void onProgress(WthuProgressInfo info);
}
