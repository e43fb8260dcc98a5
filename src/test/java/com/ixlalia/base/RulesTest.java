/*
 * Robolectric tests for the helpers under the hot update and the page loader: version comparison,
 * URL splitting, meta-data reading, and zip extraction, which is checked for escaping its folder,
 * skipped and routed names, and failures.
 */
package com.ixlalia.base;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.ixlalia.http.OKHttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the hot update and the page loader rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, not text, so "1.10" is above "1.9", and "1.2" equals "1.2.0"
        // with the missing part counting like 0; the result is -1, 0 or 1.
        assertEquals(-1, WtUtil.compareVersion("0.9.0", "1.0.0"));
        assertEquals(1, WtUtil.compareVersion("1.10", "1.9"));
        assertEquals(0, WtUtil.compareVersion("1.2", "1.2.0"));
    }

    @Test
    public void urlInfoGivesNameFormatPathHostPortAndParams() {
        Map<String, Map<String, String>> url = OKHttp.getUrlInfo("https://res.example:8080/jx_res/TOWER/levels.json?v=3&x=y");
        Map<String, String> info = url.get("info");
        assertEquals("levels.json", info.get("fullname"));
        assertEquals("json", info.get("format"));
        // path is everything before the last slash, directory the same without scheme and host,
        // and port stays text.
        assertEquals("https://res.example:8080/jx_res/TOWER", info.get("path"));
        assertEquals("res.example", info.get("host"));
        assertEquals("8080", info.get("port"));
        assertEquals("jx_res/TOWER", info.get("directory"));
        assertEquals("3", url.get("param").get("v"));
        // A bare file path with no scheme or host still gives its folder as path.
        assertEquals("/data/remote/web/js", OKHttp.getUrlInfo("/data/remote/web/js/main.js").get("info").get("path"));
        assertNull(OKHttp.getUrlInfo("https://h/a/noformat").get("info").get("format"));

        Map<String, String> site = OKHttp.getUrlInfo("https://www.example.com").get("info");
        // With no file in the URL there is no fullname, and path is the whole URL.
        assertNull(site.get("fullname"));
        assertEquals("https://www.example.com", site.get("path"));
        assertEquals("https", site.get("scheme"));
        assertEquals("www.example.com", site.get("host"));
        // An empty parameter value stays an empty string.
        assertEquals(Map.of("v", "", "x", "y"), OKHttp.getUrlInfo("https://h/a.js?v=&x=y").get("param"));
    }

    @Test
    public void metaDataIsReadAsTextOrAsANumber() {
        Bundle bundle = new Bundle();
        bundle.putString("channel", "tower");
        bundle.putInt("gid", 256);
        assertEquals("tower", WtUtil.getMetaData(bundle, "channel"));
        // An int value comes back as its decimal text, so 256 reads as "256".
        assertEquals("256", WtUtil.getMetaData(bundle, "gid"));
    }

    @Test
    public void unzipKeepsInsideTheFolderSkipsMaskedAndRoutesSpecialNames() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Each entry's content is its own name, so a file's text shows which entry wrote it.
            for (String name : new String[]{"../evil.txt", "web/js/main.js", "web/skip.txt", "comp.tif"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        File out = tmp.newFolder("out", "remote");
        File special = tmp.newFolder("special");
        // The constructor does the extraction; the list names files to skip, and the map sends an
        // entry name to another folder.
        new Unzip(new ByteArrayInputStream(bytes.toByteArray()), out.getPath(), List.of("skip.txt"),
                Map.of("comp.tif", special.getPath()));
        // "../evil.txt" would land beside out, and it must not be written there.
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
        assertEquals("web/js/main.js", Files.readString(new File(out, "web/js/main.js").toPath()));
        // The skip name matches the file name even inside web/.
        assertFalse(new File(out, "web/skip.txt").exists());
        assertTrue(new File(special, "comp.tif").exists());
        assertFalse(new File(out, "comp.tif").exists());
    }

    @Test
    public void unzipReportsAFolderItCannotMakeAndACutArchive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("web/js/main.js"));
            // About 2000 lines make the entry long enough that cutting the archive in half falls
            // inside its data.
            for (int i = 0; i < 2000; i++) zip.write(("line " + i + "\n").getBytes());
            zip.closeEntry();
        }
        byte[] whole = bytes.toByteArray();
        File out = tmp.newFolder("out");
        // A plain file named web blocks making the web folder, which must surface as an
        // IOException.
        assertTrue(new File(out, "web").createNewFile());
        assertThrows(IOException.class, () -> new Unzip(new ByteArrayInputStream(whole), out.getPath(), null, null));

        File cut = tmp.newFolder("cut");
        // Half the bytes cut the archive inside the entry, which must also end in an IOException.
        byte[] half = Arrays.copyOf(whole, whole.length / 2);
        assertThrows(IOException.class, () -> new Unzip(new ByteArrayInputStream(half), cut.getPath(), null, null));
    }
}
