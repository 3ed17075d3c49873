/*
 * Stand-in for the phone: it does the device's part around the app under Robolectric. It starts the
 * stand-in server on a copy of stubs/data (with the built game core as the native update), points the
 * app's settings at it, opens LauncherActivity on a landscape screen and reads typed lines:
 *   a text on the screen (or an image's name)   tap it
 *   back                                        the back key
 *   http://…                                    fetch it as the browser would; a redirect to a
 *                                               branenix:// link is handed to the app
 *   branenix://…                                hand the link to the app (a VIEW intent)
 *   touch X Y                                   a finger down and up at those pixels
 *   wait N                                      let N seconds pass
 *   shot FILE                                   save the screen as a PNG
 *   quit
 * After each line it lets the app run, its clock following real time, until the screen settles and
 * nothing is due within 10 s, and prints it: texts top to bottom, images by name, the latest toast and
 * what the app asked another app to do. An activity that the app starts is started as Android would.
 * Run: bash stubs/phone.sh [PORT] (it builds, then runs this class through JUnitCore).
 */
package com.branenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.branenix.game.LauncherActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** Running activities, the newest on top. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    String lastToast;
    long lastRun = System.currentTimeMillis();

    /** The optional argument is the stand-in server's port. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("phone.port", args[0]);
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.out.println("phone failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Path data = sampleData(Files.createTempDirectory("stand-in-data"));
        StubServer server = new StubServer(data.toFile(), Integer.getInteger("phone.port", 0));
        System.setProperty("branenix.site", server.url());
        System.setProperty("branenix.native", server.url() + "/apk/native/");
        System.out.println("stand-in server: " + server.url() + " (data " + data + ")");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        System.out.print(screen());
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            advance(System.currentTimeMillis() - lastRun);
            try { act(line); } catch (Exception e) { System.out.println("cannot: " + e); }
            settle();
        }
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        server.stop();
    }

    /** Copies stubs/data into an empty folder and adds the built game core as the native update. */
    public static Path sampleData(Path data) throws IOException {
        Path from = Path.of("stubs/data");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        Files.copy(Path.of("target/native/libmain.so"), data.resolve("apk/native/libmain.so"));
        return data;
    }

    Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

    void start(Class<? extends Activity> type, Intent intent) {
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    void act(String line) throws Exception {
        Activity a = top();
        String[] w = line.split("\\s+");
        if (line.startsWith("branenix://")) deliver(Uri.parse(line));
        else if (line.startsWith("http://") || line.startsWith("https://")) browse(line);
        else if (w[0].equals("wait") && w.length == 2) advance((long) (Double.parseDouble(w[1]) * 1000));
        else if (a == null) System.out.println("(no app on screen)");
        else if (line.equals("back")) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (w[0].equals("touch") && w.length == 3) {
            View d = a.getWindow().getDecorView();
            float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
            long t = SystemClock.uptimeMillis();
            d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (w[0].equals("shot") && w.length == 2) {
            View d = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(w[1])) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("saved " + new File(w[1]).getAbsolutePath());
        } else {
            View v = null;
            for (View s : visible(a)) if (line.equals(name(s))) v = s;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v == null) System.out.println("nothing to tap: " + line);
            else v.performClick();
        }
    }

    /** Hands a link to the running launcher, or opens the launcher with it, as Android does for its intent filter. */
    void deliver(Uri link) {
        Intent view = new Intent(Intent.ACTION_VIEW, link);
        for (ActivityController<? extends Activity> c : stack)
            if (c.get() instanceof LauncherActivity) { c.newIntent(view); return; }
        start(LauncherActivity.class, view);
    }

    void browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        int code = c.getResponseCode();
        String to = c.getHeaderField("Location");
        if (code / 100 == 3 && to != null && to.startsWith("branenix:")) {
            System.out.println("browser: " + code + ", handing " + to + " to the app");
            deliver(Uri.parse(to));
            return;
        }
        byte[] body = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        String page = new String(body, StandardCharsets.UTF_8);
        System.out.println("browser: " + code + " " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        if (form.find()) {
            StringBuilder q = new StringBuilder();
            Matcher in = Pattern.compile("<input[^>]*name=\"([^\"]*)\"(?:[^>]*value=\"([^\"]*)\")?").matcher(page);
            while (in.find()) q.append(q.length() == 0 ? "?" : "&").append(in.group(1)).append('=')
                    .append(in.group(2) == null ? "" : Uri.encode(in.group(2).replace("&quot;", "\"").replace("&amp;", "&")));
            System.out.println("browser: form " + new URL(new URL(url), form.group(1)) + q + "  (fill in and type it)");
        }
        c.disconnect();
    }

    void advance(long ms) { if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the app, its clock following real time, until the screen stays the same and nothing is due soon. */
    void settle() throws Exception {
        String last = "";
        long begin = System.currentTimeMillis(), quiet = begin;
        while (System.currentTimeMillis() - begin < 60000) {
            Thread.sleep(50);
            advance(50);
            handOver();
            String now = screen();
            if (!now.equals(last)) { last = now; quiet = System.currentTimeMillis(); }
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (System.currentTimeMillis() - quiet > 1200 && (next < 0 || next > 10000)) break;
        }
        lastRun = System.currentTimeMillis();
        System.out.print(last);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("toast: " + toast);
        lastToast = toast;
    }

    /** Starts what the app asked for and reports what it asked other apps to do; drops finished activities. */
    void handOver() {
        for (int i = 0; i < stack.size(); i++) {
            Intent next;
            while ((next = shadowOf(stack.get(i).get()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.branenix.game")) {
                    try { start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next); }
                    catch (ClassNotFoundException e) { System.out.println("no such activity: " + next.getComponent()); }
                } else if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("asked to share (" + next.getStringExtra(Intent.EXTRA_TITLE) + "):\n" + send.getStringExtra(Intent.EXTRA_TEXT));
                } else System.out.println("asked to open: " + next.getDataString());
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing()) stack.remove(i).pause().stop().destroy();
    }

    String screen() {
        Activity a = top();
        if (a == null) return "== (no app on screen) ==\n";
        List<View> views = visible(a);
        views.sort(Comparator.comparingInt((View v) -> at(v)[1]).thenComparingInt(v -> at(v)[0]));
        StringBuilder out = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
        for (View v : views) {
            String name = name(v);
            if (!name.isEmpty()) out.append("  ").append(name.replace("\n", "\n    ")).append('\n');
        }
        return out.toString();
    }

    static int[] at(View v) { int[] xy = new int[2]; v.getLocationOnScreen(xy); return xy; }

    /** A text view's text, an image's drawable name or a video's resource name. */
    static String name(View v) {
        try {
            if (v instanceof TextView) return ((TextView) v).getText().toString();
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                return v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
            if (v instanceof VideoView) {
                String uri = shadowOf((VideoView) v).getVideoURIString();
                return "video " + v.getResources().getResourceEntryName(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)));
            }
        } catch (RuntimeException ignored) { }
        return "";
    }

    /** Shown views that are not behind an opaque or click-taking layer covering their parent. */
    static List<View> visible(Activity a) { return visible(a.getWindow().getDecorView(), new ArrayList<>()); }

    static List<View> visible(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int first = 0;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                Drawable bg = c.getBackground();
                if (c.isShown() && c.getWidth() >= g.getWidth() && c.getHeight() >= g.getHeight()
                        && (c.isClickable() || bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() == 255)) first = i;
            }
            for (int i = first; i < g.getChildCount(); i++) visible(g.getChildAt(i), out);
        }
        return out;
    }
}
