/*
 * Lets a caller answer, as a boolean, whether this is the first launch.
 */
package com.ixlalia.hotupdate;

public interface WthuFirstLaunchListener {
	boolean isFirstLaunch();
}
