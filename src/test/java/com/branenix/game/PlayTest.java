/*
 * Tests the Continue step after install and login. The launcher writes Config.ini and
 * User/Config.ini in the game folder, fetches the native core, then finishes and starts MuActivity
 * with the user name and token as extras. Later launches keep the player's own settings except
 * WindowMode, and a launcher opened while the game is running goes straight back to it.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class PlayTest extends AppCase {
    /**
     * ISO-8859-1 maps each byte to one char, so the CRLF line ends are compared exactly.
     */
    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"); }

    Intent play(LauncherActivity a) {
        tap(a, "Continue");
        // The launcher finishes once it has handed over, so its started intent can then be read.
        waitFor("the launcher to hand over", a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void continueWritesSettingsUpdatesCoreAndStartsGame() throws Exception {
        LauncherActivity a = installed();
        // Logging in first makes the game intent carry the user name and token.
        String token = login(controller, "Player1");
        File cfg = new File(a.gameDir(), "Config.ini"), user = new File(a.gameDir(), "User/Config.ini");
        Intent game = play(a);
        assertEquals(MuActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("Player1", game.getStringExtra("user"));
        assertEquals(token, game.getStringExtra("pass"));
        assertTrue(NativeUpdate.lib(a).isFile());
        assertEquals("[Language]\r\nLangSelection=Eng\r\n\r\n[Window]\r\nWindowMode=1\r\nRenderBackend=opengl\r\n"
                + "Antialiasing=0\r\nShadows=0\r\nResolution=1280x720\r\n", read(cfg));
        String u = read(user);
        for (String part : new String[]{"Antialiasing=0\r\nShadows=0\r\n", "WindowMode=1", "[Sound]\r\nMusic=1\r\n", "[Language]\r\nLangSelection=Eng"})
            assertTrue(u, u.contains(part));

        // Simulates the player changing Antialiasing to 1 and WindowMode to 3.
        Files.write(cfg.toPath(), read(cfg).replace("Antialiasing=0", "Antialiasing=1").replace("WindowMode=1", "WindowMode=3").getBytes("ISO-8859-1"));
        LauncherActivity b = launch();
        // The session was stored, so a new launcher shows the player as logged in.
        waitForText(b, "Logged in as Player1");
        play(b);
        // WindowMode goes back to 1 while Antialiasing=1 is kept.
        assertTrue(read(cfg).contains("WindowMode=1\r\nRenderBackend=opengl\r\nAntialiasing=1\r\nShadows=0\r\n"));

        // With the running flag set, a new launcher finishes and restarts MuActivity instead of
        // showing its screen.
        MuActivity.running = true;
        LauncherActivity back = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor("the launcher to go back to the game", back::isFinishing);
        assertEquals(MuActivity.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }
}
