/*
 * Checks that CrashLog.install chains its handler in front of the existing default handler. An
 * uncaught exception on a worker thread is appended after the text already in crash.txt, and the
 * same throwable then reaches the handler that was installed before.
 */
package com.branenix.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class CrashLogTest extends AppCase {
    @Test public void uncaughtExceptionIsAppendedAndHandedOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Throwable[] handed = new Throwable[1];
        // Installed before CrashLog.install, so CrashLog has this handler to pass the exception on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        CrashLog.install(app);
        // Text written in advance proves the crash is appended rather than overwriting; the path
        // checked below is filesDir/crash.txt.
        Files.write(CrashLog.javaFile(app).toPath(), "earlier\n".getBytes());
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        // join makes sure both handlers have run before the file and handed[0] are read.
        worker.join();
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.txt").toPath()));
        assertTrue(text, text.startsWith("earlier\n*** Java crash "));
        assertTrue(text, text.contains(" in thread \"worker\"\njava.lang.IllegalStateException: boom\n\tat "));
        assertSame(IllegalStateException.class, handed[0].getClass());
    }
}
