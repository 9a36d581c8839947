/*
 * Launches ActivitySplashScreen with Robolectric against the app's book database and checks what
 * it does for an empty and a non-empty library. For an empty library it shows a question whose
 * answer decides whether the sample books are loaded, then starts ActivityMain. With books present
 * it asks nothing and starts ActivityMain after about three seconds. Cover downloads are turned
 * off before each test, and answer polls the main looper until the splash has started its next
 * activity.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * J1: the launcher counts the books, offers the sample books to an empty library, then opens
 * ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void noCoverDownloads() {
        // Turned off so the sample books load without starting cover downloads.
        LibrarySupport.coverDownloads(false);
    }

    /**
     * Opens the database only for the count and closes it, so each call reads the table afresh.
     */
    private static int countBooks() {
        BookDatabase db = LibrarySupport.db();
        int n = db.countBooks();
        db.close();
        return n;
    }

    /** Answers the sample-data question and returns the activity the splash opens next. */
    private static Intent answer(ActivitySplashScreen splash, int button) {
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(button).performClick();
        // A one-element array lets the lambda store the started intent. waitFor repeats the
        // lambda, advancing the looper 100 ms each time, until the splash has started an activity
        // or the wait times out.
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void emptyLibraryAnsweredYesGetsTheSampleBooksThenMain() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Intent next = answer(splash, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // Answering yes fills the library with 24 sample books, the first stored under id 1.
        assertEquals(24, countBooks());
        assertTrue(splash.isFinishing());
        Book first = LibrarySupport.book(1);
        assertEquals("To Kill a Mockingbird", first.getBookName());
        assertEquals("Harper Lee", first.getWriter());
    }

    @Test
    public void emptyLibraryAnsweredNoStaysEmptyThenMain() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Intent next = answer(splash, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals(0, countBooks());
    }

    @Test
    public void libraryWithBooksIsNotAskedAndOpensMainAfterThreeSeconds() {
        LibrarySupport.addBook("bookname", "Dune", "writer", "Frank Herbert");
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // After 2900 ms nothing has been started and after 3100 ms ActivityMain has, so the delay
        // lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, countBooks());
    }
}
