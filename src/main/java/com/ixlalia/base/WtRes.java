/*
 * Looks up resource ids by type and name at runtime through Resources.getIdentifier, using the
 * Context and package name stored by init. Each nested class resolves its constant fields once,
 * when that class is first initialized. init must therefore be called before any of them is
 * touched; otherwise getId dereferences a null Context and class initialization fails. A later
 * init does not refresh constants already computed.
 */
package com.ixlalia.base;

import android.content.Context;

public class WtRes {
    private static Context mContext = null;
    private static String mPackageName = null;

    public static void init(Context context) {
        mContext = context;
        mPackageName = context.getPackageName();
    }

    /**
     * getIdentifier returns 0 when the package has no resource with that name and type.
     */
    public static int getId(String className, String name) {
        return mContext.getResources().getIdentifier(name, className, mPackageName);
    }

    public static final class string {

        private static int id(String name) {
            return getId("string", name);
        }

        /**
         * Computed at class initialization, so the first access to any field of this class, such
         * as ixlalia_tips, resolves all five string ids together.
         */
        public static final int ixlalia_tips = id("ixlalia_tips");
        public static final int ixlalia_sure = id("ixlalia_sure");
        public static final int ixlalia_cancel = id("ixlalia_cancel");
        public static final int ixlalia_end_tips = id("ixlalia_end_tips");
        public static final int ixlalia_exit_tips = id("ixlalia_exit_tips");
    }

    public static final class color {

        private static int id(String name) {
            return getId("color", name);
        }
    }

    public static final class drawable {

        private static int id(String name) {
            return getId("drawable", name);
        }

        public static final int ixlalia_ic_launcher = id("ixlalia_ic_launcher");
    }

    public static final class mipmap {

        private static int id(String name) {
            return getId("mipmap", name);
        }

        public static final int ixlalia_ic_launcher = id("ixlalia_ic_launcher");
    }

    public static final class style {

        private static int id(String name) {
            return getId("style", name);
        }
    }

    public static final class id {

        private static int id(String name) {
            return getId("id", name);
        }

        public static final int wt_click_view = id("wt_click_view");
        public static final int wt_click_effect = id("wt_click_effect");
    }

    public static final class layout {

        private static int id(String name) {
            return getId("layout", name);
        }

        public static final int click_layout = id("click_layout");
    }

    public static final class xml {

        private static int id(String name) {
            return getId("xml", name);
        }
    }
}
