/*
 * Robolectric tests of the calls the page makes on the JsInterface bridge: gid fetch, login,
 * logout and switch account, pay, role report, reward ad, exit and end, version, language, openUrl
 * and OAID. A test makes a call through page(), then waits on what the page is sent back, read
 * from the log by sent(), or on toasts and SdkInterface's statics. loggedIn and beforeInit build
 * the starting states, and refusingHost lets a test point a host at an answer of its own.
 * hostsBack restores LoginHost after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.game.GameReportHelper;
import com.ixlalia.hotupdate.WthuActivity;
import com.zongwan.mobile.platform.ZwPlatform;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest extends AppHost {
    /**
     * The order matters: grant compares this array with the one requested.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void hostsBack() {
        // LoginHost is only set for the whole class, in AppHost's @BeforeClass, so a test that
        // moved it to a refusing host would break the next one.
        Config.LoginHost = server.url;
    }

    /** A host of the test's own whose path answers body, as a server that refuses would. */
    static String refusingHost(String name, String path, String body) {
        try {
            // HttpServer refuses a second context on the same path, so any earlier one is removed
            // first; removing one that is not there throws the IllegalArgumentException ignored
            // here.
            server.http.removeContext("/" + name + path);
        } catch (IllegalArgumentException notYet) {
        }
        server.http.createContext("/" + name + path, ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The refusal is in the JSON body with status 200, not in the HTTP status; the length
            // is the UTF-8 byte count, not the char count.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // The caller's client appends the path itself: refusingHost("gidclosed", "/login/", …)
        // serves /gidclosed/login/ and returns server.url + "/gidclosed".
        return server.url + "/" + name;
    }

    /** The user's answer to the permission request: granted. */
    static void grant(AppActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code and the exact two permissions are part of the contract checked here.
        assertEquals(10000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric never delivers a permission answer, so the result is passed to the activity
        // directly, one GRANTED for each requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    static String waitSentStarting(String prefix) {
        idleUntil(() -> sent().stream().anyMatch(s -> s.startsWith(prefix)));
        // With more than one match, reduce keeps the latest.
        return sent().stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).get();
    }

    /** The page told of the login, and the login (recorded after, on OkHttp's thread) kept. */
    static void waitLoggedIn() {
        waitSentStarting("javascript:onLoginSuccess(");
        idleUntil(() -> SdkInterface.mIsLogin);
    }

    /**
     * Counts exact matches only, so a prefix does not count.
     */
    static long count(String call) {
        return sent().stream().filter(call::equals).count();
    }

    /** Started, the channel's init answered, logged in. */
    static AppActivity loggedIn() {
        AppActivity activity = startApp().get();
        page().login();
        // Runs the posted login so the permission request exists before grant reads it.
        idleFor(0);
        grant(activity);
        waitLoggedIn();
        return activity;
    }

    /** Started, the page up, the channel's init not answered yet. */
    static AppActivity beforeInit() {
        // Unlike startApp, it never waits ZwPlatform.INIT_MILLIS, so the channel's init has not
        // answered yet.
        ActivityController<WthuActivity> launcher = launch();
        press(waitDialog("mobile data"), AlertDialog.BUTTON_POSITIVE);
        return openGame(launcher).get();
    }

    static String payInfo(String rechargeid) throws Exception {
        return new JSONObject().put("roleid", "r1").put("serverid", "1").put("platform", "android")
                .put("rechargeid", rechargeid).put("servername", "S1").put("rolename", "Hero").put("args", "a")
                .put("datatype", "6").put("level", 12).toString();
    }

    @Test
    public void gidIsKeptAndARefusalOrAnUnreadableAnswerShowsATip() throws Exception {
        startApp();
        assertEquals("256", SdkInterface.mGid);

        Config.LoginHost = refusingHost("gidclosed", "/login/", "{\"result\":false,\"msg\":\"gid service closed\"}");
        Robolectric.buildActivity(AppActivity.class).setup();
        idleUntil(() -> "gid service closed".equals(ShadowToast.getTextOfLatestToast()));

        // Resets the statics, WtUtil.mTipsTime among them, as a fresh process would have them
        // before the second attempt.
        reset();
        // A path with nothing behind it gives no readable gid answer, which shows as "get gid
        // fail!".
        Config.LoginHost = server.url + "/nothing";
        Robolectric.buildActivity(AppActivity.class).setup();
        idleUntil(() -> "get gid fail!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginGoesThroughPermissionsChannelAndServerAndReportsANewUser() {
        loggedIn();
        String success = waitSentStarting("javascript:onLoginSuccess(");
        // The JSON reaches the page inside a quoted JavaScript string, so its quotes appear as \"
        // and the literal matches \"userid\":\"<uid>\".
        assertTrue(success, success.contains("\\\"userid\\\":\\\"" + SdkInterface.mUid + "\\\""));
        // GameReportHelper keeps one "<uid> register true" line for the new user's register event.
        idleUntil(() -> GameReportHelper.registers.contains(SdkInterface.mUid + " register true"));
        assertEquals(SdkInterface.mUid, AppLog.userUniqueID);

        Config.LoginHost = refusingHost("banned", "/fulllogin/", "{\"result\":false,\"msg\":\"account's banned\"}");
        page().switchAccount();
        // The apostrophe in the server's message is sent escaped as \' inside the JavaScript
        // string.
        waitSent("javascript:onLoginFailed('account\\'s banned')");
    }

    @Test
    public void loginAskedBeforeTheChannelsInitStartsWhenItAnswers() {
        AppActivity activity = beforeInit();
        page().login();
        idleFor(0);
        // Before the channel's init answers, the login asks for no permission.
        assertNull("nothing asked yet", shadowOf(activity).getLastRequestedPermission());
        idleFor(ZwPlatform.INIT_MILLIS);
        grant(activity);
        waitSentStarting("javascript:onLoginSuccess(");
    }

    @Test
    public void logoutAndSwitchAccountLogInAgainOrAnswerOnLogout() {
        AppActivity activity = startApp().get();
        // Nobody is logged in yet, so logout answers onLogout and then asks for permissions to log
        // in again.
        page().logout();
        waitSent("javascript:onLogout('')");
        grant(activity);
        waitLoggedIn();

        // Once logged in, logout and switchAccount each give onSwitchAccountSuccess, and onLogout
        // is never sent again.
        page().logout();
        waitSentStarting("javascript:onSwitchAccountSuccess(");
        page().switchAccount();
        idleUntil(() -> sent().stream().filter(s -> s.startsWith("javascript:onSwitchAccountSuccess(")).count() == 2);
        assertEquals(1, count("javascript:onLogout('')"));
    }

    @Test
    public void payOrdersThenAsksTheChannelOneAtATime() throws Exception {
        loggedIn();
        page().pay(payInfo("1"));
        // reset() set the channel not to pay, so the order is made but payment fails; the call is
        // kept to check below that it is sent only once.
        String unpaid = waitSentStarting("javascript:onPayFailed('not paid: TW");

        ZwPlatform.getInstance().setPaysForTest(true);
        page().pay(payInfo("2"));
        // The second pay arrives while the first is still paying: the log shows "SdkInterface:
        // paying..." and only one success is sent.
        page().pay(payInfo("2"));
        waitSent("javascript:onPaySuccess('渠道支付成功')");
        idleFor(100);
        assertTrue(ShadowLog.getLogsForTag(Config.TAG).stream().anyMatch(l -> l.msg.equals("SdkInterface: paying...")));
        assertEquals(1, count("javascript:onPaySuccess('渠道支付成功')"));

        // A recharge id the server does not know fails at the channel's pay, with the server's
        // message passed on.
        page().pay(payInfo("99"));
        waitSent("javascript:onPayFailed('sdkPay fail: msg = no such recharge: 99')");
        JSONObject missing = new JSONObject(payInfo("1"));
        missing.remove("rolename");
        // Without rolename the order request fails, with an empty message.
        page().pay(missing.toString());
        waitSent("javascript:onPayFailed('requestOrder error: ')");
        assertEquals(1, sent().stream().filter(s -> s.equals(unpaid)).count());
    }

    @Test
    public void payBeforeTheChannelsInitFails() throws Exception {
        beforeInit();
        page().pay(payInfo("1"));
        waitSent("javascript:onPayFailed('pay sdk is not init!')");
    }

    @Test
    public void reportSubmitsRoleDataForTypesOneToFourOnly() throws Exception {
        startApp();
        // The same JSONObject is reused, and each put below replaces its datatype.
        JSONObject role = new JSONObject().put("roleid", "r1").put("rolename", "Hero").put("level", "12")
                .put("createtime", 1700000000L).put("serverid", "1").put("servername", "S1").put("money", 60)
                .put("vip", "0").put("power", "99").put("partyid", "0").put("partyname", "").put("professionid", "1")
                .put("profession", "Knight");
        String[][] types = {{"1", "selectserver"}, {"2", "createrole"}, {"3", "entergame"}, {"4", "levelup"}};
        ZwPlatform channel = ZwPlatform.getInstance();
        for (String[] type : types) {
            page().report(role.put("datatype", type[0]).toString());
            idleFor(0);
            // Datatypes 1 to 4 become selectserver, createrole, entergame and levelup in the
            // channel's lastExtraData.
            assertEquals(type[1], channel.lastExtraData.dataType);
            assertEquals("r1", channel.lastExtraData.roleID);
        }
        assertEquals(4, count("javascript:onReportInfoFinish('')"));
        channel.lastExtraData = null;
        // Any other datatype, numeric or not, reaches neither the channel nor the page.
        for (String type : new String[]{"5", "6", "x"}) {
            page().report(role.put("datatype", type).toString());
            idleFor(0);
        }
        assertNull(channel.lastExtraData);
        assertEquals(4, count("javascript:onReportInfoFinish('')"));
    }

    @Test
    public void rewardAdPlaysThroughAndANewOneLoadsAfterTheClose() {
        loggedIn();
        // Logging in starts an ad load; the count is taken so a later load can be told apart.
        waitSent("javascript:wtH5PlayAdVideoFinish('playVideo onAdLoad')");
        long loads = count("javascript:wtH5PlayAdVideoFinish('playVideo onAdLoad')");
        int before = sent().size();
        page().playAdVideo();
        idleFor(0);
        // After idleFor(0), show, complete, gifts and close follow in this exact order.
        assertEquals(List.of("javascript:wtH5PlayAdVideoFinish('playVideo onAdShow')",
                "javascript:wtH5PlayAdVideoFinish('playVideo onVideoComplete')",
                "javascript:wtH5PlayAdVideoFinish('playVideo gifts')",
                "javascript:wtH5PlayAdVideoFinish('playVideo onAdClose')"), sent().subList(before, sent().size()));
        // A new load is expected within 2 s after the close.
        idleFor(2000);
        assertTrue(count("javascript:wtH5PlayAdVideoFinish('playVideo onAdLoad')") > loads);
    }

    @Test
    public void exitEndAndTheBackKeyEndTheGame() {
        AppActivity activity = startApp().get();
        page().exit();
        // The exit runs from posted work, so the looper runs inside exits, where System.exit is
        // caught.
        assertTrue(exits(() -> idleFor(0)));
        assertTrue(activity.isFinishing());

        ActivityController<AppActivity> back = Robolectric.buildActivity(AppActivity.class).setup();
        // The back key is only tried after the channel's init has answered.
        idleFor(ZwPlatform.INIT_MILLIS);
        assertTrue(back.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(exits(() -> idleFor(0)));
        assertTrue(back.get().isFinishing());

        ActivityController<AppActivity> end = Robolectric.buildActivity(AppActivity.class).setup();
        // end() ends the process directly, without waiting for the looper.
        assertTrue(exits(() -> page().end()));
        assertTrue(end.get().isFinishing());
    }

    @Test
    public void smallCallsVersionLanguageAndOpenUrl() {
        AppActivity activity = startApp().get();
        page().jsLoadFinish("");
        // jsLoadFinish sets the bridge's public JS_LOAD_FINISH flag.
        assertTrue(page().JS_LOAD_FINISH);
        page().getPackVersion();
        waitSent("javascript:wtH5GetVerFinish('1.0.0')");

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh-rcn", page().getDisplayLanguage());
        // The default locale is restored so later tests are not affected.
        Locale.setDefault(locale);

        page().openUrl("https://towergame.example/news");
        idleFor(0);
        // With no activity to resolve a VIEW Intent, openUrl shows this toast.
        assertEquals("You don't have an app market installed, not even a browser!", ShadowToast.getTextOfLatestToast());
        installBrowser("https");
        page().openUrl("https://towergame.example/news");
        assertEquals("https://towergame.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void oaidIsTheIdTheOaidSdkMadeForThisDevice() {
        AppActivity activity = startApp().get();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is name-based and so the same on every run: a UUID of "oaid:" plus the device's
        // ANDROID_ID, made as MdidSdkHelper makes it.
        String made = UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(made, SdkInterface.getOaId());
    }
}
