/*
 * Shared base for the Robolectric tests. A static block creates a temporary data folder, starts a
 * StubServer on it and points the "branenix.site" and "branenix.native" system properties at that
 * server. Before each test, resetWorld empties the folder and refills it through Phone.sampleData,
 * so every test begins with the same served content. The helpers launch the LauncherActivity,
 * advance the main looper until a condition holds, find and tap visible text, capture System.out,
 * log in through the server's redirect and read back the intents the app started.
 */
package com.branenix.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenix.stubs.Phone;
import com.branenix.stubs.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts the stand-in server once, before the app's classes read their settings, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Root folder the server serves from; cdn(path) maps into its cdn/files subfolder.
     */
    static final File DATA;
    static final StubServer SERVER;
    static {
        try {
            DATA = Files.createTempDirectory("stand-in").toFile();
            SERVER = new StubServer(DATA, 0);
        } catch (IOException e) { throw new IllegalStateException(e); }
        // Set only after SERVER exists, since both values are built from its url().
        System.setProperty("branenix.site", SERVER.url());
        System.setProperty("branenix.native", SERVER.url() + "/apk/native/");
    }

    /**
     * Assigned by launch(); login() and the tests use it to deliver new intents to the launcher
     * opened last.
     */
    ActivityController<LauncherActivity> controller;

    @Before public void resetWorld() throws IOException {
        // Reverse path order puts children before their parent folders, because File.delete
        // refuses a non-empty folder. The root itself is kept because SERVER was built on it.
        try (Stream<Path> all = Files.walk(DATA.toPath())) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(DATA.toPath())).forEach(p -> p.toFile().delete());
        }
        Phone.sampleData(DATA.toPath());
        // A static flag keeps its value between tests in the same JVM. A true value left over
        // makes a new launcher hand straight over to the game, as PlayTest shows.
        MuActivity.running = false;
        // Replaces whatever handler an earlier test left installed, such as CrashLog's, so that a
        // stray crash is only printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // Every media source reports a 60000 ms duration, so MediaPlayer has media info for any
        // source under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * For example, cdn("Data/Item.txt") is DATA/cdn/files/Data/Item.txt, and cdn("") is the served
     * folder itself, which UpdateTest renames away.
     */
    static File cdn(String path) { return new File(DATA, "cdn/files/" + path); }

    /**
     * Creates missing parent folders first and encodes the text with the platform default charset.
     */
    static void write(File f, String text) throws IOException { f.getParentFile().mkdirs(); Files.write(f.toPath(), text.getBytes()); }

    /** What the code run prints on System.out, the game core's lines included. */
    static String printed(Runnable code) {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before toString reads it.
        System.setOut(new PrintStream(text, true));
        // Restored in finally, so a failing assertion inside code does not leave System.out
        // captured for later tests.
        try { code.run(); } finally { System.setOut(out); }
        return text.toString();
    }

    /** Opens the launcher and lets its intro video complete. */
    LauncherActivity launch() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = controller.get();
        // Calls the completion listener directly with a null player. When there is no intro view,
        // the activity is returned as it is.
        if (a.introView != null) shadowOf(a.introView).getOnCompletionListener().onCompletion(null);
        return a;
    }

    /** Runs the main looper, its clock moving 100 ms a step, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The 20 s deadline is real wall-clock time. Each step moves the looper's clock 100 ms and
        // sleeps 15 ms, so background threads such as downloads and HTTP calls get time to post
        // their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    static void waitForText(Activity a, String text) { waitFor("\"" + text + "\" on screen", () -> find(a, text) != null); }

    /** The shown text view whose text is exactly this, or null. */
    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    static TextView find(View root, String text) {
        // Returns the first match in depth-first order, parent before children.
        for (View v : shown(root, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    static List<View> shown(View v, List<View> out) {
        // Skips the whole subtree of a view that is not shown, because isShown is false when any
        // ancestor is hidden.
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void tap(Activity a, String text) {
        // Waiting first makes a missing label fail with a timeout message rather than a
        // NullPointerException.
        waitForText(a, text);
        find(a, text).performClick();
        // Runs the work the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First install through the dialog, as a new player does it. */
    LauncherActivity installed() {
        LauncherActivity a = launch();
        tap(a, "Continue");
        waitFor("the install", () -> a.ready && !a.busy);
        return a;
    }

    /** Signs in on the stand-in website and delivers its branenix:// answer to the running launcher. */
    static String login(ActivityController<LauncherActivity> c, String user) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(SERVER.url() + "/app/login?ret=android&device=x&u=" + user).openConnection();
        con.setInstanceFollowRedirects(false);
        String link = con.getHeaderField("Location");
        // Delivers the link as the browser would: as a new intent to the activity that is already
        // running.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the session token from the link's t parameter.
        return Uri.parse(link).getQueryParameter("t");
    }

    /** What the app last asked another app to show: the URL to open, or the text shared through a chooser. */
    static String asked(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so successive calls
        // read successive launches. When nothing was started it returns null, and the next line
        // throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        if (!Intent.ACTION_CHOOSER.equals(i.getAction())) return i.getAction() + " " + i.getDataString();
        // For a chooser, the shared text is held in the wrapped EXTRA_INTENT rather than in the
        // chooser intent itself.
        return ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
