/*
 * Drives the launcher screen. It plays an intro video, then a looping background and music. It
 * checks the CDN for changed game files through Downloader and asks before downloading them. Once
 * the files are ready, it requires a website session delivered by a deep link and verifies it with
 * the site before showing the play menu. The flags busy, ready, needUpdate, launching and starting
 * keep these steps from overlapping, and network and file work runs on plain threads that post
 * results back through the main-thread Handler ui. launchGame rewrites the game's Config.ini
 * files, runs NativeUpdate.check off the main thread, then starts MuActivity with the stored user
 * and token and finishes the launcher.
 */
package com.branenix.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * MU Lala Android launcher: downloads and updates the game files, handles the
 * website login and starts the game.
 */
public class LauncherActivity extends Activity {

    /**
     * SITE is the base for the login and register pages, the token check and logout endpoints, and
     * launcher.ini; CDN is the base handed to Downloader and fetchVersion.
     */
    static final String SITE = System.getProperty("branenix.site", "https://game-portal.example");
    static final String CDN  = SITE + "/cdn/";

    /**
     * GOLD is used for strokes, borders and the version label; GOLD_TEXT is the text colour of
     * every gold button and of the tap-to-play caption.
     */
    static final int GOLD      = Color.rgb(0xD8, 0xB3, 0x6A);
    static final int GOLD_TEXT = Color.rgb(0xF0, 0xD8, 0xA0);

    // UI
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Every layer lives in root: the still image first, the background video inserted at index 1
     * so it stays beneath the panels, then the panels, the intro layer and at most one dialog
     * scrim on top.
     */
    FrameLayout root;
    VideoView bgVideo;   // looping animated background
    VideoView introView; // intro video shown when the launcher opens
    FrameLayout introLayer;
    /**
     * introPlaying is true from playIntro until endIntro runs. onPause, onResume, tapPlay and
     * launchGame all check it, and introStart feeds the 1.2 s guard before a tap may skip the
     * intro.
     */
    boolean introPlaying;
    long introStart;
    MediaPlayer music;   // looping launcher background music
    TextView accountButton, version, status, playText;
    LinearLayout social, loginBox;
    ProgressBar bar;
    View overlay;
    Runnable overlayCancel; // the open dialog's cancel action, which Back runs
    SharedPreferences prefs;

    /**
     * busy covers a running check or download. ready means files were applied, or an earlier
     * install marker exists. needUpdate means the player declined a download, so the play button
     * resumes it. resumed mirrors onResume/onPause. launching covers an in-flight token check.
     * starting covers the handoff to the game.
     */
    boolean busy, ready, needUpdate, resumed, launching, starting;
    /**
     * Written and read by the download thread's progress callback, hence volatile; it holds the
     * time of the last posted UI update so posts are throttled to about one per 100 ms.
     */
    volatile long lastUi;
    /**
     * The plan most recently offered in the download dialog; download() applies it, and restarts
     * the whole check when it is null.
     */
    Downloader.Plan pending;

    /**
     * All game files, the machine-id, both Config.ini files, the install marker and the logs sit
     * under this app-private directory.
     */
    File gameDir() { return new File(getFilesDir(), "game"); }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero; on a display with
     * density 2.75, dp(10) gives 27.
     */
    int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        CrashLog.install(this);

        // While the game activity is still alive, never rebuild the launcher UI.
        if (MuActivity.running) {
            // prefs is still null on this path, so launchGame puts no user or token extras on the
            // intent, and phoneConfig treats the run as a first run without recording the flag.
            launchGame();
            return;
        }

        // Holds "user", "token" and the "phoneCfg1" flag; a leftover "pass" entry is removed on
        // login and logout.
        prefs = getSharedPreferences("branenix", MODE_PRIVATE);
        try {
            buildUi();
        } catch (Throwable t) {
            // Report UI crashes too — this is the app's first screen.
            StringWriter sw = new StringWriter();
            // The full stack trace becomes the report text, so a failure anywhere in buildUi can
            // still be sent from the fallback screen.
            t.printStackTrace(new PrintWriter(sw));
            final String report = "Launcher failed to start:\n" + sw;
            // This fallback screen is built without root, so dialogs cannot open here; shareLog
            // still works because it only needs gameDir and system services.
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.BLACK);
            TextView tv = new TextView(this);
            tv.setText("MU Lala could not start.");
            tv.setTextColor(Color.WHITE); tv.setTextSize(18);
            tv.setGravity(Gravity.CENTER);
            TextView send = new TextView(this);
            send.setText("  Send error report  ");
            send.setTextColor(Color.BLACK); send.setBackgroundColor(Color.rgb(240, 200, 96)); send.setTextSize(18);
            send.setPadding(30, 20, 30, 20);
            send.setOnClickListener(v -> shareLog(report));
            box.addView(tv); box.addView(send);
            setContentView(box);
        }
    }

    void buildUi() {

        // Keeps the display awake so long downloads and the intro are not cut short by the screen
        // timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // still image underneath the animated background
        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.launcher_bg);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so it sits at index 0 and shows whenever the background video has not
        // started or has failed.
        root.addView(bg, match());

        // top-left: social links
        social = new LinearLayout(this);
        social.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = wrap(Gravity.TOP | Gravity.START);
        lp.setMargins(dp(18), dp(14), 0, 0);
        root.addView(social,lp);
        // Defaults only; loadInfo replaces these icons when launcher.ini carries a non-empty
        // [social] section.
        addSocial(R.drawable.ic_website,  SITE + "/");
        addSocial(R.drawable.ic_discord,  SITE + "/discord");

        // top-right: account
        LinearLayout topRight=new LinearLayout(this);
        topRight.setGravity(Gravity.CENTER_VERTICAL);
        accountButton=goldButton("Account",15);
        accountButton.setPadding(dp(18),dp(8),dp(18),dp(8));
        accountButton.setOnClickListener(v->showAccountMenu());
        topRight.addView(accountButton);
        TextView gear=goldButton("\u2699",20);
        gear.setPadding(dp(12),dp(4),dp(12),dp(6));
        gear.setOnClickListener(v->showSettings());
        LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
        gp.leftMargin=dp(10);
        topRight.addView(gear,gp);
        lp=wrap(Gravity.TOP|Gravity.END);
        lp.setMargins(0,dp(14),dp(18),0);
        root.addView(topRight,lp);
        // Must run after accountButton is assigned, since refreshAccount writes into it.
        refreshAccount();
        // bottom panel: [info box] [play button] [login panel, only when logged out]
        LinearLayout bottom=new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.BOTTOM);

        LinearLayout info=new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(16),dp(8),dp(16),dp(10));
        info.setBackground(panel(0xAA0A0804));
        LinearLayout row=new LinearLayout(this);
        version=label("Version ...",14,GOLD);
        status=label("",14,0xFFDDDDDD);
        status.setGravity(Gravity.CENTER);
        // Weights 1 and 2 give the version text one third of the row and the status two thirds.
        row.addView(version,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        row.addView(status,new LinearLayout.LayoutParams(0,WRAP_CONTENT,2));
        info.addView(row);
        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 makes progress per mille; the progress callback scales bytes to this
        // range and finished sets it to 1000.
        bar.setMax(1000);
        bar.setProgressDrawable(goldBar());
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(10));
        bp.topMargin=dp(8);
        info.addView(bar,bp);
        // Tapping the info panel retries the update check, but only when nothing is running and
        // the files are not yet ready.
        info.setOnClickListener(v->{ if(!busy && !ready) start(); });
        bottom.addView(info,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));

        playText=goldButton("UPDATE",20);
        playText.setTypeface(Typeface.DEFAULT_BOLD);
        playText.setPadding(dp(20),dp(14),dp(20),dp(14));
        playText.setOnClickListener(v->onPlay());
        // The MATCH_PARENT height stretches the play button to the full height of the bottom row; its
        // width is fixed at 200dp.
        LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(dp(200),MATCH_PARENT);
        pp.leftMargin=dp(12);
        bottom.addView(playText,pp);

        // login panel shown when not logged in
        loginBox=new LinearLayout(this);
        loginBox.setOrientation(LinearLayout.VERTICAL);
        TextView loginBtn=goldButton("Log in",19);
        loginBtn.setTypeface(Typeface.DEFAULT_BOLD);
        loginBtn.setPadding(dp(16),dp(10),dp(16),dp(10));
        loginBtn.setOnClickListener(v->open(SITE+"/app/login?ret=android&device="+Uri.encode(Build.MANUFACTURER+" "+Build.MODEL)));
        TextView regBtn=goldButton("Register",17);
        regBtn.setPadding(dp(16),dp(8),dp(16),dp(8));
        regBtn.setOnClickListener(v->open(SITE+"/register"));
        loginBox.addView(loginBtn,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        rp.topMargin=dp(8);
        loginBox.addView(regBtn,rp);
        // Starts hidden; proceed shows it only once the files are ready and no session is stored.
        loginBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams bxp=new LinearLayout.LayoutParams(dp(200),WRAP_CONTENT);
        bxp.leftMargin=dp(12);
        bottom.addView(loginBox,bxp);

        lp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM);
        lp.setMargins(dp(16),0,dp(16),dp(14));
        root.addView(bottom,lp);

        // setContentView must come before playIntro, which adds the intro layer to root and sizes
        // it against it.
        setContentView(root);
        hideSystemBars();
        playIntro();

        // The play button stays hidden until a check or download ends, or the player declines an
        // update.
        setPlay(false,null);
        // A deep link that launched the activity is stored before the update check, so proceed
        // already sees the session when the check finishes.
        takeLogin(getIntent());
        // Version text and social links load in parallel with the update check and do not block
        // it.
        new Thread(this::loadInfo).start();

        // When an earlier crash left a report, start waits until the player answers the dialog;
        // both answers then run the check.
        String crash = CrashLog.pending(this);
        if (crash != null) {
            dialog("MU Lala closed unexpectedly", "Please send the error report to the MU Lala team so we can fix it.", null,
                "Send report", ()->{ shareLog(crash); start(); },
                "Not now", ()->{ CrashLog.clear(this); start(); });
        } else {
            start();
        }
    }

    /**
     * setIntent makes getIntent return the new link. proceed runs at once only when the files are
     * ready and idle; otherwise finished calls it later and picks up the stored session.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); if (takeLogin(i) && ready && !busy) proceed(); }

    /** Read a branenix://login?u=&t= deep link from the website and store the session. */
    boolean takeLogin(Intent i) {
        // Accepts only scheme "branenix" with host "login". For example, u=Player1 with a
        // 10-character alphanumeric t is stored, while an 11-character user or a 9-character token
        // returns false and changes nothing.
        Uri d = i == null ? null : i.getData();
        if (d == null || !"branenix".equals(d.getScheme()) || !"login".equals(d.getHost())) return false;
        String u = d.getQueryParameter("u"), t = d.getQueryParameter("t");
        // The user must be 1 to 10 letters or digits and the token exactly 10; a missing parameter
        // also rejects the link.
        if (u == null || t == null || !u.matches("[A-Za-z0-9]{1,10}") || !t.matches("[A-Za-z0-9]{10}")) return false;
        // apply writes asynchronously, but the in-memory prefs already return the new values, so
        // loggedIn and refreshAccount see them at once.
        prefs.edit().putString("user", u).putString("token", t).remove("pass").apply();
        if (accountButton != null) refreshAccount();
        Toast.makeText(this, "Logged in as " + u, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Both user and token must be non-empty; removing only the token, as an invalid check does, is
     * enough to count as logged out.
     */
    boolean loggedIn() { return !prefs.getString("user", "").isEmpty() && !prefs.getString("token", "").isEmpty(); }

    /** Runs once the update check is done. Not logged in → login panel. Logged in →
     *  verify the token against the website before offering to play. */
    void proceed() {
        // Does nothing while files are not ready or work is running; finished, onResume,
        // onNewIntent and logout call it again once the state allows.
        if (!ready || busy) return;
        if (!loggedIn()) {
            status.setText("Log in to play");
            loginBox.setVisibility(View.VISIBLE);
            return;
        }
        loginBox.setVisibility(View.GONE);
        // Prevents a second token check when onResume and finished both call proceed while one is
        // still running.
        if (launching) return;
        launching = true;
        status.setText("Checking " + prefs.getString("user", "") + "...");
        // The values are read on the main thread before the worker starts, so the check uses the
        // session as it was when proceed ran.
        final String u = prefs.getString("user", ""), t = prefs.getString("token", "");
        new Thread(() -> {
            int result = checkToken(u, t); // 1 valid, 0 invalid, -1 network error
            // The result is handled 300 ms later on the main thread; launching is cleared before
            // the isFinishing test, so a later proceed can check again.
            ui.postDelayed(() -> {
                launching = false;
                if (isFinishing()) return;
                if (result == 0) {              // definitely invalid -> force re-login
                    prefs.edit().remove("token").apply();
                    refreshAccount(); // now shows "Log in" again
                    status.setText("Your login expired. Please log in again.");
                    loginBox.setVisibility(View.VISIBLE);
                } else if (resumed) {
                    // valid OR network failure -> show the play menu (only on launcher screen)
                    if (loggedIn()) showTapToPlay(); else proceed();
                }
            }, 300);
        }).start();
    }

    /** Server's verdict on the stored token: 1 valid, 0 invalid, -1 network error. */
    static int checkToken(String u, String t) {
        // Posts {"u":...,"t":...} as JSON with 6 s timeouts. Any status other than 200, or any
        // exception, gives -1, so network trouble never clears the stored session.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SITE + "/app/api/check").openConnection();
            c.setDoOutput(true); c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestProperty("Content-Type", "application/json");
            // The JSON is built by concatenation; values stored by takeLogin contain only letters
            // and digits, so they need no escaping.
            c.getOutputStream().write(("{\"u\":\"" + u + "\",\"t\":\"" + t + "\"}").getBytes("UTF-8"));
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return -1; }
            InputStream in = c.getInputStream(); byte[] b = new byte[256];
            // At most 256 bytes are read, in a single read; if the stream is already at its end,
            // read returns -1 and the body counts as empty.
            int n = in.read(b); in.close(); c.disconnect();
            String s = n > 0 ? new String(b, 0, n, "UTF-8") : "";
            // Plain substring matching without JSON parsing: a body of {"ok":true} gives 1, but
            // {"ok": true} with a space matches neither pattern and gives -1.
            if (s.contains("\"ok\":true")) return 1;
            if (s.contains("\"ok\":false")) return 0;
            return -1; // hiccup / malformed -> don't treat as session death
        } catch (Throwable e) { return -1; }
    }

    /**
     * Pauses without releasing so onResume can restart the same players; during the intro the
     * background has not started yet, so it is left alone.
     */
    @Override protected void onPause() { super.onPause(); resumed=false; if(!introPlaying) stopLiveBackground(false); }
    @Override protected void onResume() { super.onResume(); resumed=true;
        // Restarts the background only if it already exists and neither the intro nor the game
        // handoff is in progress.
        if (root != null && !introPlaying && !starting && introLayer == null && bgVideo != null) startLiveBackground(); // resume the background player
        // Returning from the browser or another app re-runs the session check, but not while a
        // dialog is open.
        if (ready && !busy && root != null && loggedIn() && overlay == null) proceed(); }
    // hide the system status/navigation bars; re-applied on focus so they stay hidden
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hideSystemBars(); }

    /**
     * API 30 and later use the insets controller; older versions use the deprecated
     * immersive-sticky flags.
     */
    void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Makes sure the window's decor view exists before its insets controller is requested.
            getWindow().getDecorView();

            WindowInsetsController wic = null;
            try { wic = getWindow().getInsetsController(); } catch (Throwable ignored) { }
            if (wic != null) {
                wic.hide(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars());
                // A swipe shows the bars temporarily, and they hide again without a call here.
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // --- update ---------------------------------------------------------------
    void start() {
        // Resets the state for a fresh check. No guard stops concurrent runs, so callers check
        // busy first, as onPlay and the info panel do.
        busy = true; ready = false; setPlay(false,null); loginBox.setVisibility(View.GONE);
        bar.setProgress(0); status.setText("Checking for updates...");
        new Thread(()->{
            // The machine-id file is created before Downloader touches the install directory.
            ensureMachineId(gameDir());
            Downloader dl = downloader();
            try {
                Downloader.Plan plan = dl.check();
                // Even with nothing to download, apply still runs on this thread, and its returned
                // error string (null on success, as finished reads it) decides the outcome.
                if (plan.count() == 0) {            // nothing to change
                    String err = dl.apply(plan);
                    ui.post(() -> finished(err));
                } else {                             // changed files -> ask the player
                    // busy stays true while the dialog is shown, so the info panel and play button
                    // cannot start another check until the player answers.
                    ui.post(() -> askDownload(plan));
                }
            } catch (Exception e) {
                // A failed check shows the exception message; finished then falls back on the
                // install marker to decide ready.
                ui.post(() -> finished("Update check failed: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Each call builds a new Downloader, but all share lastUi, so throttling carries across check
     * and apply.
     */
    Downloader downloader() {
        return new Downloader(CDN, gameDir(), new Downloader.Listener() {
            @Override public void status(String m) { ui.post(() -> status.setText(m)); }
            @Override public void progress(long done, long total) {
                long now = System.currentTimeMillis();
                // Skips an update if less than 100 ms passed since the last one, unless done has
                // reached total, so the final 100% is always posted.
                if (now - lastUi < 100 && done < total) return;
                lastUi = now;
                // For example, done = 25 MB of total = 100 MB sets progress 250 of 1000; a total
                // of 0 shows 0 and avoids dividing by zero.
                ui.post(() -> { bar.setProgress(total > 0 ? (int)(done*1000/total):0);
                    status.setText("Downloading " + Downloader.mb(done) + " / " + Downloader.mb(total)); });
            }
        });
    }

    /** Ask before downloading: explain a first install or announce an update. */
    void askDownload(Downloader.Plan plan) {
        // Stored so the Continue button and a later tap on the UPDATE button apply the same plan.
        pending = plan;
        String why = plan.firstInstall
            ? "MU Lala needs to download " + Downloader.mb(plan.total) + " of game files to work properly."
            : "An update is available (" + Downloader.mb(plan.total) + ").";
        dialog(plan.firstInstall ? "Download required" : "Update available", why + " Do you want to continue?\nWi-Fi is recommended.",
            null,
            "Continue", this::download,
            "Cancel", ()->{ busy=false; needUpdate=true; status.setText("Update needed (" + Downloader.mb(plan.total) + ")"); setPlay(true,"UPDATE"); });
    }

    void download() {
        Downloader.Plan plan = pending;
        // Without a stored plan there is nothing to apply, so the whole check runs again.
        if (plan == null) { start(); return; }
        // needUpdate is cleared here, so a failed download's RETRY button leads onPlay to start
        // rather than download.
        busy = true; needUpdate = false; setPlay(false,null);
        new Thread(()->{ String err = downloader().apply(plan); ui.post(()->finished(err)); }).start();
    }

    /**
     * On success ready is set and proceed moves to the login or session check. On error ready is
     * true only if an earlier install left the .installed marker, so the player can still play the
     * older files while RETRY is offered.
     */
    void finished(String err) {
        busy = false;
        if (err == null) { ready = true; bar.setProgress(1000); status.setText("Up to date."); setPlay(false,null); proceed(); }
        else { status.setText(err); ready = new File(gameDir(),Downloader.INDEX).exists();
               setPlay(true,"RETRY"); if(ready) proceed(); }
    }

    /**
     * UPDATE resumes the declined download; RETRY or any other label reruns the full check when
     * idle.
     */
    void onPlay() { if (needUpdate) download(); else if (!busy) start(); }

    // --- server data ----------------------------------------------------------
    void loadInfo() {
        // An empty version string is shown as "Version -".
        String v = Downloader.fetchVersion(CDN);
        ui.post(()->version.setText(v.isEmpty()?"Version -":"Version "+v));
        try {
            // The timestamp query makes every fetch a distinct URL, so no cached copy is returned.
            String ini = Downloader.fetchText(SITE+"/cdn/files/launcher.ini?t="+System.currentTimeMillis());
            final Map<String,String> links = new LinkedHashMap<>();
            // in is true only inside a [social] header, matched case-insensitively. Keys are
            // trimmed and lowercased, so "Discord = x" gives key "discord". Lines without '=', or
            // with '=' first, are ignored, and a later duplicate key overwrites an earlier one.
            boolean in=false;
            for (String raw: ini.split("\n")) { String l=raw.trim();
                if (l.startsWith("[")) in=l.equalsIgnoreCase("[social]");
                else { int e=l.indexOf('='); if(in&&e>0) links.put(l.substring(0,e).trim().toLowerCase(), l.substring(e+1).trim()); } }
            // The defaults are replaced only when the section has at least one entry. Icons always
            // appear in this fixed order whatever the file order, and a section holding only other
            // keys leaves the row empty.
            if (!links.isEmpty()) ui.post(()->{ social.removeAllViews();
                if(!links.getOrDefault("facebook","").isEmpty()) addSocial(R.drawable.ic_facebook, links.get("facebook"));
                if(!links.getOrDefault("discord","").isEmpty())  addSocial(R.drawable.ic_discord,  links.get("discord"));
                if(!links.getOrDefault("website","").isEmpty())  addSocial(R.drawable.ic_website,  links.get("website")); });
        } catch (Exception ignored) { }
    }

    // --- account --------------------------------------------------------------
    void refreshAccount() {
        // Shows the stored user name whenever one exists, even if the token was removed.
        String u = prefs.getString("user", "");
        accountButton.setText(u.isEmpty() ? "Log in" : "\u2713 " + u);
    }

    /**
     * Without a session this opens the browser login instead of the menu.
     */
    void showAccountMenu() {
        if (!loggedIn()) {
            open(SITE+"/app/login?ret=android&device="+Uri.encode(Build.MANUFACTURER+" "+Build.MODEL));
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);

        // account card: name + ACTIVE badge
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xC814120E);
        gd.setStroke(dp(1), GOLD);
        gd.setCornerRadius(dp(8));
        card.setBackground(gd);
        TextView who = new TextView(this);
        who.setText("\uD83D\uDC64  " + prefs.getString("user", ""));
        who.setTextColor(Color.WHITE);
        who.setTextSize(18);
        card.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView badge = new TextView(this);
        badge.setText("ACTIVE");
        badge.setTextColor(GOLD_TEXT);
        badge.setTextSize(13);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(12), dp(4), dp(12), dp(4));
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(0xA0000000);
        bd.setCornerRadius(dp(12));
        badge.setBackground(bd);
        card.addView(badge);
        box.addView(card);

        TextView other = new TextView(this);
        other.setText("\uD83D\uDC64  Use another account");
        other.setTextColor(Color.rgb(0xFF, 0x9A, 0x8A));
        other.setTextSize(17);
        other.setPadding(dp(14), dp(16), dp(14), dp(8));
        // Logs out before opening the login page, so the deep link that comes back stores the new
        // account in a clean state.
        other.setOnClickListener(v -> { closeDialog(); logout(); open(SITE + "/app/login?ret=android&device=" + Uri.encode(Build.MANUFACTURER + " " + Build.MODEL)); });
        box.addView(other);
        // "Log out" is the confirm button; dialog closes the card before logout runs.
        dialog("Account Management", "Choose which account you will use to play.", box, "Log out", this::logout, "Close", this::closeDialog);
    }

    /**
     * The old user and token are captured before they are cleared, so the background request can
     * still name the session being ended.
     */
    void logout() {
        final String u = prefs.getString("user", "");
        final String t = prefs.getString("token", "");
        prefs.edit().remove("user").remove("token").remove("pass").apply();
        hideTap(); refreshAccount();
        // The server call is fire-and-forget: the response code is read only to complete the
        // request, and any failure is ignored because the local session is already gone.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(SITE + "/app/api/logout").openConnection();
                c.setDoOutput(true); c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(("{\"u\":\"" + u + "\",\"t\":\"" + t + "\"}").getBytes("UTF-8"));
                c.getResponseCode(); c.disconnect();
            } catch (Exception ignored) { }
        }).start();
        // Once the files are ready, proceed finds no session and shows the login panel.
        if (ready && !busy) proceed();
    }

/**
 * Builds a single-line input capped at 10 characters. Password mode masks the text, while the
 * other mode uses the visible-password variation with suggestions off, so the keyboard does not
 * autocorrect names.
 */
EditText field(String hint,boolean pass) {
    EditText e=new EditText(this);
    e.setHint(hint);
    e.setSingleLine(true);
    e.setTextColor(Color.WHITE);
    e.setHintTextColor(Color.GRAY);
    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    e.setInputType(pass?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_NEXT);
    GradientDrawable g=new GradientDrawable(); g.setColor(Color.BLACK); g.setStroke(dp(1),0xFF8A7040); g.setCornerRadius(dp(5)); e.setBackground(g); e.setPadding(dp(10),dp(6),dp(10),dp(6)); return e;
}

/**
 * Rebuilt each time it opens, so the Log out entry appears only when a session exists at that
 * moment.
 */
void showSettings() {
    LinearLayout box=new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // CrashLog.pending may be null here; shareLog then sends only device details and log tails.
    box.addView(menuItem("Send error report",()->{closeDialog();shareLog(CrashLog.pending(this));}));
    // Deleting the install marker means that, if this check fails, finished leaves ready false
    // instead of falling back on the old files.
    box.addView(menuItem("Repair game files",()->{closeDialog();if(!busy){new File(gameDir(),Downloader.INDEX).delete();start();}}));
    if(loggedIn())box.addView(menuItem("Log out",()->{closeDialog();logout();}));
    dialog("Settings",null,box,null,null,"Close",()->closeDialog());
}

/**
 * Full-width gold entry with an 8dp gap below; the action runs as given, so each caller closes the
 * dialog itself.
 */
TextView menuItem(String text,Runnable action) {
    TextView b=goldButton(text,16);
    b.setPadding(dp(16),dp(10),dp(16),dp(10));
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
    lp.bottomMargin=dp(8);
    b.setLayoutParams(lp);
    b.setOnClickListener(v->action.run());
    return b;
}

    // --- error reports ----------------------------------------------------------
    static String tailOrNull(File f, int max) {
        // Returns null for a missing or empty file instead of the placeholder text tail would
        // produce.
        if (!f.exists() || f.length()==0) return null;
        return tail(f, max);
    }

    /**
     * Reads only the last max bytes: a 100,000-byte file with max 48000 is read from offset 52000.
     * A cut may fall inside a multi-byte UTF-8 character, which then decodes as a replacement
     * character.
     */
    static String tail(File f, int max) {
        if (!f.exists()) return "(no "+f.getName()+")\n";
        try (RandomAccessFile in = new RandomAccessFile(f,"r")) {
            // start is clamped at 0, so files shorter than max are read whole.
            long len = in.length(), start = Math.max(0, len - max);
            byte[] b = new byte[(int)(len - start)];
            in.seek(start); in.readFully(b);
            return new String(b, "UTF-8");
        } catch (Exception e) { return "(cannot read "+f.getName()+": "+e.getMessage()+")\n"; }
    }

    /**
     * The report has a header with the device, Android release, API level and app version, then
     * the extra text, then the tails of stdout.log and debug.log from the game's User folder.
     */
    void shareLog(String extra) {
        File u = new File(gameDir(), "User");
        StringBuilder sb = new StringBuilder();

        String ver = "?";
        // If the package lookup fails, the version shows as "?".
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) { }
        sb.append("MU Lala Android report\n");
        sb.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(", Android ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append("), app ").append(ver).append("\n\n");
        if (extra != null) sb.append(extra).append("\n");

        sb.append("== stdout.log ==\n").append(tail(new File(u, "stdout.log"), 48000)).append("\n");

        // debug.log is taken from the User folder when it exists there as a file, otherwise from
        // the game directory root, limited to 24000 bytes.
        sb.append("== debug.log ==\n").append(tail(new File(u, "debug.log").isFile() ? new File(u, "debug.log") : new File(gameDir(), "debug.log"), 24000));

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "MU Lala error report");
        final String text = sb.toString();
        i.putExtra(Intent.EXTRA_TEXT, text);
        // copy the report so the player can paste it
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("MU Lala report", text));
            Toast.makeText(this, "Report copied. Paste it to the MU Lala team.", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) { }
        // The pending crash is cleared before the chooser opens, so the same crash does not prompt
        // again on the next start.
        CrashLog.clear(this);
        try { startActivity(Intent.createChooser(i, "Send error report")); } catch (Throwable ignored) { }
    }

    // --- dialogs --------------------------------------------------------------
    void dialog(String title,String msg,View body,String okText,Runnable ok,String cancelText,Runnable cancel) {
        // Wraps each action so the card is closed before the action runs; this lets an action open
        // a new dialog without it being removed at once.
        dialogKeepOpen(title, msg, body, okText, ok==null?null:(()->{closeDialog(); ok.run();}),
            cancelText, cancel==null?null:(()->{closeDialog(); cancel.run();}));
    }

    // Dialog whose buttons run their actions without closing it first;
    // the caller manages closeDialog() itself.
    void dialogKeepOpen(String title,String msg,View body,String okText,Runnable ok,String cancelText,Runnable cancel) {
        // Only one dialog exists at a time: any open one is removed first, and overlay always
        // points at the newest.
        closeDialog();
        FrameLayout scrim=new FrameLayout(this);
        scrim.setBackgroundColor(0x96000000);
        // A clickable scrim absorbs touches so controls behind it cannot be tapped; tapping
        // outside the card does not close it.
        scrim.setClickable(true);

        LinearLayout card=new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22),dp(14),dp(22),dp(16));
        card.setBackground(panel(0xF0281C0A));
        TextView tv=label(title,22,0xFFFFD740);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(tv);
        if(msg!=null){ TextView m=label(msg,15,Color.WHITE); m.setGravity(Gravity.CENTER); m.setPadding(0,dp(10),0,dp(10)); card.addView(m); }
        if(body!=null) card.addView(body);
        LinearLayout buttons=new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0,dp(10),0,0);
        if(okText!=null) buttons.addView(dialogButton(okText,ok));
        if(cancelText!=null) buttons.addView(dialogButton(cancelText,cancel));
        card.addView(buttons);

        ScrollView sv=new ScrollView(this);
        sv.addView(card);
        // The card is 420dp wide and sits in a ScrollView, so tall content such as the account
        // menu scrolls on short screens.
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(420),WRAP_CONTENT,Gravity.CENTER);
        lp.setMargins(0,dp(10),0,dp(10));
        scrim.addView(sv,lp);
        root.addView(scrim,match());
        // onBackPressed, onResume and tapPlay all test overlay to know whether a dialog is
        // showing.
        overlay=scrim; overlayCancel=cancel;
    }

    /**
     * Gold gradient button, 150dp wide; action may be null, and the click is then ignored.
     */
    TextView dialogButton(String text,Runnable action) {
        TextView b=goldButton(text,16);
        b.setPadding(dp(10),dp(10),dp(10),dp(10));
        GradientDrawable down=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF8A6628,0xFF4A3410});
        down.setStroke(dp(1),GOLD); b.setBackground(down);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(150),WRAP_CONTENT);
        lp.setMargins(dp(8),0,dp(8),0);
        b.setLayoutParams(lp);
        b.setOnClickListener(v->{ if(action!=null) action.run(); });
        return b;
    }

    /**
     * Removes the current scrim if there is one and re-hides the system bars every time.
     */
    void closeDialog() { if(overlay!=null){ root.removeView(overlay); overlay=null; } hideSystemBars(); }
    /**
     * Back answers an open dialog as its cancel button does, and only leaves the launcher when none
     * is showing.
     */
    @Override public void onBackPressed() { if(overlay!=null){ if(overlayCancel!=null) overlayCancel.run(); else closeDialog(); } else super.onBackPressed(); }

    // --- helpers --------------------------------------------------------------
    void setPlay(boolean on,String text) { playText.setVisibility(on?View.VISIBLE:View.GONE); if(text!=null) playText.setText(text); }
    /**
     * Adds a 38dp icon that opens its URL in another app; open swallows the error when no app can
     * handle the link.
     */
    void addSocial(int icon,String url) { ImageView b=new ImageView(this); b.setImageResource(icon); b.setOnClickListener(v->open(url));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(38),dp(38)); lp.rightMargin=dp(12); social.addView(b,lp); }
    void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); } catch (Exception ignored) { } }
    // shared dark panel style for every button
    TextView goldButton(String t,int sp) { TextView b=label(t,sp,GOLD_TEXT); b.setGravity(Gravity.CENTER); b.setBackground(panel(0xC81E1608)); b.setClickable(true); return b; }
    /**
     * Sizes are in scaled pixels, so button and label text follows the user's font-size setting.
     */
    TextView label(String t,int sp,int color) { TextView tv=new TextView(this); tv.setText(t); tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp); return tv; }
    GradientDrawable panel(int argb) { GradientDrawable gd=new GradientDrawable(); gd.setColor(argb); gd.setStroke(dp(1.5f),0xC8D8B36A); gd.setCornerRadius(dp(3)); return gd; }
    /**
     * The layer IDs let ProgressBar find the fill, and the ClipDrawable reveals it from the start
     * edge in proportion to progress.
     */
    LayerDrawable goldBar() { GradientDrawable bg=new GradientDrawable(); bg.setColor(0xC8141006); bg.setStroke(dp(1),0xA0D8B36A);
        GradientDrawable fill=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF9A7020,0xFFF0C860});
        LayerDrawable ld=new LayerDrawable(new Drawable[]{bg,new ClipDrawable(fill,Gravity.START,ClipDrawable.HORIZONTAL)});
        ld.setId(0,android.R.id.background); ld.setId(1,android.R.id.progress); return ld; }
    static FrameLayout.LayoutParams match(){ return new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); }
    static FrameLayout.LayoutParams wrap(int g){ return new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,g); }

    /** Ensure a stable 16-byte machine id exists in the install dir: a CSPRNG random id
     *  on first run (persists), then reused every run on this install. */
    static void ensureMachineId(File dir) {
        // A file of 32 bytes or more is kept as is; a missing or shorter one is rewritten with 16
        // random bytes as 32 lowercase hex digits plus a newline, 33 bytes in all.
        dir.mkdirs();
        File f = new File(dir, "machine-id");
        if (f.exists() && f.length() >= 32) return;
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps negative bytes from sign-extending, so a byte of -13 prints as
        // "f3".
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", b[i] & 0xFF));
        sb.append('\n');
        // A failed write is ignored, and the next start simply tries again.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(sb.toString().getBytes("US-ASCII")); }
        catch (Exception ignored) { }
    }

    /** Phone settings: English language, OpenGL renderer and window mode 1 on every launch;
     *  antialiasing and shadows are switched off only once, so players who later turn
     *  them back on keep their choice. */
    void phoneConfig() {
        // Both the root and the User Config.ini are edited; a missing file is skipped.
        boolean firstRun = prefs == null || !prefs.getBoolean("phoneCfg1", false);
        File[] cfgs = { new File(gameDir(), "Config.ini"), new File(new File(gameDir(), "User"), "Config.ini") };
        for (File cfg : cfgs) {
            if (!cfg.exists()) continue;
            try {
                // ISO-8859-1 maps each byte to one char and back, so content outside the edited
                // keys is written back byte for byte.
                String t = new String(Files.readAllBytes(cfg.toPath()), "ISO-8859-1");
                t = iniSet(t, "Language", "LangSelection", "Eng");
                t = iniSet(t, "Window", "RenderBackend", "opengl");
                t = iniSet(t, "Window", "WindowMode", "1");
                if (firstRun) {
                    t = iniSet(t, "Window", "Antialiasing", "0");
                    t = iniSet(t, "Window", "Shadows", "0");
                }
                Files.write(cfg.toPath(), t.getBytes("ISO-8859-1"));
            } catch (Exception ignored) { }
        }
        // The flag is recorded after the loop whether or not either file existed, so files that
        // appear later never receive the antialiasing and shadow values.
        if (prefs != null && firstRun) prefs.edit().putBoolean("phoneCfg1", true).apply();
    }

    /** Set key=value inside [section] of an INI file (adds section/key if missing). */
    static String iniSet(String text, String section, String key, String value) {
        // Line endings are normalised to LF for splitting and written back as CRLF. The limit -1
        // keeps trailing empty strings, so a final newline survives.
        String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        StringBuilder out = new StringBuilder();
        boolean inSec = false, done = false;
        for (int li = 0; li < lines.length; li++) {
            String ln = lines[li], t = ln.trim();
            if (t.startsWith("[")) {
                // If a new header is reached while still in the target section without finding the
                // key, the key is written just before that header.
                if (inSec && !done) { out.append(key).append('=').append(value).append("\r\n"); done = true; }
                inSec = t.equalsIgnoreCase("[" + section + "]");
            } else if (inSec && !done && t.toLowerCase(Locale.ROOT).startsWith(key.toLowerCase(Locale.ROOT) + "=")) {
                // The replaced line takes the caller's spelling of the key and loses its
                // indentation; for example, "  shadows=1" becomes "Shadows=0".
                ln = key + "=" + value; done = true;
            }
            out.append(ln);
            if (li < lines.length - 1) out.append("\r\n");
        }
        // When the section is last, inSec is still true and only the key is appended. When the
        // section is absent, a new header is appended first. For example, "[Window]\nA=1\n" with
        // B=2 becomes "[Window]\r\nA=1\r\n\r\nB=2\r\n".
        if (!done) {
            if (!inSec) out.append("\r\n[").append(section).append("]");
            out.append("\r\n").append(key).append('=').append(value).append("\r\n");
        }
        return out.toString();
    }

    // --- intro video ------------------------------------------------------------
    void playIntro() {
        // The intro layer covers everything in root. Completion, a playback error, a tap after 1.2
        // s and a 9 s timer all call endIntro, which acts only once.
        try {
            introLayer = new FrameLayout(this);
            introLayer.setBackgroundColor(Color.BLACK);
            introView = new VideoView(this);
            introLayer.addView(introView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
            root.addView(introLayer, match());
            // introPlaying is set before playback starts, so an early completion or error still
            // finds the flag and ends the intro.
            introPlaying = true; introStart = System.currentTimeMillis();
            introView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
            introView.setOnCompletionListener(mp -> endIntro());
            introView.setOnErrorListener((mp, w, e) -> { endIntro(); return true; });
            introLayer.setOnClickListener(v -> { if (System.currentTimeMillis() - introStart > 1200) endIntro(); });
            introView.start();
            ui.postDelayed(this::endIntro, 9000); // safety in case the video never reports completion
        } catch (Throwable t) { endIntro(); }
    }

    void endIntro() {
        // The flag makes repeat calls harmless, for example the 9 s timer firing after the video
        // already completed.
        if (!introPlaying) return;
        introPlaying = false;
        try { if (introView != null) introView.stopPlayback(); } catch (Throwable ignored) { }
        if (introLayer != null) root.removeView(introLayer);
        introLayer = null; introView = null;
        // launcher background animation starts AFTER the intro
        startLiveBackground();
        // A launchGame request that arrived during the intro was deferred and runs now.
        if (launchAfterIntro) { launchAfterIntro = false; launchGame(); }
    }

    // --- looping animated background + music ------------------------------------
    void startLiveBackground() {
        // The background never starts once the activity is finishing or the game handoff has
        // begun.
        if (isFinishing() || starting) return;
        try {
            if (bgVideo == null) {
                bgVideo = new VideoView(this);
                bgVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.live_bg));
                bgVideo.setOnPreparedListener(mp -> { mp.setLooping(true); mp.setVolume(0.6f, 0.6f); });
                bgVideo.setOnErrorListener((mp, w, e) -> true); // keep the still fallback on error
                // The launcher source is 2.22:1; centre crop without distorting it.
                int vw = root.getWidth(), vh = root.getHeight();
                // Before the first layout, root reports 0 by 0, so the display size is used
                // instead.
                if (vw <= 0 || vh <= 0) {
                    vw = getResources().getDisplayMetrics().widthPixels;
                    vh = getResources().getDisplayMetrics().heightPixels;
                }
                // Scales the video to cover the screen at 800:360. On 2340 by 1080 the screen
                // ratio, 2.17, is below 2.22, so the width becomes round(1080 × 800 / 360) = 2400
                // and 30 px is cropped at each side.
                float ratio = 800f / 360f;
                float screen = vw / (float) vh;
                int sw = vw, sh = vh;
                if (screen > ratio) sh = Math.round(sw / ratio); else sw = Math.round(sh * ratio);
                // Index 1 places the video directly above the still image and below all panels.
                root.addView(bgVideo, 1, new FrameLayout.LayoutParams(sw, sh, Gravity.CENTER));
            }
            bgVideo.start();
            if (music == null) {
                // MediaPlayer.create returns null when the resource cannot be prepared; the
                // launcher then runs without music.
                music = MediaPlayer.create(this, R.raw.launcher_music);
                if (music != null) { music.setLooping(true); music.setVolume(0.7f, 0.7f); }
            }
            if (music != null) music.start();
        } catch (Throwable ignored) { }
    }

    /**
     * release = false pauses both players so they can be resumed; release = true stops the video
     * and releases and drops the music player.
     */
    void stopLiveBackground(boolean release) {
        try { if (bgVideo != null) { if (release) bgVideo.stopPlayback(); else bgVideo.pause(); } } catch (Throwable ignored) { }
        try { if (music != null) { if (release) { music.release(); music = null; } else music.pause(); } } catch (Throwable ignored) { }
    }

    /**
     * Releasing on destroy frees the MediaPlayer; a later startLiveBackground would create a new
     * one.
     */
    @Override protected void onDestroy() { stopLiveBackground(true); super.onDestroy(); }

    // --- play menu after the login check -------------------------------------------
    boolean tapWaiting;
    /**
     * The play menu is built lazily on first use and then only shown or hidden.
     */
    TextView tapText;
    LinearLayout homeBox;

    /**
     * tapWaiting opens the gate that tapPlay checks; a session lost during the token check returns
     * to the login panel instead.
     */
    void showTapToPlay() {
        if (!loggedIn()) { hideTap(); proceed(); return; } // session died meanwhile
        tapWaiting = true; loginBox.setVisibility(View.GONE);
        status.setText("Logged in as " + prefs.getString("user", ""));
        if (tapText == null) {
            // logged-in home: Continue / Account Info / Log out
            LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
            // The three labels and actions are paired by index: Continue launches, Account Info
            // opens the account dialog, Log out ends the session.
            String[] labels={"Continue","Account Info","Log out"}; Runnable[] acts={this::tapPlay,this::showAccountMenu,this::logout};
            for (int i=0;i<3;i++) { TextView b=goldButton(labels[i],i==0?20:17); if(i==0) b.setTypeface(Typeface.DEFAULT_BOLD); b.setGravity(Gravity.CENTER); b.setPadding(dp(16),dp(10),dp(16),dp(10)); Runnable act=acts[i]; b.setOnClickListener(v->act.run()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(240),WRAP_CONTENT); if(i>0) lp.topMargin=dp(10); box.addView(b,lp); }
            homeBox=box; root.addView(box,wrap(Gravity.CENTER));
            tapText = new TextView(this); tapText.setText("TAP TO PLAY");
            tapText.setTextColor(GOLD_TEXT); tapText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            tapText.setTypeface(Typeface.SERIF, Typeface.BOLD);
            tapText.setLetterSpacing(0.18f); tapText.setShadowLayer(dp(6), 0, dp(1), Color.BLACK);
            tapText.setPadding(dp(30), dp(10), dp(30), dp(12));
            GradientDrawable bg = new GradientDrawable(); bg.setColor(0x96000000);
            bg.setStroke(dp(1), GOLD); bg.setCornerRadius(dp(26));
            tapText.setBackground(bg);
            tapText.setOnClickListener(v -> tapPlay());
            FrameLayout.LayoutParams tp = wrap(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Places the caption 30% of the screen height above the bottom edge.
            tp.bottomMargin = (int) (getResources().getDisplayMetrics().heightPixels * 0.30f);
            root.addView(tapText, tp);
        }
        // Only the menu box is made visible; the caption is kept hidden.
        tapText.setVisibility(View.GONE); homeBox.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the tapPlay gate and hides both the menu and the caption.
     */
    void hideTap() { tapWaiting = false; if (tapText != null) { tapText.clearAnimation(); tapText.setVisibility(View.GONE); } if(homeBox!=null) homeBox.setVisibility(View.GONE); }

    void tapPlay() {
        // Ignores taps while the menu is not offered, a dialog is open, the intro plays or a
        // launch is already under way.
        if (!tapWaiting || overlay != null || introPlaying || starting) return;
        if (!loggedIn()) { hideTap(); proceed(); return; }
        hideTap(); status.setText("Starting..."); launchGame();
    }

    boolean launchAfterIntro;

    /**
     * A request during the intro is remembered and replayed by endIntro; starting blocks a second
     * launch until the handoff ends.
     */
    void launchGame() {
        if (introPlaying) { launchAfterIntro = true; return; }
        if (starting) return;
        starting = true;
        stopLiveBackground(false); // pause the background player during the check/launch handoff
        // The game settings are written before the game activity exists, so it reads them on its
        // first start.
        phoneConfig();
        Intent i = new Intent(this, MuActivity.class);
        if (prefs != null) {
            i.putExtra("user", prefs.getString("user", ""));
            // The session token travels in the "pass" extra.
            i.putExtra("pass", prefs.getString("token", ""));
        }
        // Check for a native update while the launcher is still on screen, then hand over to the game.
        new Thread(() -> {
            // Progress messages are posted back to the status line while the launcher is still
            // visible.
            NativeUpdate.check(this, msg -> ui.post(() -> { if (status != null) status.setText(msg); }));
            ui.post(() -> {
                starting = false;
                // starting is cleared first; if the launcher is already finishing, the game is not
                // started.
                if (isFinishing()) return;
                startActivity(i);
                finish();
            });
        }).start();
    }

    /**
     * Single-method callback that takes a status string.
     */
    interface Status { void set(String s); }
}
