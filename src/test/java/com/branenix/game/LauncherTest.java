/*
 * Tests the launcher screen on its own, before any install. It covers the initial controls, the
 * skippable intro video, and the background video and looping music that follow the intro and
 * track pause and resume. It also covers the version label read from the server, and social icons
 * built from the [social] section of launcher.ini.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class LauncherTest extends AppCase {

    /**
     * Returns the drawable's source resource id, which tells which icon an ImageView shows.
     */
    static int icon(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }

    static boolean playing(VideoView v) { return shadowOf(v).getCurrentVideoState() == ShadowVideoView.START; }

    @Test public void opensScreenPlaysIntroThenBackgroundAndMusic() {
        // Without launcher.ini, the social row shows the default pair, ic_website then ic_discord.
        cdn("launcher.ini").delete();
        // Built directly rather than through launch(), so the intro is still running.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = controller.get();
        for (String text : new String[]{"Log in", "\u2699"}) assertNotNull(text, find(a, text));
        assertTrue(a.version.isShown() && a.version.getText().toString().startsWith("Version "));
        // Before install there is nothing to play, and the login box stays hidden.
        assertEquals(View.GONE, a.playText.getVisibility());
        assertEquals(View.GONE, a.loginBox.getVisibility());
        assertNotNull(a.bar);
        assertEquals(R.drawable.ic_website, icon(a.social.getChildAt(0)));
        assertEquals(R.drawable.ic_discord, icon(a.social.getChildAt(1)));

        assertTrue(a.introPlaying);
        // The intro URI ends with the resource id of R.raw.intro.
        assertTrue(shadowOf(a.introView).getVideoURIString().endsWith("/" + R.raw.intro));
        a.introLayer.performClick();               // too early to skip
        assertTrue(a.introPlaying);
        // The background video is not created until the intro ends.
        assertNull(a.bgVideo);
        a.introStart -= 1300;                      // 1.3 s later a tap skips it
        a.introLayer.performClick();
        assertFalse(a.introPlaying);
        assertTrue(shadowOf(a.bgVideo).getVideoURIString().endsWith("/" + R.raw.live_bg));
        assertTrue(playing(a.bgVideo));
        assertTrue(a.music.isPlaying());
        assertTrue(a.music.isLooping());

        // Pausing stops both the video and the music; resuming starts both again.
        controller.pause();
        assertFalse(playing(a.bgVideo));
        assertFalse(a.music.isPlaying());
        controller.resume();
        assertTrue(playing(a.bgVideo));
        assertTrue(a.music.isPlaying());
        controller.pause().stop().destroy();
        // Destroying the activity releases the player and clears the music field.
        assertNull(a.music);
    }

    @Test public void introEndsOnCompletionErrorOrAfterNineSeconds() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // 8.9 s of looper time leaves the intro playing and 9.1 s ends it, so the timeout lies
        // between the two and is followed by the background video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertTrue(a.introPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(a.introPlaying);
        assertNotNull(a.bgVideo);

        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // An error ends the intro at once and removes its layer.
        shadowOf(a.introView).getOnErrorListener().onError(null, 1, 0);
        assertFalse(a.introPlaying);
        assertNull(a.introLayer);

        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(a.introView).getOnCompletionListener().onCompletion(null);
        assertFalse(a.introPlaying);
    }

    @Test public void versionLabelFromCdnOrDash() {
        LauncherActivity a = launch();
        // The sample data serves version 1.0.3; once version.txt is deleted, the label shows "-".
        waitForText(a, "Version 1.0.3");
        new File(DATA, "cdn/version.txt").delete();
        waitForText(launch(), "Version -");
    }

    @Test public void socialSectionReplacesIconsAndOpensLinks() throws Exception {
        LauncherActivity a = launch();
        // The sample launcher.ini yields three icons in the order ic_facebook, ic_discord,
        // ic_website.
        waitFor("three icons", () -> a.social.getChildCount() == 3);
        assertEquals(R.drawable.ic_facebook, icon(a.social.getChildAt(0)));
        assertEquals(R.drawable.ic_discord, icon(a.social.getChildAt(1)));
        assertEquals(R.drawable.ic_website, icon(a.social.getChildAt(2)));

        // Here the key has different case and spaces around "=", the empty facebook value drops
        // that icon, and the [other] section has no effect. The icons come out ic_discord before
        // ic_website even though the file lists Website first.
        Files.write(cdn("launcher.ini").toPath(), "[social]\nWebsite = https://w.test/\nfacebook=\ndiscord=https://d.test/\n[other]\nx=y\n".getBytes());
        LauncherActivity b = launch();
        // Also waits for the first icon, because the count can reach 2 through the default pair
        // before launcher.ini has been read.
        waitFor("two icons", () -> b.social.getChildCount() == 2 && icon(b.social.getChildAt(0)) == R.drawable.ic_discord);
        assertEquals(R.drawable.ic_website, icon(b.social.getChildAt(1)));
        // Tapping an icon opens its configured URL with ACTION_VIEW.
        b.social.getChildAt(1).performClick();
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://w.test/", open.getDataString());
    }
}
