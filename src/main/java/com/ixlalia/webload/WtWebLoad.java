/*
 * Runs the game page in one static WebView and answers its file requests from app storage where it
 * can. onCreate stores the context that localResponse reads files through, so it must run before
 * init loads the page. init keeps the parameters, builds and shows the view, then loads gameUrl.
 * Page requests pass through localResponse, which maps a URL to a local file with after and
 * readFile and otherwise leaves it to the network. The lifecycle methods forward to the view and
 * do nothing while none is held.
 */
package com.ixlalia.webload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlalia.base.KeyBoardListener;
import com.ixlalia.base.WtFile;
import com.ixlalia.base.WtLog;
import com.ixlalia.http.OKHttp;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the game page: one WtWebView on the activity, answering requests for hot-updated files
 * from the local copies under files/remote/.
 */
public class WtWebLoad {

    static String TAG = "WtWebLoad";
    static Context mContext = null;
    static WtWebParam mParam = null;
    static WtWebView mWebView = null;

    static void loge(String msg) {
        WtLog.e(TAG + ": " + msg);
    }

    public static void onCreate(Context context) {
        mContext = context;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void init(WtWebParam p) {
        mParam = p;
        WebView.setWebContentsDebuggingEnabled(p.isLog);
        mWebView = new WtWebView(p.activity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge is added before loadUrl below, so the page's script finds jsObj under
        // jsObjName from its first run.
        mWebView.addJavascriptInterface(p.jsObj, p.jsObjName);
        p.activity.setContentView(mWebView);

        // The static flag is set before a listener is built from the view and the screen size, so
        // that listener starts with it.
        KeyBoardListener.ISChangeWidth = p.isChangeWidth;
        DisplayMetrics metrics = p.activity.getResources().getDisplayMetrics();
        new KeyBoardListener().init(mWebView, metrics.widthPixels, metrics.heightPixels);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loge("onPageFinished url = " + url);
                if (p.finishCall != null) {
                    p.finishCall.run();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = localResponse(p, url);
                // A null from localResponse hands the request back to the default handling, which
                // loads it from the network.
                return response != null ? response : super.shouldInterceptRequest(view, url);
            }
        });
        loge("init gameUrl = " + p.gameUrl);
        mWebView.loadUrl(p.gameUrl);
    }

    /**
     * The local copy of a hot-updated file as a response, or null to leave it to the network.
     */
    static WebResourceResponse localResponse(WtWebParam p, String url) {
        // format is the URL's file extension: for .../levels.json?v=3 it is "json", and for
        // .../a/noformat it is null, which goes to the network.
        String format = OKHttp.getUrlInfo(url).get("info").get("format");
        if (format == null || !Arrays.asList(p.mustFile).contains(format)
                || Arrays.asList(p.negectFormat).contains(format)) {
            return null;
        }
        // Query and fragment are cut, so "a/main.js?v=3#x" becomes "a/main.js" before the folder
        // patterns are tried.
        String path = url.split("[?#]")[0];
        String remote = WtFile.getInteriorPath(mContext, "remote");
        String resPath = remote + "/res/" + p.resDir + "/";
        byte[] data = null;
        String name;
        // The first matching form wins: with clientDir "client", "/client/1.0.1/web/js/main.js"
        // gives "js/main.js", read from remote/web/js/main.js; Pattern.quote keeps dots in folder
        // names literal.
        if ((name = after(path, "/" + Pattern.quote(p.clientDir) + "/[^/]+/web/")) != null) {
            data = readFile(remote + "/web/" + name);
        } else if ((name = after(path, "/jx_res/" + Pattern.quote(p.resDir) + "/")) != null) {
            // A game file missing from the hot update falls back to the copy bundled in the assets
            // under resDir.
            data = readFile(resPath + name);
            if (data == null) {
                data = WtFile.readAssets(mContext, p.resDir + "/" + name);
            }
        } else if ((name = after(path, "/" + Pattern.quote(p.configDir) + "/")) != null) {
            // Config files have no assets fallback; without a local copy they come from the
            // network.
            data = readFile(resPath + name);
        }
        if (data == null) {
            return null;
        }
        loge("localResponse url = " + url);
        // The MIME type comes from the extension alone, and the map gives null for extensions it
        // does not know.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);
        return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(data));
    }

    static String after(String path, String regex) {
        Matcher matcher = Pattern.compile(regex + "(.+)").matcher(path);
        return matcher.find() ? matcher.group(1) : null;
    }

    static byte[] readFile(String path) {
        return WtFile.isFile(path) ? WtFile.read(path) : null;
    }

    public static WtWebView getWebView() {
        return mWebView;
    }

    /**
     * Restart and start both resume the JavaScript timers that onStop pauses; these timer calls
     * act on every WebView in the process.
     */
    public static void onRestart() {
        if (mWebView != null) mWebView.resumeTimers();
    }

    public static void onStart() {
        if (mWebView != null) mWebView.resumeTimers();
    }

    public static void onResume() {
        if (mWebView != null) mWebView.onResume();
    }

    public static void onPause() {
        if (mWebView != null) mWebView.onPause();
    }

    public static void onStop() {
        if (mWebView != null) mWebView.pauseTimers();
    }

    public static void onDestroy() {
        if (mWebView != null) {
            // The view leaves its parent before destroy, and the field is cleared so later
            // lifecycle calls and getWebView see no view.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }
}
