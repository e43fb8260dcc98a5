/*
 * Callbacks for a key's real-time flag, a path's version array, and completion.
 */
package com.ixlalia.hotupdate;

import org.json.JSONArray;

public interface WthuRealTimeListener {
	void onRealTime(String key, boolean realtime);

	void onVersion(String key, String path, JSONArray ver);

	void onFinish();
}
