// Stand-in for the channel SDK (login, pay, role data, exit). It answers on the UI thread as the
// SDK would: init succeeds, login issues a user id and token, pay answers unpaid unless a test's
// own call to setPaysForTest(true) said otherwise, and the lifecycle hooks do nothing.
package com.zongwan.mobile.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.zongwan.game.sdk.ZwPayParams;
import com.zongwan.game.sdk.ZwUserExtraData;
import com.zongwan.game.sdk.verify.ZwToken;

import java.util.UUID;

public class ZwPlatform {
    public static final int INIT_SUCCESS = 1;
    public static final int LOGIN_SUCCESS = 4;
    public static final int PAY_SUCCESS = 10;
    public static final int PAY_UNPAID = 11;
    public static final long INIT_MILLIS = 300;

    private static final ZwPlatform instance = new ZwPlatform();
    private static int nextUserId = 10001;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private ZwInitListener listener;
    private boolean pays = false;
    /** The role data last submitted, for a test to read. */
    public ZwUserExtraData lastExtraData;

    public static ZwPlatform getInstance() {
        return instance;
    }

    /** Only a test's own call may make payments go through. */
    public void setPaysForTest(boolean pays) {
        this.pays = pays;
    }

    public void zwSetScreenOrientation(int orientation) {
    }

    public void init(Activity activity, ZwInitListener listener) {
        this.listener = listener;
        // An SDK's init takes a moment; the answer comes after it.
        ui.postDelayed(() -> listener.onInitResult(INIT_SUCCESS, "init success"), INIT_MILLIS);
    }

    public void login(Activity activity) {
        ZwToken token = new ZwToken(nextUserId++, UUID.randomUUID().toString());
        ui.post(() -> listener.onLoginResult(LOGIN_SUCCESS, token));
    }

    public void logout(Activity activity) {
        ui.post(() -> listener.onLogout());
    }

    public void pay(Activity activity, ZwPayParams params) {
        boolean paid = pays;
        ui.post(() -> listener.onPayResult(paid ? PAY_SUCCESS : PAY_UNPAID,
                paid ? "paid " + params.orderID : "not paid: " + params.orderID));
    }

    public void submitExtraData(ZwUserExtraData data) {
        lastExtraData = data;
    }

    public void exitGame(Activity activity) {
        ui.post(() -> listener.onExitSDK(0, "exit"));
    }

    public void exitSDK(Activity activity) {
        exitGame(activity);
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }
}
