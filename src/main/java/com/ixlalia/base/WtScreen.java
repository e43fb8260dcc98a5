/*
 * Reads the screen density scale from an activity's display metrics.
 */
package com.ixlalia.base;

import android.app.Activity;

public class WtScreen {

    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
