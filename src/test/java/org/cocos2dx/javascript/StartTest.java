/*
 * Robolectric test of the whole start path through startApp, from the launcher's update to the
 * game page. It checks that the update wrote remote/ver.json and that SdkInterface holds the
 * activity, the bridge, the gid and the init flag. It also checks that the splash is gone, the
 * click layer is there and the page was sent only start and resume.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.ixlalia.base.WtRes;
import com.ixlalia.webload.WtWebLoad;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void launcherUpdatesThenOpensTheGamePageWithBridgeAndClickLayer() {
        // The manifest's Application class is in use, so its startup has already run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WtApplication);
        ActivityController<AppActivity> game = startApp();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "remote/ver.json").isFile());
        assertSame(game.get(), SdkInterface.mActivity);
        assertEquals("https://h5.towergame.example/game/256/", shadowOf(WtWebLoad.getWebView()).getLastLoadedUrl());
        assertSame(SdkInterface.mJsInterface, page());
        // openGame finishes the page's load, and that closes the splash.
        assertNull("splash closed by the page's load", SdkInterface.mFirstView);
        assertNotNull(game.get().findViewById(WtRes.id.wt_click_view));
        assertEquals("256", SdkInterface.mGid);
        assertTrue(SdkInterface.mIsInit);
        // Only the activity's start and resume reach the page; the calls made during login or init
        // are not expected here.
        assertEquals(java.util.List.of("javascript:onStart('')", "javascript:onResume('')"), sent());
    }
}
