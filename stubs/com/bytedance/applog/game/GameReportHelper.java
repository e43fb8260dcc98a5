// Stand-in for the analytics SDK's game events: keeps the register events it is given, for a test to read.
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameReportHelper {
    /** One "user method success" line a register event. */
    public static final List<String> registers = new CopyOnWriteArrayList<>();

    public static void onEventRegister(String method, boolean success) {
        registers.add(AppLog.userUniqueID + " " + method + " " + success);
    }
}
