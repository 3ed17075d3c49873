/*
 * Tests NativeUpdate with a release.txt served under apk/native. check downloads a newer game core
 * into a read-only file and records its version in "nativeVer". pick hands the library path to
 * MuActivity. After three counted starts, pick deletes the file and that version is not fetched
 * again. The loop at the end also shows the two releases that check removes instead of keeping.
 */
package com.branenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public class NativeUpdateTest extends AppCase {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences sp = app.getSharedPreferences("branenix", Context.MODE_PRIVATE);

    /**
     * Overwrites the served release.txt with a "version api" pair, for example "3 1".
     */
    static void release(String versionApi) throws Exception {
        Files.write(new File(DATA, "apk/native/release.txt").toPath(), versionApi.getBytes());
    }

    @Test public void newerCoreIsStoredLoadedAndBlacklistedAfterThreeFailedStarts() throws Exception {
        File lib = NativeUpdate.lib(app);
        // The sample release is version 2; its libmain.so is copied in full and stored without
        // owner write permission.
        NativeUpdate.check(app, null);
        assertFalse(Files.getPosixFilePermissions(lib.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals(new File(DATA, "apk/native/libmain.so").length(), lib.length());
        assertEquals(2, sp.getLong("nativeVer", -1));

        // The started game receives the stored library as updatedLib, and the core reports that it
        // loaded it.
        String core = printed(() -> assertEquals(lib.getAbsolutePath(), GameTest.start("Player1", "AbCdE12345").updatedLib));
        assertTrue(core, core.contains("core: loaded " + lib.getAbsolutePath()));

        // With nativeStarts at 3, pick refuses the library, returns null and deletes it.
        sp.edit().putInt("nativeStarts", 3).commit();
        assertNull(NativeUpdate.pick(app));
        assertFalse(lib.exists());
        NativeUpdate.check(app, null);
        assertFalse(lib.exists());                   // version 2 stays blacklisted
        release("3 1");
        // Publishing version 3 is accepted again and can be picked.
        NativeUpdate.check(app, null);
        assertEquals(lib.getAbsolutePath(), NativeUpdate.pick(app));

        // Each round first installs "3 1", then publishes the pair under test. After check no
        // library remains, and pick returns null.
        for (String refused : new String[]{"4 2", "1 1"}) {
            release("3 1");
            NativeUpdate.check(app, null);
            release(refused);
            NativeUpdate.check(app, null);
            assertFalse(refused, lib.exists());
            assertNull(NativeUpdate.pick(app));
        }
    }
}
