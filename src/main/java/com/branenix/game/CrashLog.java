/*
 * Collects crash reports from three sources so a later launch can show them: a Java crash file
 * that the uncaught-exception handler appends to, a second crash file under game/User, and
 * Android's process exit records on Android 11 and later. install chains the handler into the
 * default slot once. pending joins whatever each source yields into labelled sections. clear
 * deletes both files and moves the "exitSeen" timestamp in the "branenix" preferences forward,
 * which is the state that systemExits uses to report only exits it has not reported before.
 */
package com.branenix.game;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class CrashLog {
    private CrashLog() {}

    /**
     * Location of the Java crash log that Handler appends to, directly in the app's files
     * directory.
     */
    static File javaFile(Context context) {
        return new File(context.getFilesDir(), "crash.txt");
    }

    /**
     * Path files/game/User/crash.txt, which pending reads as the "Game crash" section and clear
     * deletes.
     */
    static File nativeFile(Context context) {
        return new File(new File(new File(context.getFilesDir(), "game"), "User"), "crash.txt");
    }

    static void install(Context context) {
        // The application context is kept so the long-lived handler does not hold on to whatever
        // context the caller passed.
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // A second call would otherwise wrap one Handler in another, and each crash would be
        // appended twice.
        if (prev instanceof Handler) return;
        Thread.setDefaultUncaughtExceptionHandler(new Handler(app, prev));
    }

    /**
     * Sections always appear in the order Java crash, game crash, exit record, each read through
     * LauncherActivity.tailOrNull with a 12000 limit. Returns null when all three are empty.
     */
    static String pending(Context context) {
        StringBuilder out = new StringBuilder();
        String java = LauncherActivity.tailOrNull(javaFile(context), 12000);
        if (java != null) out.append("== Java crash ==\n").append(java).append('\n');
        String nativeCrash = LauncherActivity.tailOrNull(nativeFile(context), 12000);
        if (nativeCrash != null) out.append("== Game crash ==\n").append(nativeCrash).append('\n');
        String exits = systemExits(context);
        if (exits != null) out.append("== Android exit record ==\n").append(exits).append('\n');
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * Stamping "exitSeen" with the current time makes systemExits skip every exit record up to
     * this moment. The delete results are ignored.
     */
    static void clear(Context context) {
        javaFile(context).delete();
        nativeFile(context).delete();
        context.getSharedPreferences("branenix", Context.MODE_PRIVATE)
                .edit()
                .putLong("exitSeen", System.currentTimeMillis())
                .apply();
    }

    static String systemExits(Context context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices report no
        // exit records.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("branenix", Context.MODE_PRIVATE);
            long seen = prefs.getLong("exitSeen", 0L);
            // With no baseline yet, the current time is stored and nothing is reported, so exits
            // from before tracking began are never shown.
            if (seen == 0L) {
                prefs.edit().putLong("exitSeen", System.currentTimeMillis()).apply();
                return null;
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> infos =
                    am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
            StringBuilder out = new StringBuilder();
            for (ApplicationExitInfo info : infos) {
                // Records at or before the last clear (or the first check) were already seen.
                if (info.getTimestamp() <= seen) continue;
                int reason = info.getReason();
                // Only crash, native crash, ANR and initialization-failure exits are reported, and
                // other exit reasons are skipped.
                if (reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                        && reason != ApplicationExitInfo.REASON_ANR
                        && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
                    continue;
                }
                out.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date(info.getTimestamp())))
                        .append(" reason=")
                        .append(reason == ApplicationExitInfo.REASON_CRASH ? "java crash"
                                : reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native crash"
                                : reason == ApplicationExitInfo.REASON_ANR ? "not responding"
                                : "init failure")
                        .append(" status=").append(info.getStatus())
                        .append(" process=").append(info.getProcessName())
                        .append(" desc=").append(info.getDescription())
                        .append('\n');
                // Trace streams are read only for native crashes and ANRs. A failure while reading
                // one is swallowed, so the summary line above is still kept.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR) {
                    try (InputStream trace = info.getTraceInputStream()) {
                        if (trace != null) out.append(readable(trace, 400000, 9000)).append('\n');
                    } catch (Throwable ignored) {}
                }
            }
            return out.length() == 0 ? null : out.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads at most about max bytes (the check runs before each 16384-byte read, so it can
     * overshoot by one buffer) and keeps only runs of at least 5 printable ASCII characters, one
     * per line. For example, bytes "ab\0hello\n" yield only "hello". The result is cut to limit
     * characters.
     */
    static String readable(InputStream input, int max, int limit) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while (raw.size() < max) {
            int read = input.read(buffer);
            if (read <= 0) break;
            raw.write(buffer, 0, read);
        }
        byte[] bytes = raw.toByteArray();
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (byte value : bytes) {
            if (value >= 32 && value < 127) {
                line.append((char) value);
            } else {
                if (line.length() >= 5) out.append(line).append('\n');
                line.setLength(0);
                // Scanning stops once the output passes limit, and the final substring trims the
                // overshoot.
                if (out.length() > limit) break;
            }
        }
        // Flushes a run that reaches the end of the data without a separator byte.
        if (line.length() >= 5) out.append(line).append('\n');
        return out.length() > limit ? out.substring(0, limit) : out.toString();
    }

    /**
     * Appends a timestamped stack trace to javaFile, then hands the crash to the previous default
     * handler.
     */
    static final class Handler implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler prev;

        Handler(Context app, Thread.UncaughtExceptionHandler prev) {
            this.app = app;
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Opened in append mode, so several crashes build up until clear. Write failures are
            // ignored so that delegation below still happens.
            try (FileOutputStream out = new FileOutputStream(javaFile(app), true)) {
                StringWriter stack = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stack));
                String text = "*** Java crash "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + " in thread \"" + thread.getName() + "\"\n" + stack + "\n";
                out.write(text.getBytes("UTF-8"));
            } catch (Throwable ignored) {}
            // The previous handler normally ends the process. Without one, the process is killed
            // here with exit status 10.
            if (prev != null) {
                prev.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }
    }
}
