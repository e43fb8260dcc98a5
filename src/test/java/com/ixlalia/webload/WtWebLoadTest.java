/*
 * Robolectric tests for the game page that AppActivity builds: its WebView settings, the URL it
 * loads and its JavaScript bridge, how its WebViewClient answers hot-updated files from
 * files/remote, when the splash tips view goes, the touch click effect, and lifecycle forwarding.
 * Each test builds an AppActivity and then reads the view through the static
 * WtWebLoad.getWebView(). Time moves only when AppHost's idleFor runs the main looper, so delayed
 * work happens at those points. Extending AppHost points the hosts at the local GameServer and
 * resets the statics before each test.
 */
package com.ixlalia.webload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixlalia.base.WtRes;
import com.ixlalia.base.WtScreen;
import com.ixlalia.hotupdate.WthuRes;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Config;
import org.cocos2dx.javascript.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WtWebLoadTest extends AppHost {

    /**
     * Reads the whole response stream as UTF-8 so it can be compared with a file's text; a null
     * response throws NullPointerException here.
     */
    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageLoadsTheGameUrlWithScriptStorageAndTheBridge() {
        // The activity is built directly, without the launcher, yet the page must still be set up.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        WtWebView view = WtWebLoad.getWebView();
        assertSame(activity, view.getContext());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        // Robolectric loads nothing, so only the last requested URL is checked; its 256 is the
        // same value StartTest expects in SdkInterface.mGid.
        assertEquals("https://h5.towergame.example/game/256/", shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getJavascriptInterface(Config.JsName));
    }

    @Test
    public void hotUpdatedFilesAreAnsweredLocallyTheRestGoesToTheNetwork() throws Exception {
        // Goes through the launcher and accepts the mobile-data dialog, so the update fills
        // files/remote before the game opens; the comparisons below read those files.
        AppActivity activity = startApp().get();
        WebView view = WtWebLoad.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        File remote = new File(activity.getFilesDir(), "remote");
        String cdn = "https://cdn.towergame.example";

        // The version segment and the query string are dropped: /H5Res/1.0.1/web/js/main.js?v=2 is
        // answered from remote/web/js/main.js.
        WebResourceResponse js = client.shouldInterceptRequest(view, cdn + "/H5Res/1.0.1/web/js/main.js?v=2");
        assertEquals(Files.readString(new File(remote, "web/js/main.js").toPath()), body(js));
        // /jx_res/TOWER/... maps to remote/res/TOWER/..., and the /H5COM/config.json below also
        // lands in remote/res/TOWER/.
        WebResourceResponse levels = client.shouldInterceptRequest(view, cdn + "/jx_res/TOWER/data/levels.json");
        assertEquals(Files.readString(new File(remote, "res/TOWER/data/levels.json").toPath()), body(levels));
        WebResourceResponse config = client.shouldInterceptRequest(view, cdn + "/H5COM/config.json");
        assertEquals(Files.readString(new File(remote, "res/TOWER/config.json").toPath()), body(config));
        // Not compared with remote/, yet still answered, with a body holding "Loading the tower".
        WebResourceResponse bundled = client.shouldInterceptRequest(view, cdn + "/jx_res/TOWER/loading.json");
        assertTrue(body(bundled).contains("Loading the tower"));

        // The file exists, so the null answer for index.html comes from its type and not from a
        // missing file.
        assertTrue(new File(remote, "web/index.html").isFile());
        // A null from shouldInterceptRequest leaves the WebView to fetch the URL from the network.
        assertNull("neglected format", client.shouldInterceptRequest(view, cdn + "/H5Res/1.0.1/web/index.html"));
        assertNull("unknown format", client.shouldInterceptRequest(view, cdn + "/jx_res/TOWER/data/levels.bin"));
        assertNull("not hot-updated", client.shouldInterceptRequest(view, cdn + "/jx_res/TOWER/data/none.json"));
        assertNull("outside the update", client.shouldInterceptRequest(view, cdn + "/other/levels.json"));
    }

    @Test
    public void splashStaysUntilThePageFinishesOrSaysItHasLoaded() {
        AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNotNull(first.findViewById(WthuRes.id.ixlalia_wthu_progress_tips));
        // Five seconds on the clock alone do not close the splash.
        idleFor(5000);
        assertNotNull("still there", first.findViewById(WthuRes.id.ixlalia_wthu_progress_tips));
        WebView view = WtWebLoad.getWebView();
        // Robolectric never finishes a load, so the client's onPageFinished is called by hand with
        // the loaded URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertNull(first.findViewById(WthuRes.id.ixlalia_wthu_progress_tips));

        AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNotNull(second.findViewById(WthuRes.id.ixlalia_wthu_progress_tips));
        page().viewLoadFinish("");
        // The removal after the page's viewLoadFinish is only seen once the main looper has run
        // its queued work.
        idleFor(0);
        assertNull(second.findViewById(WthuRes.id.ixlalia_wthu_progress_tips));
    }

    @Test
    public void touchShowsTheClickEffectThereAndPlaysItsTwelveFrames() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        View clickView = activity.findViewById(WtRes.id.wt_click_view);
        ImageView effect = activity.findViewById(WtRes.id.wt_click_effect);
        assertEquals(View.GONE, effect.getVisibility());

        clickView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        assertEquals(View.VISIBLE, effect.getVisibility());
        float density = WtScreen.getDensity(activity);
        // The effect is placed 79 dp left of and 76.5 dp above the touch; at density 2 that puts x
        // at 300 − 158 = 142.
        assertEquals(300 - 79 * density, effect.getX(), 0.01);
        assertEquals(400 - 76.5f * density, effect.getY(), 0.01);
        AnimationDrawable frames = (AnimationDrawable) effect.getDrawable();
        assertEquals(12, frames.getNumberOfFrames());
        assertTrue(frames.isRunning());

        // Twelve frames at 40 ms each take 480 ms; the extra 100 ms gives the hide room to run.
        idleFor(12 * 40 + 100);
        assertEquals("hidden after the last frame", View.GONE, effect.getVisibility());
    }

    @Test
    public void lifecycleEventsReachThePageAndTheWebView() {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowWebView view = shadowOf(WtWebLoad.getWebView());
        game.pause().stop();
        assertTrue(view.wasOnPauseCalled());
        game.restart().resume();
        assertTrue(view.wasOnResumeCalled());
        // sent() reads the bridge's callJs log, so this is the order of calls: setup sends start
        // and resume, pause/stop sends pause and stop, and restart/resume sends restart, start and
        // resume.
        assertEquals(java.util.List.of("javascript:onStart('')", "javascript:onResume('')", "javascript:onPause('')",
                "javascript:onStop('')", "javascript:onRestart('')", "javascript:onStart('')", "javascript:onResume('')"), sent());
        game.pause().stop().destroy();
        assertTrue(view.wasDestroyCalled());
        // Destroy also clears the static view, so no later test can see this WebView.
        assertNull(WtWebLoad.getWebView());
    }
}
