/*
 * Robolectric tests for Prefs and DLog. Prefs must skip null keys, store a null string as "", and
 * fall back to the application's preferences when given no context. DLog writes HTML-coloured
 * entries to a log file under Utils.getSavePath, starts the file afresh when it was last changed
 * on another day, and counts lines as newline bytes.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lansavex.android.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Preferences and the log file. */
public class PrefsAndLogTest extends AppTestBase {

    @Test
    public void prefsIgnoreNullKeysAndKeepNullAsEmpty() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Setters with a null key store nothing, so getters return the caller's default.
        Prefs.setStringPref(ctx, null, "lost");
        Prefs.setIntPref(ctx, null, 5);
        assertFalse(Prefs.MyGetPrefs(ctx).contains(null));
        assertEquals("none", Prefs.getStringPref(ctx, null, "none"));
        assertEquals(7, Prefs.getIntPref(ctx, null, 7));

        Prefs.setStringPref(ctx, Prefs.kPref_RequestKeyValue, "abc");
        // Setting null keeps the key with an empty value instead of removing it.
        Prefs.setStringPref(ctx, Prefs.kPref_RequestKeyValue, null);
        assertEquals("", Prefs.getStringPref(ctx, Prefs.kPref_RequestKeyValue, "none"));

        // Without a context the application's preferences are used.
        Prefs.setBooleanPref(null, Prefs.kPref_ShareOnTwitter, true);
        assertTrue(Prefs.getBooleanPref(ctx, Prefs.kPref_ShareOnTwitter, false));
    }

    @Test
    public void logFileAndLineCounting() throws Exception {
        // Mounted external storage lets DLog reach the save path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Utils.getSavePath().getAbsolutePath() + DLog.MEMO_LOG_TMP_FILENAME);
        DLog.MyLogD("first entry");
        DLog.MyLogERR("second entry");
        String text = read(log);
        // Blue for debug, red for errors; the timestamp is matched only as digits and separators.
        assertTrue(text.matches("<font color = \"0000FF\">[-0-9 :.]+: first entry</font><BR>"
                + "<font color = \"FF0000\">[-0-9 :.]+: second entry</font><BR>"));
        // The entries are HTML lines; the file has no newline, so it counts as one line.
        assertEquals(1, DLog.MyCountLines(log.getPath()));

        // A file from another day is started afresh.
        assertTrue(log.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        // Set two days back, the file is rewritten with only this warning-coloured entry.
        DLog.MyLogW("next day");
        assertTrue(read(log).matches("<font color = \"FFA500\">[-0-9 :.]+: next day</font><BR>"));

        // Lines are newline bytes, counted across the 1024-byte read buffer.
        File f = new File(log.getParentFile(), "count.txt");
        // An empty file gives 0, and "a\nb" gives 1 because the final line has no newline; 3000
        // lines are 15000 bytes, spread across many 1024-byte reads.
        assertEquals(0, countLines(f, ""));
        assertEquals(1, countLines(f, "a\nb"));
        assertEquals(3000, countLines(f, "line\n".repeat(3000)));
    }

    private static int countLines(File f, String content) throws Exception {
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return DLog.MyCountLines(f.getPath());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
