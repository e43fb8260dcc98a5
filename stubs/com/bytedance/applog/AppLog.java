// Stand-in for the analytics SDK: keeps the user id it is given, for a test to read.
package com.bytedance.applog;

public class AppLog {
    public static volatile String userUniqueID;

    public static void setUserUniqueID(String id) {
        userUniqueID = id;
    }
}
