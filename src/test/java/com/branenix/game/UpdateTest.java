/*
 * Tests the update flow against the served cdn/files folder. A first launch asks before
 * downloading everything and reports progress through the status text. Later checks fetch only
 * changed, new, missing or broken files, keep the player's two Config.ini files, and leave out
 * launcher-only files. A failed check offers RETRY, and a declined prompt leaves an UPDATE button.
 * Repair does not start a new check while a download is running.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends AppCase {

    /**
     * Decodes with the platform default charset.
     */
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    /**
     * Adds up the five files a first install downloads; the sizes in the prompt and the progress
     * text are derived from this total through Downloader.mb.
     */
    static long installable() {
        long total = 0;
        for (String f : new String[]{"Config.ini", "User/Config.ini", "Data/Item.txt", "Data/Text.txt", "Data/World1.map"}) total += cdn(f).length();
        return total;
    }

    @Test public void firstInstallAsksThenDownloadsEverything() throws Exception {
        LauncherActivity a = launch();
        List<String> statuses = new ArrayList<>();
        // Records every status text, because progress messages are overwritten before the test can
        // read them.
        a.status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int j, int k) { }
            public void onTextChanged(CharSequence s, int i, int j, int k) { }
            public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
        waitForText(a, "Download required");
        long total = installable();
        assertNotNull(find(a, "MU Lala needs to download " + Downloader.mb(total)
                + " of game files to work properly. Do you want to continue?\nWi-Fi is recommended."));
        // machine-id already holds 33 bytes before the download starts.
        assertEquals(33, new File(a.gameDir(), "machine-id").length());

        tap(a, "Continue");
        waitForText(a, "Log in to play");
        assertTrue(statuses.toString(), statuses.contains("Downloading " + Downloader.mb(total) + " / " + Downloader.mb(total)));
        assertTrue(statuses.contains("Up to date."));
        assertEquals(read(cdn("Data/Item.txt")), read(new File(a.gameDir(), "Data/Item.txt")));
        assertTrue(new File(a.gameDir(), "User/Config.ini").isFile());
        // The .installed marker exists after a full install.
        assertTrue(new File(a.gameDir(), ".installed").isFile());
        assertEquals(View.VISIBLE, a.loginBox.getVisibility());
    }

    @Test public void updateFetchesChangedNewMissingAndBrokenFilesOnly() throws Exception {
        File game = installed().gameDir();
        // On the server, Item.txt changes, New.txt is added, Config.ini changes and launcher2.exe
        // appears. Locally, both configs are edited, World1.map is deleted and Text.txt is
        // corrupted.
        write(cdn("Data/Item.txt"), "Sword of Dusk|1|12\n");
        write(cdn("Data/New.txt"), "new\n");
        write(cdn("Config.ini"), "[Window]\nWindowMode=2\n");
        write(cdn("launcher2.exe"), "x");
        write(new File(game, "Config.ini"), "mine");
        write(new File(game, "User/Config.ini"), "mine too");
        new File(game, "Data/World1.map").delete();
        write(new File(game, "Data/Text.txt"), "broken");

        LauncherActivity a = launch();
        waitForText(a, "Update available");
        tap(a, "Continue");
        waitFor("the update", () -> a.ready && !a.busy);
        for (String f : new String[]{"Data/Item.txt", "Data/New.txt", "Data/World1.map", "Data/Text.txt"})
            assertEquals(f, read(cdn(f)), read(new File(game, f)));
        // The player's configs are kept even though the served Config.ini changed.
        assertEquals("mine", read(new File(game, "Config.ini")));
        assertEquals("mine too", read(new File(game, "User/Config.ini")));
        for (String f : new String[]{"Game.exe", "launcher.ini", "launcher2.exe"}) assertFalse(f, new File(game, f).exists());
    }

    @Test public void declinedUpdateAndFailedCheckOfferRetry() throws Exception {
        File files = cdn(""), away = new File(DATA, "away");
        // With cdn/files moved away, the check fails with HTTP 500.
        files.renameTo(away);
        LauncherActivity a = launch();
        waitForText(a, "RETRY");
        assertTrue(a.status.getText().toString(), a.status.getText().toString().startsWith("Update check failed: HTTP 500"));
        assertFalse(a.ready);
        away.renameTo(files);
        ((View) a.status.getParent().getParent()).performClick();  // the info panel checks again
        // Cancel declines the prompt and leaves an "Update needed" message with the size and an
        // UPDATE button.
        tap(a, "Cancel");
        long total = installable();
        waitForText(a, "Update needed (" + Downloader.mb(total) + ")");
        tap(a, "UPDATE");
        waitForText(a, "Log in to play");

        files.renameTo(away);
        LauncherActivity again = launch();
        waitForText(again, "RETRY");
        // A failed check on an existing install still lets the player go on to log in.
        waitForText(again, "Log in to play");                      // the old files still serve
        away.renameTo(files);
        tap(again, "RETRY");
        // RETRY runs a new check, which this time succeeds and removes the button.
        waitFor("a new check", () -> again.ready && find(again, "RETRY") == null);
    }

    @Test public void backDeclinesTheDownloadAndRepairWaitsForARunningOne() throws Exception {
        LauncherActivity a = launch();
        waitForText(a, "Download required");
        // Back declines the first-install prompt as Cancel does and leaves an UPDATE button, with
        // nothing running.
        a.onBackPressed();
        waitForText(a, "UPDATE");
        assertFalse(a.busy);
        find(a, "UPDATE").performClick();                 // the download runs; its end waits for the looper
        find(a, "\u2699").performClick();
        find(a, "Repair game files").performClick();
        // Repair during a running download does not restart the check.
        assertNotEquals("Checking for updates...", a.status.getText().toString());
        waitForText(a, "Log in to play");
    }
}
