/*
 * Bridges a WebView-hosted game page and native SDK code in both directions. Page script calls the
 * methods marked JavascriptInterface, and most of them hand the work to SdkInterface by posting it
 * through the activity's runOnUiThread. The package-private wt methods send native results back by
 * building a javascript: call to a named page function and evaluating it in the WebView. init must
 * run before either direction is used, because both directions depend on mActivity. The outbound
 * path also drops calls while mActivity or mWebview is null.
 */
package org.cocos2dx.javascript;

import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.JavascriptInterface;

import com.ixlalia.base.WtLog;
import com.ixlalia.base.WtUtil;
import com.ixlalia.webload.WtWebView;

import java.util.Locale;

public class JsInterface {
    String TAG = "JsInterface";
    /**
     * Holds the last orientation band the listener saw. It starts empty and keeps its previous
     * value while the device sits between bands.
     */
    String ORIENTATION = "";
    OrientationEventListener mOrientationListener = null;
    /**
     * Set once the page reports that its script has finished loading; nothing here resets it.
     */
    boolean JS_LOAD_FINISH = false;
    WtWebView mWebview = null;
    AppActivity mActivity = null;

    void loge(String msg) {
        loge(msg, null);
    }

    /**
     * Goes through WtLog, while error writes straight to android Log. Both prefix the message with
     * this class's TAG and log under Config.TAG.
     */
    void loge(String msg, Exception e) {
        WtLog.e(Config.TAG, TAG + ": " + msg, e);
    }

    void error(String msg) {
        error(msg, null);
    }

    void error(String msg, Exception e) {
        Log.e(Config.TAG, TAG + ": " + msg, e);
    }

    /**
     * Creates and enables a listener only when none exists, so repeated calls do not stack
     * listeners.
     */
    void startOrientationChangeListener() {
        if (null == mOrientationListener) {
            mOrientationListener = new OrientationEventListener(mActivity) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // Each band is a 20 degree window around 0, 180, 90 or 270. For example, 95
                    // gives landscape_right, while 45 matches no band and leaves ORIENTATION as it
                    // was.
                    if ((rotation < 10) || (rotation > 350)) {
                        ORIENTATION = "portrait";
                        return;
                    }
                    if ((rotation < 190) && (rotation > 170)) {
                        ORIENTATION = "portrait_reverse";
                        return;
                    }
                    if ((rotation < 100) && (rotation > 80)) {
                        ORIENTATION = "landscape_right";
                        return;
                    }
                    if ((rotation < 280) && (rotation > 260)) {
                        ORIENTATION = "landscape_left";
                    }
                }
            };
            mOrientationListener.enable();
        }
    }

    void stopOrientationChangeListener() {
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
        // Clearing the field after disabling lets a later start call build a fresh listener.
        mOrientationListener = null;
    }

    /**
     * Must run before any bridge method, because those methods call mActivity.runOnUiThread and
     * throw while the activity is null.
     */
    void init(AppActivity activity, WtWebView webview) {
        loge("init");
        mActivity = activity;
        mWebview = webview;
    }

    @JavascriptInterface
    public void end() {
        // WebView invokes bridge methods on a thread other than the UI thread, so each SDK call is
        // posted to the UI thread rather than run directly.
        mActivity.runOnUiThread(SdkInterface::end);
    }

    @JavascriptInterface
    public void exit() {
        mActivity.runOnUiThread(SdkInterface::exit);
    }

    @JavascriptInterface
    public void login() {
        mActivity.runOnUiThread(SdkInterface::login);
    }

    @JavascriptInterface
    public void logout() {
        mActivity.runOnUiThread(SdkInterface::logout);
    }

    @JavascriptInterface
    public void shortcut() {
        mActivity.runOnUiThread(SdkInterface::shortcut);
    }

    @JavascriptInterface
    public void attention() {
        mActivity.runOnUiThread(SdkInterface::attention);
    }

    @JavascriptInterface
    public void shareMenu() {
        mActivity.runOnUiThread(SdkInterface::shareMenu);
    }

    @JavascriptInterface
    public void userCenter() {
        mActivity.runOnUiThread(SdkInterface::userCenter);
    }

    @JavascriptInterface
    public void switchAccount() {
        mActivity.runOnUiThread(SdkInterface::switchAccount);
    }

    @JavascriptInterface
    public void pay(String info) {
        mActivity.runOnUiThread(() -> SdkInterface.pay(info));
    }

    @JavascriptInterface
    public void report(String roleInfo) {
        mActivity.runOnUiThread(() -> SdkInterface.report(roleInfo));
    }

    @JavascriptInterface
    public void jsLoadFinish(String s) {
        // Only records the flag; the argument is ignored.
        JS_LOAD_FINISH = true;
    }

    @JavascriptInterface
    public void viewLoadFinish(String s) {
        mActivity.runOnUiThread(SdkInterface::closeFirstView);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        // Unlike the other bridge methods, this runs on the calling bridge thread instead of being
        // posted to the UI thread.
        WtUtil.browser(mActivity, url);
    }

    @JavascriptInterface
    public void visitorLoginInfo(String info) {
        mActivity.runOnUiThread(() -> SdkInterface.visitorLoginInfo(info));
    }

    @JavascriptInterface
    public void setPayCallback(String info, String uid) {
        mActivity.runOnUiThread(() -> SdkInterface.setPayCallback(info, uid));
    }

    @JavascriptInterface
    public String getDisplayLanguage() {
        // Joins the language and the lower-cased country with -r. For example, en and US give
        // en-rus, and an empty country gives en-r.
        return Locale.getDefault().getLanguage() + "-r" + Locale.getDefault().getCountry().toLowerCase();
    }

    @JavascriptInterface
    public void playAdVideo() {
        mActivity.runOnUiThread(SdkInterface::playAdVideo);
    }
    @JavascriptInterface
    public void getPackVersion() {
        mActivity.runOnUiThread(SdkInterface::getPackVersion);
    }
    void callJs(final String js) {
        callJs(js, false);
    }

    void callJs(final String js, boolean isSdk) {
        // Returns silently when init has not supplied both references, so events sent before init
        // are lost.
        if(null == mActivity || null == mWebview) {
            return;
        }
        loge("callJs: call = " + js);
        // WebView methods must run on the UI thread, so the evaluation is posted there. The
        // callback only logs whatever the script returned.
        mActivity.runOnUiThread(() -> mWebview.evaluateJavascript(js, s -> loge("callJs return value = " + s)));
    }

    void callJs(String fun, String value) {
        callJs(fun,value, false);
    }

    void callJs(String fun, String value, boolean isSdk) {
        loge("callJs: func = " + fun + " info = " + value);
        if(null == mActivity || null == mWebview) {
            loge("callJs error: mActivity is not set.");
            return;
        }
        // The value becomes one single-quoted string argument. For example, fun onPaySuccess with
        // value it's yields javascript:onPaySuccess('it\'s'). A null value stays null through
        // escaping, and String.format writes it as the text null.
        String js = String.format("javascript:%s('%s')", fun, escapeJsString(value));
        callJs(js, isSdk);
    }

    /**
     * Escapes the characters that would end or break a quoted JavaScript literal: backslash, both
     * quote marks, CR, LF, and the U+2028 and U+2029 separators. Any other char below 0x20 becomes
     * a backslash-u escape with four hex digits, so a tab (0x09) becomes backslash u0009. Returns
     * null for null input.
     */
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        // The extra 16 is only the starting capacity for escapes; the builder grows as needed.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Each wt method maps one native event to a fixed page function name and passes the value as
     * that function's single string argument.
     */
    void wtLogout(String value) {
        callJs("onLogout", value);
    }

    void wtLoginFailed(String value) {
        callJs("onLoginFailed", value);
    }

    void wtLoginSuccess(String value) {
        callJs("onLoginSuccess", value);
    }

    void wtSwitchAccountFailed(String value) {
        callJs("onSwitchAccountFailed", value);
    }

    void wtSwitchAccountSuccess(String value) {
        callJs("onSwitchAccountSuccess", value);
    }

    void wtPayFailed(String value) {
        callJs("onPayFailed", value);
    }

    void wtPaySuccess(String value) {
        callJs("onPaySuccess", value);
    }

    void wtReportInfoFinish(String value) {
        callJs("onReportInfoFinish", value);
    }

    void wtShareFinish(String value) {
        callJs("onShareFinish", value);
    }

    void wtShowAlert(String value) {
        callJs("onShowAlert", value);
    }

    void wtStop(String value) {
        callJs("onStop", value);
    }

    void wtPause(String value) {
        callJs("onPause", value);
    }

    void wtStart(String value) {
        callJs("onStart", value);
    }

    void wtResume(String value) {
        callJs("onResume", value);
    }

    void wtRestart(String value) {
        callJs("onRestart", value);
    }
    void wtPlayAdVideoFinish(String value) {
        // Targets a page function named with the wtH5 prefix rather than the on prefix used by the
        // methods above.
        callJs("wtH5PlayAdVideoFinish", value);
    }
    void wtH5GetVerFinish(String ver) {
        callJs("wtH5GetVerFinish", ver);
        // Also logs the version under its own tag rather than Config.TAG.
        Log.e("wtH5GetVerFinish","getPackVersion"+ver);
    }
}
