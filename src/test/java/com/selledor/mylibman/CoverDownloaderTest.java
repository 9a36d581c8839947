/*
 * Checks that CoverDownloader writes a cover into CoverCache under the given key for each value of
 * the prefAsyncCoverSource preference, and that the main screen keeps a cached cover as it is but
 * fetches one when the cache file is gone. Downloads run on their own thread and the tests wait
 * for the file, since CoverCache.getCoverFile gives the path a download writes to and the screen
 * reads from.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * J24's CoverDownloader (on a background thread, from each source of prefAsyncCoverSource) and the
 * cache-then-download order of a cover on show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class CoverDownloaderTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServices.start();
        ActivityMain.currentId = 0;
    }

    private void source(String source) {
        // commit, not apply, writes the preference before returning, so the next download already
        // reads the new source.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefAsyncCoverSource", source).commit();
    }

    /** Runs downloadCover on a background thread, as its callers do, and waits for it. */
    private File download(String isbn, String key) throws Exception {
        Thread worker = new Thread(() -> new CoverDownloader(app).downloadCover(isbn, key));
        worker.start();
        // join waits at most 20 seconds; a hung download then shows as a missing file instead of a
        // blocked test.
        worker.join(20000);
        return new CoverCache(app).getCoverFile(key);
    }

    @Test
    public void eachSourceWritesTheCoverToTheCacheBeforeReturning() throws Exception {
        String[] sources = {"1", "0", "2"};
        for (int i = 0; i < sources.length; i++) {
            source(sources[i]);
            // Each source gets its own key, 1_1984, 2_1984 and 3_1984, so a file left by an
            // earlier source cannot pass the check.
            File cover = download("9780451524935", (i + 1) + "_1984");
            assertTrue("source " + sources[i], cover.exists());
            // Only the first four bytes, the PNG signature, are compared, so any PNG image passes.
            byte[] head = Arrays.copyOf(Files.readAllBytes(cover.toPath()), 4);
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        }
        // No isbn, or an isbn without a cover at the source: nothing is written.
        source("1");
        assertFalse(download("", "4_No isbn").exists());
        // A null isbn is handled like an empty one: no file is written.
        assertFalse(download(null, "5_Null isbn").exists());
        assertFalse(download("9780307588371", "6_Gone Girl").exists());
        source("0");
        assertFalse(download("9780307588371", "7_Gone Girl").exists());
    }

    @Test
    public void aCachedCoverIsShownAndADownloadOnlyFillsAnEmptyCache() throws Exception {
        LibrarySupport.coverDownloads(true);
        source("2");
        int id = LibrarySupport.addBook("bookname", "1984", "isbn", "9780451524935");
        File cover = new CoverCache(app).getCoverFile(id + "_1984");
        // A 7 by 7 bitmap, so it cannot be mistaken for the 128-pixel-wide cover the source
        // returns below.
        Bitmap cached = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            cached.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long written = cover.lastModified();
        byte[] before = Files.readAllBytes(cover.toPath());

        ActivityMain main = LibrarySupport.start(2);
        // The sleep gives a background download time to run; unchanged bytes and modification time
        // show none replaced the cached file.
        Thread.sleep(500);
        LibrarySupport.idle();
        assertArrayEquals(before, Files.readAllBytes(cover.toPath()));
        assertEquals(written, cover.lastModified());

        // Without the cached file the cover is fetched from the source and cached.
        assertTrue(cover.delete());
        // Selecting the book page again loads the cover with the cache empty; the second wait
        // checks the file can be decoded, not just that it exists.
        main.selectFragment(2, null);
        OnlineSearchTest.await(cover::exists);
        OnlineSearchTest.await(() -> BitmapFactory.decodeFile(cover.getPath()) != null);
        assertEquals(128, BitmapFactory.decodeFile(cover.getPath()).getWidth());
    }
}
