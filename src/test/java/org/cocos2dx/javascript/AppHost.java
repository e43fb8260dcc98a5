package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ixlalia.hotupdate.WthuActivity;
import com.ixlalia.webload.WtWebLoad;
import com.zongwan.mobile.platform.ZwPlatform;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in a run: the game-server stand-in, the looper and clock moved on, the Intents
 * followed, the page's load finished, as Android and a WebView would.
 */
public class AppHost {
    public static GameServer server;
    static String versions;
    static volatile boolean trapExit = false;

    /** Starts the server once and points Config's hosts at it; before the Application is made. */
    @BeforeClass
    public static void pointHostsAtServer() throws Exception {
        if (server == null) {
            server = GameServer.start();
            versions = server.versions.toString();
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    if (trapExit) throw new SecurityException("exit " + status);
                }
            });
        }
        Config.LoginHost = Config.ResHost = Config.SdkHost = server.url;
    }

    /** What one process start would find: the server's own versions, the statics as new. */
    @Before
    public void reset() throws Exception {
        JSONObject original = new JSONObject(versions);
        for (Iterator<String> it = original.keys(); it.hasNext(); ) {
            String key = it.next();
            server.versions.put(key, original.get(key));
        }
        SdkInterface.mIsInit = SdkInterface.mIsLogin = SdkInterface.mIsPaying = SdkInterface.mIsReqLogin = false;
        SdkInterface.mPermissionSize = 0;
        SdkInterface.mFirstView = null;
        SdkInterface.mOnAdLoad = SdkInterface.mIsAdLoading = SdkInterface.mOnAdError = SdkInterface.IsClickVideo = false;
        Field tipsTime = Class.forName("com.ixlalia.base.WtUtil").getDeclaredField("mTipsTime");
        tipsTime.setAccessible(true);
        tipsTime.setLong(null, 0);
        ZwPlatform.getInstance().setPaysForTest(false);
        ZwPlatform.getInstance().lastExtraData = null;
        ShadowLog.clear();
    }

    /** Runs what the main looper has, again and again, until cond holds (20 s at most). */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher, as the home screen starts it. */
    public static ActivityController<WthuActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(WthuActivity.class, intent).setup();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog showing this text. */
    public static AlertDialog waitDialog(String text) {
        idleUntil(() -> dialog() != null && dialog().isShowing()
                && String.valueOf(shadowOf(dialog()).getMessage()).contains(text));
        return dialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes a browser the system can resolve for VIEW Intents of this scheme. */
    public static void installBrowser(String scheme) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(browser, filter);
    }

    /** Runs r; true when it ended the process (System.exit), which is kept from the JVM. */
    public static boolean exits(Runnable r) {
        trapExit = true;
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            trapExit = false;
        }
    }

    /** Waits for the launcher to open the game, then starts it as Android would; the page loads. */
    public static ActivityController<AppActivity> openGame(ActivityController<? extends Activity> from) {
        idleUntil(() -> {
            idleFor(100);
            return from.get().isFinishing();
        });
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        from.pause().stop().destroy();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, next).setup();
        WebView page = WtWebLoad.getWebView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** From launch to the game page and the channel's init: first start, mobile data allowed. */
    public static ActivityController<AppActivity> startApp() {
        ActivityController<WthuActivity> launcher = launch();
        AlertDialog ask = waitDialog("mobile data");
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ActivityController<AppActivity> game = openGame(launcher);
        idleFor(ZwPlatform.INIT_MILLIS);
        return game;
    }

    /** The calls the page has been sent, in order. */
    public static List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.TAG)) {
            if (item.msg.startsWith("JsInterface: callJs: call = ")) {
                calls.add(item.msg.substring("JsInterface: callJs: call = ".length()));
            }
        }
        return calls;
    }

    /** Waits until the page has been sent this call. */
    public static void waitSent(String call) {
        idleUntil(() -> sent().contains(call));
    }

    /** The page calling the bridge, as its JavaScript does. */
    public static JsInterface page() {
        return (JsInterface) shadowOf(WtWebLoad.getWebView()).getJavascriptInterface(Config.JsName);
    }
}
