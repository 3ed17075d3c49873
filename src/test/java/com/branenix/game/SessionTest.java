package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppCase {
    /**
     * The device parameter is the manufacturer and model, URI-encoded.
     */
    static final String LOGIN = Intent.ACTION_VIEW + " " + SERVER.url()
            + "/app/login?ret=android&device=" + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL);

    @Test public void loginPagesAndTheWebsiteLinkStoreTheSession() throws Exception {
        LauncherActivity a = installed();
        waitForText(a, "Log in to play");
        // Searched inside loginBox because accountButton also reads "Log in" while logged out.
        find(a.loginBox, "Log in").performClick();
        assertEquals(LOGIN, asked(a));
        a.accountButton.performClick();
        assertEquals(LOGIN, asked(a));
        tap(a, "Register");
        assertEquals(Intent.ACTION_VIEW + " " + SERVER.url() + "/register", asked(a));

        // Rejected links: an 11-letter user name, a 9-character token, and a link with no token.
        for (String bad : new String[]{"u=Abcdefghijk&t=AbCdE12345", "u=Player1&t=AbCdE1234", "u=Player1"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branenix://login?" + bad)));
            assertFalse(bad, a.loggedIn());
        }
        login(controller, "Player1");
        assertEquals("Logged in as Player1", ShadowToast.getTextOfLatestToast());
        assertEquals("\u2713 Player1", a.accountButton.getText().toString());
        waitForText(a, "Continue");

        // A link given as the starting intent of a new launcher also logs in.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("branenix://login?u=Other2&t=ZyXwV98765"));
        LauncherActivity b = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        assertEquals("\u2713 Other2", b.accountButton.getText().toString());
    }

    @Test public void sessionCheckShowsMenuOrExpiry() throws Exception {
        LauncherActivity a = installed();
        login(controller, "Player1");
        waitForText(a, "Logged in as Player1");
        for (String item : new String[]{"Continue", "Account Info", "Log out"}) assertNotNull(item, find(a, item));

        SERVER.sessions.clear();                        // the site no longer knows the token
        // Pausing and resuming makes the launcher check the session with the server again.
        controller.pause().resume();
        waitForText(a, "Your login expired. Please log in again.");
        assertEquals(View.VISIBLE, a.loginBox.getVisibility());
        assertFalse(a.loggedIn());
    }

    @Test public void accountManagementSwitchesAndLogsOut() throws Exception {
        LauncherActivity a = installed();
        String token = login(controller, "Player1");
        tap(a, "Account Info");
        waitForText(a, "Account Management");
        // The dialog lists the current account.
        assertNotNull(find(a, "\uD83D\uDC64  Player1"));
        tap(a, "Close");
        assertNull(find(a, "Account Management"));

        a.accountButton.performClick();
        tap(a, "\uD83D\uDC64  Use another account");
        assertEquals(LOGIN, asked(a));
        // Choosing another account logs out locally at once and opens the login page. The server
        // drops the token later, hence the wait.
        assertFalse(a.loggedIn());
        waitFor("the site to forget the token", () -> !SERVER.sessions.containsKey(token));
        waitForText(a, "Log in to play");

        String second = login(controller, "Player2");
        waitForText(a, "Logged in as Player2");
        tap(a, "Log out");
        waitForText(a, "Log in to play");
        assertEquals(View.VISIBLE, a.loginBox.getVisibility());
        assertEquals("Log in", a.accountButton.getText().toString());
        waitFor("the site to forget the token", () -> !SERVER.sessions.containsKey(second));
        // Both tokens are gone, so the server holds no sessions.
        assertTrue(SERVER.sessions.isEmpty());
    }
}
