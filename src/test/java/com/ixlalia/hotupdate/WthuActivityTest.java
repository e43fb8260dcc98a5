/*
 * Runs WthuActivity through whole update runs against the local HTTP server inherited from
 * AppHost, then checks files/remote, ver.json, dialogs and the notification. The inherited helpers
 * launch the activity, wait for a dialog by its text, press its buttons, run until a condition
 * holds and open the game activity. server.versions is the version list the server answers with,
 * and tests change it before launching. WthuActivity.mCfg is static, so a test that changes it
 * sets it back.
 */
package com.ixlalia.hotupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.cocos2dx.javascript.AppHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WthuActivityTest extends AppHost {
    /**
     * Folder holding the server's game files; served reads a file's expected content from there.
     */
    static final String GAME = "stubs/gameserver/game/";
    Context app;
    File remote;

    @Before
    public void files() {
        app = RuntimeEnvironment.getApplication();
        remote = new File(app.getFilesDir(), "remote");
    }

    String local(String path) throws Exception {
        return Files.readString(new File(remote, path).toPath());
    }

    static String served(String path) throws Exception {
        return Files.readString(new File(GAME + path).toPath());
    }

    /** A first start run to the game, mobile data allowed. */
    ActivityController<AppActivity> firstStart() {
        ActivityController<WthuActivity> launcher = launch();
        // On the default network the update asks before using mobile data; accepting lets the
        // download start.
        press(waitDialog("mobile data"), AlertDialog.BUTTON_POSITIVE);
        return openGame(launcher);
    }

    /** A first start while the server answers this path with the whole body, after a delay. */
    void firstStartServing(String path, byte[] body, long delayMillis) {
        // The handler sleeps delayMillis, then answers 200 with the body's full length and all of
        // it.
        server.http.createContext(path, ex -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            firstStart();
        } finally {
            // Removed in finally so a failed start does not leave the handler for the next test.
            server.http.removeContext(path);
        }
    }

    @Test
    public void firstStartFetchesEveryModuleShowsProgressThenOpensTheGame() throws Exception {
        ActivityController<WthuActivity> launcher = launch();
        AlertDialog ask = waitDialog("mobile data");
        // The mobile data question states the download size, here 1 KB.
        assertTrue(String.valueOf(shadowOf(ask).getMessage()).contains("1 KB"));
        press(ask, AlertDialog.BUTTON_POSITIVE);

        WthuActivity activity = launcher.get();
        TextView tips = activity.findViewById(WthuRes.id.ixlalia_wthu_tips);
        String end = app.getString(WthuRes.string.ixlalia_wthu_update_end_tips);
        idleUntil(() -> end.equals(tips.getText().toString()));
        TextView files = activity.findViewById(WthuRes.id.ixlalia_wthu_file_num);
        // The counter reads done / total, so 5 / 5 means all five downloads finished.
        assertEquals("5 / 5", files.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the NotificationId that WtApplication sets.
        assertEquals("Update finished", shadowOf(nm).getNotification(1).extras.getString("android.title"));

        ActivityController<AppActivity> game = openGame(launcher);
        assertNotNull(game.get());
        // Server paths map to local ones: config/ and remote/ go under res/TOWER/, and web/ stays
        // web/.
        assertEquals(served("config/config.json"), local("res/TOWER/config.json"));
        assertEquals(served("remote/data/levels.json"), local("res/TOWER/data/levels.json"));
        assertEquals(served("remote/img/tower.atlas"), local("res/TOWER/img/tower.atlas"));
        assertEquals(served("web/js/main.js"), local("web/js/main.js"));
        // ver.json keeps what was installed: a version per section, and for each listed file an
        // array whose first item is its version.
        JSONObject ver = new JSONObject(local("ver.json"));
        assertEquals("1.0.1", ver.getJSONObject("config").getString("ver"));
        assertEquals("3", ver.getJSONObject("remote").getJSONArray("data/levels.json").getString(0));
        assertEquals("2", ver.getJSONObject("clientremote").getJSONArray("js/main.js").getString(0));
        // The notification is gone once openGame has moved on from the launcher.
        assertNull("the notification goes with the launcher", shadowOf(nm).getNotification(1));
    }

    @Test
    public void withoutClientRemoteTheClientZipIsUnzippedIntoRemote() throws Exception {
        // Without a clientremote list the client ships as a zip: its web/ files land in
        // remote/web/, the zip is deleted and the client version is recorded.
        server.versions.remove("clientremote");
        openGame(launch());
        assertEquals(served("client/web/index.html"), local("web/index.html"));
        assertFalse("the zip is deleted once unzipped", new File(remote, "client/1.0.1.zip").exists());
        assertEquals("1.0.1", new JSONObject(local("ver.json")).getJSONObject("client").getString("ver"));
    }

    @Test
    public void aClientListAnsweringAfterTheOtherListIsStillUsed() throws Exception {
        String late = server.versions.getJSONObject("clientremote").toString();
        // clientremote now only points at a URL the server answers 300 ms late, so the update must
        // wait for that list rather than finish with the others.
        server.versions.put("clientremote", new JSONObject().put("url", server.url + "/late/clientremote.json"));
        firstStartServing("/late/", late.getBytes(StandardCharsets.UTF_8), 300);
        assertEquals(served("web/js/main.js"), local("web/js/main.js"));
    }

    @Test
    public void laterStartFetchesNothingOrOnlyWhatChanged() throws Exception {
        firstStart();
        // A changed local file survives a start with the same versions, which shows nothing was
        // fetched.
        Files.writeString(new File(remote, "res/TOWER/img/tower.atlas").toPath(), "kept");
        assertNotNull("same versions: straight to the game", openGame(launch()).get());
        assertEquals("kept", local("res/TOWER/img/tower.atlas"));

        Files.writeString(new File(remote, "res/TOWER/data/levels.json").toPath(), "old");
        // Raising only levels.json to 4 fetches it alone; the atlas keeps its local text and
        // ver.json records 4.
        server.versions.getJSONObject("remote").getJSONArray("data/levels.json").put(0, "4");
        openGame(launch());
        assertEquals(served("remote/data/levels.json"), local("res/TOWER/data/levels.json"));
        assertEquals("kept", local("res/TOWER/img/tower.atlas"));
        assertEquals("4", new JSONObject(local("ver.json")).getJSONObject("remote").getJSONArray("data/levels.json").getString(0));
    }

    @Test
    public void newAppVersionAsksThenOpensTheBrowserAndEnds() throws Exception {
        // 1.0.1 is above the app's 1.0.0, so the app asks to be updated; a browser is installed so
        // the view intent has a target.
        server.versions.getJSONObject("app").put("ver", "1.0.1");
        installBrowser("http");

        ActivityController<WthuActivity> launcher = launch();
        AlertDialog ask = waitDialog("new version");
        // Accepting must end the app, as exits checks, after starting a VIEW of the app url and
        // finishing the launcher.
        assertTrue(exits(() -> press(ask, AlertDialog.BUTTON_POSITIVE)));
        Intent store = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(server.versions.getJSONObject("app").getString("url"), store.getDataString());
        assertTrue(launcher.get().isFinishing());
        launcher.pause().stop().destroy();
    }

    @Test
    public void failedFalseOrNonJsonAnswerShowsTheNetTipAndEnds() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is freed before use, so connecting to it is refused.
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        String falseAnswer = server.url;
        String notJson = server.url + "/nothing";
        for (String host : new String[]{closed, falseAnswer, notJson}) {
            // host != falseAnswer compares references, and the array holds that same string, so
            // result is false only for the second host.
            server.versions.put("result", host != falseAnswer);
            WthuActivity.mCfg.VerHost = host;
            ActivityController<WthuActivity> launcher = launch();
            AlertDialog tip = waitDialog("network is unavailable");
            assertTrue(host, exits(() -> press(tip, AlertDialog.BUTTON_POSITIVE)));
            assertTrue(launcher.get().isFinishing());
            // None of the three failures writes ver.json.
            assertFalse(new File(remote, "ver.json").exists());
            launcher.pause().stop().destroy();
        }
        // VerHost is set back because mCfg is shared by every later test.
        WthuActivity.mCfg.VerHost = server.url;
    }

    @Test
    public void mobileDataCancelEndsWhileWifiDownloadsWithoutAsking() throws Exception {
        ActivityController<WthuActivity> launcher = launch();
        AlertDialog ask = waitDialog("mobile data");
        // Cancelling the mobile data question ends the app without writing anything.
        assertTrue(exits(() -> press(ask, AlertDialog.BUTTON_NEGATIVE)));
        assertFalse(new File(remote, "ver.json").exists());
        launcher.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile off and Wi-Fi on: the update then downloads without the mobile data question.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AlertDialog before = dialog();
        openGame(launch());
        assertSame("no new dialog", before, dialog());
        assertEquals(served("web/js/main.js"), local("web/js/main.js"));
    }

    @Test
    public void backAsksBeforeEnding() {
        ActivityController<WthuActivity> launcher = launch();
        WthuActivity activity = launcher.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog ask = waitDialog("Exit the game");
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog again = waitDialog("Exit the game");
        assertTrue(exits(() -> press(again, AlertDialog.BUTTON_POSITIVE)));
        assertTrue(activity.isFinishing());
        launcher.pause().stop().destroy();
    }

    @Test
    public void cacheOlderThanTheBundledAppIsWipedAndUpdatedInFull() throws Exception {
        // A stale file and a ver.json whose app version, 0.9.0, is below the app's 1.0.0 make the
        // cache count as old.
        new File(remote, "res/TOWER").mkdirs();
        Files.writeString(new File(remote, "res/TOWER/stale.json").toPath(), "{}");
        JSONObject old = new JSONObject(served("versions.json"));
        old.getJSONObject("app").put("ver", "0.9.0");
        Files.writeString(new File(remote, "ver.json").toPath(), old.toString());

        firstStart();
        // The old cache is wiped, everything is fetched again, and ver.json takes the app's
        // version.
        assertFalse(new File(remote, "res/TOWER/stale.json").exists());
        assertEquals(served("remote/data/levels.json"), local("res/TOWER/data/levels.json"));
        assertEquals("1.0.0", new JSONObject(local("ver.json")).getJSONObject("app").getString("ver"));
    }

    @Test
    public void cutOffDownloadIsListedThenResumedAndTheListClearedAtGameStart() throws Exception {
        byte[] body = Files.readAllBytes(new File(GAME + "remote/data/levels.json").toPath());
        CountDownLatch cut = new CountDownLatch(1);
        String path = "/jx_res/TOWER/data/levels.json";
        server.http.createContext(path, ex -> {
            // The handler sends the first 50 bytes, then holds the rest until the latch opens or
            // 20 s pass.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 50);
            out.flush();
            try {
                cut.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(body, 50, body.length - 50);
            out.close();
        });
        // The temp name is the file's version, its extension and .wttemp: levels.json at version 3
        // gives 3.json.wttemp.
        File temp = new File(remote, "res/TOWER/data/3.json.wttemp");
        // oldText.txt lists the temp files of downloads cut off midway.
        File list = new File(app.getFilesDir(), "oldText.txt");
        try {
            ActivityController<WthuActivity> launcher = launch();
            press(waitDialog("mobile data"), AlertDialog.BUTTON_POSITIVE);
            idleUntil(() -> temp.length() == 50);
            // Destroying the launcher after 50 bytes cuts the download; opening the latch ends the
            // held response, and the net tip then shows.
            launcher.pause().stop().destroy();
            cut.countDown();
            waitDialog("network is unavailable").dismiss();
        } finally {
            server.http.removeContext(path);
        }
        // The cut leaves 50 bytes in the temp file, its path in the list, and no final file.
        assertEquals(50, temp.length());
        assertTrue(Files.readString(list.toPath()).contains(temp.getPath()));
        assertFalse(new File(remote, "res/TOWER/data/levels.json").exists());

        ActivityController<WthuActivity> again = launch();
        press(waitDialog("mobile data"), AlertDialog.BUTTON_POSITIVE);
        openGame(again);
        // The next start completes the file, then the temp file and the list are gone once the
        // game starts.
        assertEquals(new String(body, StandardCharsets.UTF_8), local("res/TOWER/data/levels.json"));
        assertFalse(temp.exists());
        assertFalse(list.exists());
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileReplacesThePartAlreadyHere() throws Exception {
        byte[] body = Files.readAllBytes(new File(GAME + "remote/data/levels.json").toPath());
        File temp = new File(remote, "res/TOWER/data/3.json.wttemp");
        assertTrue(temp.getParentFile().mkdirs());
        // A 50-byte part is in place and the server answers with the whole file, so the result
        // must be the body alone, not the part followed by the body.
        Files.write(temp.toPath(), Arrays.copyOf(body, 50));
        firstStartServing("/jx_res/TOWER/data/levels.json", body, 0);
        assertEquals(new String(body, StandardCharsets.UTF_8), local("res/TOWER/data/levels.json"));
    }
}
