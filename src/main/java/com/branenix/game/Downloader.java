/*
 * Brings a local directory in line with a remote manifest of path|size|crc32 lines. check fetches
 * manifest.txt and compares each entry with the .installed index, the .progress list and the files
 * on disk, building a Plan. apply downloads the plan's files in parallel passes with retries and
 * saves finished entries to .progress after each pass. Only when every file succeeds does it write
 * .installed from all accepted entries and delete .progress. Listener callbacks arrive from worker
 * threads during apply. run chains check then apply and returns null on success or an error
 * message.
 */
package com.branenix.game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/**
 * Full-file updater.
 *
 * <p>The manifest lists every runtime file as {@code path|size|crc32-hex}.
 * Files are stored under exactly the same path below {@code files/}, so simply
 * adding a new path makes the next launcher update download it.
 */
public class Downloader {
    /**
     * Each line is a whole manifest line, and readList keys it by its path.
     */
    static final String INDEX = ".installed";
    /**
     * Lines for files finished in an update that did not complete. check merges them over the
     * index so a retry skips them, and writeIndex deletes the file.
     */
    static final String PROGRESS = ".progress";

    public interface Listener {
        void status(String text);
        void progress(long done, long total);
    }

    public static class Plan {
        public long total;
        public boolean firstInstall;
        final List<String[]> todo = new ArrayList<>();
        final List<String> wanted = new ArrayList<>();
        public int count() { return todo.size(); }
    }

    final String base;
    final File root;
    final Listener listener;

    public Downloader(String url, File root, Listener listener) {
        // The trailing slash lets "manifest.txt" and "files/..." be appended directly.
        this.base = url.endsWith("/") ? url : (url + "/");
        this.root = root;
        this.listener = listener;
    }

    /**
     * Case-insensitive. Windows executables, scripts and any path starting with "launcher" or
     * "mulauncher" (e.g. "Launcher.exe", "launcher/a.txt") are never planned or indexed.
     */
    static boolean skip(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".exe")
                || lower.endsWith(".dll")
                || lower.endsWith(".bat")
                || lower.endsWith(".sh")
                || lower.startsWith("launcher")
                || lower.startsWith("mulauncher");
    }

    static String fetchText(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Any status other than 200 disconnects and throws, so callers only receive a readable
     * connection. The no-cache header asks intermediate caches for a fresh copy.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Cache-Control", "no-cache");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    /**
     * Encodes each segment separately so the slashes survive, and swaps URLEncoder's '+' for "%20"
     * as a path needs. For example, "Data/My File.bin" becomes "Data/My%20File.bin".
     */
    static String encode(String relative) {
        StringBuilder out = new StringBuilder();
        for (String part : relative.split("/")) {
            if (out.length() > 0) out.append('/');
            try {
                out.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException ex) {
                out.append(part);
            }
        }
        return out.toString();
    }

    Map<String, String> readIndex() {
        return readList(INDEX);
    }

    /**
     * A missing file gives an empty map, and a read error keeps what was read so far. Lines with
     * no '|' or a leading '|' are dropped, and for a duplicate path the last line wins.
     */
    Map<String, String> readList(String name) {
        Map<String, String> out = new HashMap<>();
        File file = new File(root, name);
        if (!file.exists()) return out;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int bar = line.indexOf('|');
                if (bar > 0) out.put(line.substring(0, bar), line);
            }
        } catch (IOException ignored) {}
        return out;
    }

    void writeIndex(Collection<String> lines) throws IOException {
        writeList(INDEX, lines);
        // Progress entries are covered by the index once it is written.
        new File(root, PROGRESS).delete();
    }

    /**
     * The list is fully written to name.tmp before the target is touched, so a failed write leaves
     * the old list in place. A failed rename throws.
     */
    void writeList(String name, Collection<String> lines) throws IOException {
        File temp = new File(root, name + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            for (String line : lines) writer.write(line + '\n');
        }
        File target = new File(root, name);
        if (target.exists()) target.delete();
        if (!temp.renameTo(target)) throw new IOException("cannot write " + name);
    }

    /**
     * Returns -1 on any read error, including a missing file. That can never equal a CRC32 value
     * (0 to 2^32-1), so such a file always counts as changed.
     */
    static long fileCrc(File file) {
        CRC32 crc = new CRC32();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0) crc.update(buffer, 0, count);
        } catch (IOException ignored) {
            return -1;
        }
        return crc.getValue();
    }

    /**
     * The canonical path must start with root plus a separator, which rejects "../" escapes and
     * the root itself. For example, with root /d/files the entry "../x" resolves to /d/x and is
     * refused.
     */
    private boolean inside(File file) {
        try {
            String base = root.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    public Plan check() throws IOException {
        root.mkdirs();
        listener.status("Checking for updates...");
        // The timestamp query makes each request URL unique so no cached manifest is served.
        String manifest = fetchText(base + "manifest.txt?t=" + System.currentTimeMillis());
        Map<String, String> installed = readIndex();
        Plan plan = new Plan();
        // Decided from the index alone, before progress entries are merged in.
        plan.firstInstall = installed.isEmpty();
        Map<String, String> priorProgress = readList(PROGRESS);
        installed.putAll(priorProgress);

        for (String rawLine : manifest.split("\n")) {
            String line = rawLine.trim();
            String[] parts = line.split("\\|");
            // trim strips a trailing '\r'. Blank or malformed lines without exactly three fields
            // are ignored.
            if (parts.length != 3 || skip(parts[0])) continue;
            File local = new File(root, parts[0]);
            // Escaping entries are left out of wanted as well, so they never reach the index.
            if (!inside(local)) continue;
            plan.wanted.add(line);
            long size = Long.parseLong(parts[1]);
            // An existing Config.ini is never overwritten.
            boolean lockedConfig = local.getName().equalsIgnoreCase("Config.ini") && local.exists();
            // A file is current without hashing if it is an existing Config.ini, or if its
            // recorded line matches exactly and its size fits. Otherwise a size match plus a CRC
            // match also avoids a download, so a correct file with no index entry is kept.
            boolean current = lockedConfig
                    || (line.equals(installed.get(parts[0])) && local.length() == size);
            if (!current && (local.length() != size || fileCrc(local) != Long.parseLong(parts[2], 16))) {
                plan.todo.add(parts);
                plan.total += size;
            }
        }
        return plan;
    }

    /**
     * Any failure returns a message and leaves .installed untouched, while .progress keeps the
     * files that did finish.
     */
    public String apply(final Plan plan) {
        try {
            // Shared by every pass and worker thread, so it must be a concurrent set.
            final Set<String> completed = ConcurrentHashMap.newKeySet();
            if (!plan.todo.isEmpty()) {
                final long total = plan.total;
                final AtomicLong done = new AtomicLong();
                listener.status("Downloading game files (" + mb(plan.total) + ")...");
                listener.progress(0, plan.total);
                List<String[]> remaining = new ArrayList<>(plan.todo);
                String lastError = null;
                // Up to 6 passes: the first uses 10 threads and retries use 4. Before passes 1 to
                // 5 it waits 3, 6, 9, 12 and 15 seconds.
                for (int pass = 0; pass < 6 && !remaining.isEmpty(); pass++) {
                    if (pass > 0) {
                        listener.status("Retrying " + remaining.size() + " file(s)...");
                        try { Thread.sleep(pass * 3000L); } catch (InterruptedException ex) { return "Download stopped"; }
                    }
                    final List<String[]> failed = Collections.synchronizedList(new ArrayList<>());
                    // Holds the message of a failure from this pass, which is reported if files
                    // still remain after the last pass.
                    final String[] holder = new String[1];
                    ExecutorService pool = Executors.newFixedThreadPool(pass == 0 ? 10 : 4);
                    for (final String[] file : remaining) {
                        pool.submit(() -> {
                            try {
                                download(file, done, total);
                                completed.add(file[0] + "|" + file[1] + "|" + file[2]);
                            } catch (Throwable error) {
                                failed.add(file);
                                holder[0] = error.getMessage();
                            }
                        });
                    }
                    pool.shutdown();
                    try { pool.awaitTermination(6, TimeUnit.HOURS); }
                    catch (InterruptedException ex) { pool.shutdownNow(); return "Download stopped"; }
                    remaining = new ArrayList<>(failed);
                    lastError = holder[0];
                    // Saving after every pass lets a later launch resume even if the app dies
                    // mid-update.
                    saveProgress(plan, completed);
                }
                if (!remaining.isEmpty()) {
                    return "Download failed (" + remaining.size() + " file(s)): " + lastError
                            + "\nCheck your internet and tap Retry: finished files are kept.";
                }
            }
            // All wanted lines go into the index, not just the downloaded ones, so files that were
            // already current stay recorded.
            writeIndex(plan.wanted);
            listener.status("Up to date. Ready to play!");
            return null;
        } catch (Exception ex) {
            return "Update failed: " + ex.getMessage();
        }
    }

    /**
     * Merges this run's completed lines into the existing .progress, keyed by path. Errors are
     * ignored because the list is only a resume aid.
     */
    void saveProgress(Plan plan, Set<String> completed) {
        try {
            Map<String, String> progress = readList(PROGRESS);
            for (String line : completed) progress.put(line.substring(0, line.indexOf('|')), line);
            writeList(PROGRESS, progress.values());
        } catch (Exception ignored) {}
    }

    /**
     * Two decimals below 1 MiB and one decimal above. For example, 524288 gives "0.50 MB" and
     * 3145728 gives "3.0 MB".
     */
    public static String mb(long bytes) {
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.2f MB", bytes / 1048576.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    public String run() {
        try {
            return apply(check());
        } catch (Exception ex) {
            return "Update failed: " + ex.getMessage();
        }
    }

    /**
     * Unlike the constructor, url is used as given, so it must already end in '/'. Returns the
     * first trimmed line, or "" on any failure.
     */
    public static String fetchVersion(String url) {
        try {
            return fetchText(url + "version.txt?t=" + System.currentTimeMillis()).trim().split("\n")[0].trim();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Streams into path.part while computing the CRC, checks size and CRC, then replaces the
     * target. Up to 5 attempts, after which the last error is rethrown.
     */
    void download(String[] file, AtomicLong done, long total) throws IOException {
        String path = file[0];
        long size = Long.parseLong(file[1]);
        long crc = Long.parseLong(file[2], 16);
        File out = new File(root, path);
        if (!inside(out)) throw new IOException("bad path " + path);
        File temp = new File(root, path + ".part");
        out.getParentFile().mkdirs();
        IOException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            long attemptBytes = 0;
            try {
                HttpURLConnection conn = open(base + "files/" + encode(path));
                CRC32 check = new CRC32();
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     OutputStream stream = new BufferedOutputStream(new FileOutputStream(temp))) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        stream.write(buffer, 0, count);
                        check.update(buffer, 0, count);
                        attemptBytes += count;
                        // done is shared by all workers, so progress reports the combined byte
                        // count.
                        listener.progress(done.addAndGet(count), total);
                    }
                } catch (IOException ex) {
                    conn.disconnect();
                    throw ex;
                }
                // A truncated or corrupted transfer fails here and is retried.
                if (temp.length() != size || check.getValue() != crc) throw new IOException("bad file " + path);
                if (out.exists() && !out.delete()) throw new IOException("cannot replace " + path);
                if (!temp.renameTo(out)) throw new IOException("cannot save " + path);
                return;
            } catch (IOException ex) {
                // This attempt's bytes are taken back out of the shared counter, so retries do not
                // push progress past total.
                done.addAndGet(-attemptBytes);
                temp.delete();
                last = ex;
            }
            // Waits 1.5, 3, 4.5, 6 and 7.5 seconds after the successive failures, including the
            // last one before the rethrow.
            try { Thread.sleep(1500L * (attempt + 1)); }
            catch (InterruptedException ex) { throw new IOException("stopped"); }
        }
        throw last;
    }

    /**
     * Command-line entry: args[0] is the base URL and args[1] the target directory. It prints
     * status lines and the outcome.
     */
    public static void main(String[] args) {
        Downloader downloader = new Downloader(args[0], new File(args[1]), new Listener() {
            long last = -1;
            @Override public void status(String text) { System.out.println(text); }
            @Override public void progress(long done, long total) {
                long percent = total > 0 ? done * 100 / total : 0;
                // Prints each multiple of 10 once. A multiple passed over between two callbacks is
                // never printed.
                if (percent != last && percent % 10 == 0) {
                    last = percent;
                    System.out.println(percent + "%");
                }
            }
        });
        String error = downloader.run();
        System.out.println(error == null ? "OK" : error);
    }
}
