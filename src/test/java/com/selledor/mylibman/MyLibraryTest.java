/*
 * Runs My library as a user meets it on the first screen of ActivityMain, with native graphics so
 * that bitmaps really encode and decode. It covers browsing and swiping, the empty state, search
 * by title from the toolbar and by voice, delete and duplicate from the menu, and cover handling.
 * Books go into the database before the activity starts, and views are read from the page of the
 * fragment tagged frag_2. setUp resets ActivityMain.currentId and turns cover downloads off, and
 * only the cover test turns them back on.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.LibrarySupport.addBook;
import static com.selledor.mylibman.LibrarySupport.confirm;
import static com.selledor.mylibman.LibrarySupport.snackbars;
import static com.selledor.mylibman.LibrarySupport.start;
import static com.selledor.mylibman.LibrarySupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * My library (J3 browse, J4 find by title, J5 duplicate and delete, J6 cover) as the user reaches
 * it: the first screen of ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLibraryTest {

    @Before
    public void setUp() {
        // currentId is static, so it is reset to keep the book shown in one test from carrying
        // into the next.
        ActivityMain.currentId = 0;
        LibrarySupport.coverDownloads(false);
    }

    private static View page(ActivityMain main) {
        // The view of the fragment tagged frag_2 is the page that holds the book fields.
        return main.getFragmentManager().findFragmentByTag("frag_2").getView();
    }

    private static void swipe(View page, float x1, float x2) {
        View container = page.findViewById(R.id.myLibraryContainer);
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp and y 400, so only the x distance and its sign decide
        // the move; going from 300 to 50 moves to the next book.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 400, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, 400, 0));
        LibrarySupport.idle();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void browsesOneBookAtATimeUnderCustomLabelsWithMarksAndSwipes() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_translator", "Translated by").commit();
        // The first book sets the translator, loaned, borrower, favorite and year fields, so the
        // page shows their labels and marks.
        addBook("bookname", "Alpha", "writer", "Ann", "translator", "Tom", "loaned", "1",
                "borrowedby", "Bob", "favorite", "1", "yearpublished", "1999");
        addBook("bookname", "Beta", "writer", "Ben", "reading", "1", "progress", "10", "pages", "300");
        addBook("bookname", "Gamma", "writer", "Cid");
        View page = page(start(2));

        assertEquals("Alpha", text(page, R.id.bookname));
        // The label saved in the custom_translator preference replaces the default, and the page
        // adds a colon.
        assertEquals("Translated by:", text(page, R.id.lab_translator));
        assertEquals("1999", text(page, R.id.yearpublished));
        // With loaned set to 1, the not-available text shows and the borrower row appears; a book
        // without the field shows as available.
        assertEquals("Not available in the library", text(page, R.id.loaned));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cont_borrow_1).getVisibility());
        assertEquals("Bob", text(page, R.id.borrowedby));
        assertTrue(text(page, R.id.favorite).endsWith("In favorite list"));

        swipe(page, 300, 50);
        assertEquals("Beta", text(page, R.id.bookname));
        assertEquals("Available in the library", text(page, R.id.loaned));
        assertTrue(text(page, R.id.reading).endsWith("In reading list"));

        swipe(page, 300, 50);
        assertEquals("Gamma", text(page, R.id.bookname));
        // A third leftward swipe from the last book wraps around to the first.
        swipe(page, 300, 50);
        assertEquals("Alpha", text(page, R.id.bookname));
        // A short swipe passes the touch slop of this dense screen.
        swipe(page, 100, 200);
        // The rightward move from the first book wraps back to the last.
        assertEquals("Gamma", text(page, R.id.bookname));
    }

    @Test
    public void emptyLibraryShowsTheEmptyStateAndDeleteIsRefused() {
        ActivityMain main = start(2);
        View page = page(main);
        // With no books, the empty box shows and the page body is gone. Delete then reports an
        // invalid selection instead of asking.
        assertEquals(View.VISIBLE, page.findViewById(R.id.emptybox).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pageBody).getVisibility());

        shadowOf(main).clickMenuItem(R.id.deleteEntry);
        assertTrue(snackbars(main).contains("Invalid selection"));
    }

    @Test
    public void findsTheNextBookByTitleFromToolbarAndVoice() {
        addBook("bookname", "Emma");
        addBook("bookname", "Pride and Prejudice");
        addBook("bookname", "Persuasion");
        addBook("bookname", "Prejudice Revisited");
        // Built through a controller so that searches can arrive later as new ACTION_SEARCH
        // intents via newIntent.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        LibrarySupport.idle();

        // Each search moves from the current book to the next one whose title contains the query,
        // ignoring case, so the same query steps from book 2 to book 4.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "prejudice"));
        assertEquals("Pride and Prejudice", text(page(main), R.id.bookname));
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "prejudice"));
        assertEquals("Prejudice Revisited", text(page(main), R.id.bookname));
        // A query that matches no title leaves the page as it is and shows a snackbar naming the
        // query.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Dune"));
        assertTrue(snackbars(main).contains("No book matches with Dune"));

        // Voice: a recognizer is installed; its answer comes back under request 6001.
        TestSupport.speak(main, 6001, "persuasion", "per swaysion");
        LibrarySupport.idle();
        // The page moves to Persuasion and the snackbar repeats the first phrase, so the first
        // candidate is the one searched for.
        assertEquals("Persuasion", text(page(main), R.id.bookname));
        assertTrue(snackbars(main).contains("You said: persuasion"));
    }

    @Test
    public void deleteAsksThenMovesOnAndDuplicateOffersAJump() {
        int alpha = addBook("bookname", "Alpha", "writer", "Ann");
        int beta = addBook("bookname", "Beta", "writer", "Ben", "isbn", "123");
        ActivityMain main = start(2);
        View page = page(main);
        assertEquals("Alpha", text(page, R.id.bookname));

        // Delete asks first. After the confirm, the book is gone, so the lookup gives id 0, and
        // the page shows the next book.
        shadowOf(main).clickMenuItem(R.id.deleteEntry);
        assertEquals("Confirm deletion", confirm());
        assertEquals(0, LibrarySupport.book(alpha).getId());
        assertTrue(snackbars(main).contains("Book " + alpha + " is deleted"));
        assertEquals("Beta", text(page, R.id.bookname));

        shadowOf(main).clickMenuItem(R.id.duplicateEntry);
        assertEquals("Duplicate record", confirm());
        // Deleted ids are not reused, so the copy takes the next id after Beta.
        int copy = beta + 1;
        assertTrue(snackbars(main).contains("New record added with id " + copy));
        assertEquals("Beta", LibrarySupport.book(copy).getBookName());
        LibrarySupport.idle();
        // The drawer counter reads 2, for Beta and its copy, since Alpha was deleted.
        assertEquals("2", text(main.findViewById(R.id.drawer_list), R.id.counter));
        // Clicking the snackbar's Jump action moves the page to the copy.
        snackbars(main, "Jump");
        assertEquals(String.valueOf(copy), text(page, R.id.bookid));
        assertEquals("Beta", text(page, R.id.bookname));
    }

    @Test
    public void coverIsDownloadedThenPickedRotatedAndDeleted() throws Exception {
        StandInServices.start();
        // Cover downloads are turned on for this test only. The cover file does not appear at
        // once, so the test waits for it.
        LibrarySupport.coverDownloads(true);
        int id = addBook("bookname", "Pride and Prejudice", "isbn", "9780141439518");
        ActivityMain main = start(2);
        MyLibraryFragment fragment = (MyLibraryFragment) main.getFragmentManager().findFragmentByTag("frag_2");
        File cover = new CoverCache(main).getCoverFile(id + "_Pride and Prejudice");
        TestSupport.waitFor(cover::exists);

        // A 60x90 PNG is served under a content URI, so the gallery pick reads known bytes.
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(picked); } catch (Exception e) { throw new AssertionError(e); }
        });
        // The gallery pick asks for a result under request 20010. Answering with the URI saves the
        // image as the cover at its own size.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.picfromgallery));
        answer(main, 20010, new Intent().setData(uri));
        assertEquals("60x90", size(cover));
        // Rotate turns the saved cover by 90 degrees, swapping width and height.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.rotateCover));
        assertEquals("90x60", size(cover));
        // A camera shot, the small bitmap the camera returns, is turned 90 degrees before it is saved.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.picfromcamera));
        // The camera answer comes back under request 20020, with its bitmap in the data extra.
        answer(main, 20020, new Intent().putExtra("data", Bitmap.createBitmap(40, 70, Bitmap.Config.ARGB_8888)));
        assertEquals("70x40", size(cover));

        // The clear-cache item deletes this book's cover file and reports it in a snackbar.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.clearcachemenu));
        assertFalse(cover.exists());
        assertTrue(snackbars(main).contains("File cover deleted"));
    }

    private static String size(File file) throws Exception {
        // Decodes the saved file and reports its size as width x height.
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The activity started for a result under this request code answers with data. */
    private static void answer(ActivityMain main, int requestCode, Intent data) {
        // Takes the next activity started for a result, checks its request code and sends back
        // RESULT_OK with the data, as the system would.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, data);
        LibrarySupport.idle();
    }
}
