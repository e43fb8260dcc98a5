/*
 * Resolves resource ids by name at run time within the app's own package, grouped by resource
 * type. init must be called first, because getId reads mContext and mPackageName, and both are
 * null until then. Each nested class fixes one type string and delegates to getId.
 */
package org.cocos2dx.javascript;

import android.content.Context;


public class SdkRes {
    public static void init(Context c) {
        mContext = c;
        mPackageName = mContext.getPackageName();
    }

    /**
     * Resources.getIdentifier returns 0 when the package has no resource with that name and type.
     */
    private static int getId(String subClass, String name) {
        return mContext.getResources().getIdentifier(name, subClass, mPackageName);
    }

    private static Context mContext;
    private static String mPackageName;
    
    /**
     * The nested class names match resource type names, as in the generated R class, and each
     * passes its own name as the type.
     */
    public static final class string {
        private static int id(String name) {
            return SdkRes.getId("string", name);
        }
    }

    public static final class color {
        private static int id(String name) {
            return SdkRes.getId("color", name);
        }
    }

    public static final class drawable {
        private static int id(String name) {
            return SdkRes.getId("drawable", name);
        }
    }

    public static final class mipmap {
        private static int id(String name) {
            return SdkRes.getId("mipmap", name);
        }
    }

    public static final class style {
        private static int id(String name) {
            return SdkRes.getId("style", name);
        }
    }
    public static final class id {

        private static int id(String name) {
            return SdkRes.getId("id", name);
        }
    }
    public static final class layout {

        private static int id(String name) {
            return SdkRes.getId("layout", name);
        }
    }
    public static final class xml {

        private static int id(String name) {
            return SdkRes.getId("xml", name);
        }
    }
}
