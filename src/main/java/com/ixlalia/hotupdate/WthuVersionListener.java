/*
 * Callback that receives a version string for a key.
 */
package com.ixlalia.hotupdate;

public interface WthuVersionListener {
	void onVersion(String key, String ver);
}
