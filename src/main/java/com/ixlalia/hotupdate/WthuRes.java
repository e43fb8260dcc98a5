/*
 * Looks up Android resource IDs by name at run time through Resources.getIdentifier, so library
 * code can reach its strings, view IDs and layout without a generated R class tied to one package.
 * init stores the Context and its package name, and every lookup depends on them. The nested
 * classes group lookups by resource type; string, id and layout also hold resolved constants.
 * Those constants are static initializers, so each nested class resolves them once, on its first
 * use, and keeps them from then on.
 */
package com.ixlalia.hotupdate;

import android.content.Context;

public class WthuRes {
    private static Context mContext;
    private static String mPackageName;

    /**
     * Must run before any nested class is first touched: a nested class initialized earlier calls
     * getResources on a null mContext and fails its static initialization, and a later init call
     * does not refresh IDs that are already resolved.
     */
    public static void init(Context c) {
        mContext = c;
        mPackageName = c.getPackageName();
    }

    /**
     * r is the resource type and name the entry name; getIdentifier returns 0 when no such
     * resource exists in the package, so a missing resource shows up as ID 0 rather than as an
     * exception.
     */
    private static int getId(String r, String name) {
        return mContext.getResources().getIdentifier(name, r, mPackageName);
    }

    /**
     * This class, like drawable, mipmap, style and xml, has only a private lookup helper and
     * declares no constants.
     */
    public static final class color {
        private static int id(String name) {
            return getId("color", name);
        }
    }

    public static final class drawable {
        private static int id(String name) {
            return getId("drawable", name);
        }
    }

    public static final class mipmap {
        private static int id(String name) {
            return getId("mipmap", name);
        }
    }

    public static final class style {
        private static int id(String name) {
            return getId("style", name);
        }
    }

    public static final class string {
        private static int id(String name) {
            return getId("string", name);
        }

        /**
         * Resolved in declaration order when this class is first initialized; any name absent from
         * the app's resources yields 0.
         */
        public static int ixlalia_wthu_sure = id("ixlalia_wthu_sure");
        public static int ixlalia_wthu_cancel = id("ixlalia_wthu_cancel");
        public static int ixlalia_wthu_net_tips = id("ixlalia_wthu_net_tips");
        public static int ixlalia_wthu_ver_tips = id("ixlalia_wthu_ver_tips");
        public static int ixlalia_wthu_exit_tips = id("ixlalia_wthu_exit_tips");
        public static int ixlalia_wthu_update_tips = id("ixlalia_wthu_update_tips");
        public static int ixlalia_wthu_update_end_tips = id("ixlalia_wthu_update_end_tips");
        public static int ixlalia_wthu_update_describe = id("ixlalia_wthu_update_describe");
        public static int ixlalia_wthu_update_progress_tips = id("ixlalia_wthu_update_progress_tips");
        public static int ixlalia_wthu_update_notification_finish = id("ixlalia_wthu_update_notification_finish");
        public static int ixlalia_wthu_update_notification_file_num = id("ixlalia_wthu_update_notification_file_num");
        public static int ixlalia_wthu_update_notification_size_num = id("ixlalia_wthu_update_notification_size_num");
        public static int ixlalia_wthu_update_notification_touch_start = id("ixlalia_wthu_update_notification_touch_start");
        public static int ixlalia_wthu_update_notification_channel_name = id("ixlalia_wthu_update_notification_channel_name");
    }

    public static final class id {
        private static int id(String name) {
            return getId("id", name);
        }

        public static int ixlalia_wthu_tips = id("ixlalia_wthu_tips");
        public static int ixlalia_wthu_speed = id("ixlalia_wthu_speed");
        public static int ixlalia_wthu_file_bar = id("ixlalia_wthu_file_bar");
        public static int ixlalia_wthu_file_num = id("ixlalia_wthu_file_num");
        public static int ixlalia_wthu_size_bar = id("ixlalia_wthu_size_bar");
        public static int ixlalia_wthu_size_num = id("ixlalia_wthu_size_num");
        public static int ixlalia_wthu_progress_view = id("ixlalia_wthu_progress_view");
        public static int ixlalia_wthu_progress_tips = id("ixlalia_wthu_progress_tips");
    }

    public static final class layout {
        private static int id(String name) {
            return getId("layout", name);
        }

        public static int ixlalia_wthu_activity = id("ixlalia_wthu_activity");
    }

    public static final class xml {
        private static int id(String name) {
            return getId("xml", name);
        }
    }
}
