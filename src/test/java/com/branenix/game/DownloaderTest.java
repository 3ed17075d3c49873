/*
 * Runs Downloader.main as a command line with the server's /cdn/ URL and a target folder,
 * capturing what it prints. The first run must print progress from 0% to 100% and copy the files.
 * The second run on the same folder must print only the check and the result lines.
 */
package com.branenix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class DownloaderTest extends AppCase {
    static String run(File dir) { return printed(() -> Downloader.main(new String[]{SERVER.url() + "/cdn/", dir.getPath()})); }

    @Test public void commandLineBringsFolderUpToDateOnce() throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        String first = run(dir);
        assertTrue(first, first.startsWith("Checking for updates...\nDownloading game files ("));
        assertTrue(first, first.contains("\n0%\n") && first.endsWith("100%\nUp to date. Ready to play!\nOK\n"));
        assertArrayEquals(Files.readAllBytes(cdn("Data/Item.txt").toPath()), Files.readAllBytes(new File(dir, "Data/Item.txt").toPath()));
        // The target folder must not receive a Game.exe.
        assertFalse(new File(dir, "Game.exe").exists());
        String second = run(dir);
        assertTrue(second, second.equals("Checking for updates...\nUp to date. Ready to play!\nOK\n"));
    }
}
