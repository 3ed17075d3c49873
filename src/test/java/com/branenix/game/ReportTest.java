/*
 * Tests the settings menu, the crash report flow and the fallback screen. The menu offers
 * reporting, repair and close, and adds Log out only after login. When a crash file exists at
 * launch, the launcher asks for a report before its update check. Sending builds a report, copies
 * it and shares it, and both answers clear the pending crash. If buildUi throws, a fallback screen
 * shares the stack trace.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ReportTest extends AppCase {
    final Context app = RuntimeEnvironment.getApplication();

    @Test public void settingsRepairLogOutAndBack() throws Exception {
        LauncherActivity a = installed();
        File item = new File(a.gameDir(), "Data/Item.txt");
        // Uppercasing Item.txt corrupts it, so the repair has something to restore.
        write(item, new String(Files.readAllBytes(item.toPath())).toUpperCase());
        tap(a, "\u2699");
        for (String s : new String[]{"Send error report", "Repair game files", "Close"}) assertNotNull(s, find(a, s));
        // Before login the menu has no Log out entry.
        assertNull(find(a, "Log out"));
        a.onBackPressed();
        // Back closes the settings dialog.
        assertNull(find(a, "Settings"));
        tap(a, "\u2699");
        tap(a, "Repair game files");
        // The repair asks for confirmation, then restores the served copy of Item.txt.
        tap(a, "Continue");
        waitForText(a, "Log in to play");
        assertEquals(new String(Files.readAllBytes(cdn("Data/Item.txt").toPath())), new String(Files.readAllBytes(item.toPath())));

        login(controller, "Player1");
        tap(a, "\u2699");
        // After login the menu shows Log out, which ends the session.
        tap(a, "Log out");
        assertFalse(a.loggedIn());
        tap(a, "\u2699");
        tap(a, "Close");
        assertNull(find(a, "Settings"));
    }

    @Test public void earlierCrashAsksForReportThenChecks() throws Exception {
        File user = new File(app.getFilesDir(), "game/User");
        // Seeds a Java crash, a game crash and both log files, so every report section has
        // content.
        write(new File(app.getFilesDir(), "crash.txt"), "*** Java crash in thread main");
        write(new File(user, "crash.txt"), "game fault at 0x1f");
        write(new File(user, "stdout.log"), "line1\nlast stdout line\n");
        write(new File(user, "debug.log"), "last debug line\n");
        LauncherActivity a = launch();
        waitForText(a, "MU Lala closed unexpectedly");
        tap(a, "Send report");
        // The report text is copied to the clipboard and also shared through a chooser carrying
        // the same text.
        String report = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(report, asked(a));
        assertEquals("Report copied. Paste it to the MU Lala team.", ShadowToast.getTextOfLatestToast());
        for (String part : new String[]{"Phone: ", ", Android ", "(API 35), app 1.0", "== Java crash ==\n*** Java crash in thread main",
                "== Game crash ==\ngame fault at 0x1f", "== stdout.log ==\nline1\nlast stdout line", "== debug.log ==\nlast debug line"})
            assertTrue(part, report.contains(part));
        // Sending the report clears the pending crash, and the normal update check continues.
        assertNull(CrashLog.pending(app));
        waitForText(a, "Download required");

        write(new File(user, "crash.txt"), "again");
        LauncherActivity b = launch();
        // "Not now" also clears the pending crash.
        tap(b, "Not now");
        assertNull(CrashLog.pending(app));
        waitForText(b, "Download required");

        write(new File(user, "crash.txt"), "once more");
        LauncherActivity c = launch();
        waitForText(c, "MU Lala closed unexpectedly");
        c.onBackPressed();                                  // Back answers as "Not now" does
        waitForText(c, "Download required");
    }

    /**
     * Making buildUi throw forces the launcher onto its fallback screen.
     */
    public static class Broken extends LauncherActivity {
        @Override void buildUi() { throw new IllegalStateException("no screen"); }
    }

    @Test public void fallbackScreenSharesTheStackTrace() {
        Broken a = Robolectric.buildActivity(Broken.class).setup().get();
        assertNotNull(find(a, "MU Lala could not start."));
        // The label has two spaces on each side, and find compares the text exactly.
        find(a, "  Send error report  ").performClick();
        assertTrue(asked(a).contains("Launcher failed to start:\njava.lang.IllegalStateException: no screen\n\tat "));
    }
}
