/*
 * A runnable walk-through that starts the app against the local GameServer with startApp and
 * prints what it did. It shows the dialog the host accepted, the files the update wrote under
 * remote/ with their sizes, ver.json, the page URL and the bridge, whether the splash closed, and
 * every call the page was sent.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import com.ixlalia.base.WtFile;
import com.ixlalia.webload.WtWebLoad;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the app in Robolectric against the game-server stand-in, with the
 * program's log on stdout. Surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {

    @BeforeClass
    public static void log() {
        // Sends every Log call to stdout; JUnit runs AppHost's @BeforeClass first, so server is
        // already set here.
        ShadowLog.stream = System.out;
        System.out.println("== game-server stand-in at " + server.url);
    }

    @Test
    public void start() throws Exception {
        startApp();
        System.out.println("== the update asked first, on mobile data, and the host pressed OK: "
                + shadowOf(dialog()).getMessage());
        String remote = WtFile.getInteriorPath("remote");
        System.out.println("== files under " + remote + ":");
        // Files.walk keeps directories open until its stream closes, hence try-with-resources.
        try (var files = Files.walk(new File(remote).toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("   " + f + " (" + f.toFile().length() + " bytes)"));
        }
        System.out.println("== remote/ver.json: " + WtFile.readText(remote + "/ver.json"));
        System.out.println("== page: " + shadowOf(WtWebLoad.getWebView()).getLastLoadedUrl()
                + ", bridge " + Config.JsName + ": " + shadowOf(WtWebLoad.getWebView()).getJavascriptInterface(Config.JsName));
        System.out.println("== splash closed: " + (SdkInterface.mFirstView == null));
        System.out.println("== the page was sent:");
        sent().forEach(call -> System.out.println("   " + call));
    }
}
