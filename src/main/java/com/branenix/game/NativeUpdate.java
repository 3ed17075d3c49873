package com.branenix.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.CRC32;

/** Game-code hot-swap. On launch: fetch native.txt (version + size + crc + APK API level); if a newer libmain.so built
 *  against this APK's API level exists and differs from the current one, download + CRC-verify it, then MuActivity
 *  System.load()s it instead of the bundled libmain.so (which stays as the fallback). */
final class NativeUpdate {
    static final String URL = System.getProperty("branenix.native", "https://game-updates.example/apk/native/");
    static final int API = 1; // version of the Java bridge / JNI ABI an update must match

    static File dir(Context c) { return new File(c.getFilesDir(), "native"); }
    static File lib(Context c) { return new File(dir(c), "libmain.so"); }
    static long appVersion(Context c) {
        try { PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
              return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode; } catch (Throwable t) { return 0; }
    }

    /** Launcher stage: check for a newer native core and download it. */
    static void check(Context c, LauncherActivity.Status status) {
        SharedPreferences sp = c.getSharedPreferences("branenix", Context.MODE_PRIVATE);
        try {
            String txt = Downloader.fetchText(URL + "native.txt?t=" + System.currentTimeMillis()).trim();
            String[] p = txt.split("\\s+");
            if (p.length < 4) return;
            long ver = Long.parseLong(p[0]), size = Long.parseLong(p[1]);
            long crc = Long.parseLong(p[2], 16);
            int api = Integer.parseInt(p[3]);
            File f = lib(c);
            if (ver <= appVersion(c) || api != API) { f.delete(); sp.edit().remove("nativeVer").apply(); return; } // not applicable → drop any stored update
            if (ver == sp.getLong("nativeBad", -1)) return;                              // this exact ver was blacklisted after crashing; a newer ver retries
            if (f.isFile() && ver == sp.getLong("nativeVer", -1) && f.length() == size) return; // already have it
            if (status != null) status.set("Updating game...");
            dir(c).mkdirs();
            File tmp = new File(dir(c), "libmain.tmp");
            HttpURLConnection con = Downloader.open(URL + "libmain.so?v=" + ver);
            CRC32 crc32 = new CRC32(); long total = 0;
            try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) > 0) { out.write(b, 0, r); crc32.update(b, 0, r); total += r; }
            } finally { con.disconnect(); }
            if (total != size || crc32.getValue() != crc) { tmp.delete(); return; }
            f.delete();
            if (!tmp.renameTo(f)) { tmp.delete(); return; }
            f.setReadOnly();
            sp.edit().putLong("nativeVer", ver).putInt("nativeStarts", 0).apply();
        } catch (Throwable ignore) { }
    }

    /** MuActivity stage: path of the verified updated core, or null (game keeps the bundled one). */
    static String pick(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences("branenix", Context.MODE_PRIVATE);
            File f = lib(c); long ver = sp.getLong("nativeVer", -1);
            if (f.isFile() && ver > appVersion(c)) {
                int n = sp.getInt("nativeStarts", 0);
                if (n >= 3) {
                    // This ver was started 3 times without staying up long enough → blacklist it and
                    // fall back to the bundled core.
                    sp.edit().putLong("nativeBad", ver).remove("nativeVer").putInt("nativeStarts", 0).apply();
                    f.delete();
                    return null;
                }
                sp.edit().putInt("nativeStarts", n + 1).commit(); // count the attempt synchronously so a crash right
                return f.getAbsolutePath();                       //  after loading cannot lose it
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /** Called once the game has run for 45s (see MuActivity): reset the consecutive-start counter. */
    static void started(Context c) {
        try { c.getSharedPreferences("branenix", Context.MODE_PRIVATE).edit().putInt("nativeStarts", 0).apply(); } catch (Throwable ignore) { }
    }

    private NativeUpdate() { }
}
