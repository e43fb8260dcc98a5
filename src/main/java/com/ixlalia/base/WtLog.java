/*
 * Logging switch around android.util.Log: every method prints only when mIsLog is true, which it
 * is not by default. Overloads without a tag use the shared TAG.
 */
package com.ixlalia.base;

import android.util.Log;

public class WtLog {

    public static String TAG = "IxlaLia";
    public static boolean mIsLog = false;

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static void setLog(boolean isLog) {
        mIsLog = isLog;
    }

    public static void d(String tag, String log) {
        if (mIsLog) {
            Log.d(tag, log);
        }
    }

    public static void e(String log) {
        e(TAG, log);
    }

    public static void e(String tag, String log) {
        e(tag, log, null);
    }

    public static void e(String log, Exception error) {
        e(TAG, log, error);
    }

    public static void e(String tag, String log, Exception error) {
        if (mIsLog) {
            Log.e(tag, log);
            if (error != null) {
                // The stack trace goes to standard error, not to Log under the tag.
                error.printStackTrace();
            }
        }
    }
}
