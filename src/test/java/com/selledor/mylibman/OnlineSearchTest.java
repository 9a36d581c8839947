/*
 * Robolectric tests of the online search screen, held under fragment tag "frag_8", and of
 * ActivityOnlineBookDetails. A search starts from the dialog, from voice, from a barcode, or from
 * a Bundle passed to selectFragment. Results arrive asynchronously on two SearchResultsFragment
 * pages keyed by searchSource "0" and "1", so the tests poll with await until the lists fill.
 * openResult taps a result, checks the extras of the intent it starts, builds the details activity
 * from that intent and waits for the fetched title. The menu actions of the details screen are
 * then checked against the database.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.Arrays;

/**
 * J15 (the online search screen: dialog, voice, barcode, one results page per source) and J16
 * (an online book's details: add, overwrite, wish list, link).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class OnlineSearchTest {

    @Before
    public void setUp() {
        // Starts StandInServices and turns off cover downloads before any activity is built.
        StandInServices.start();
        LibrarySupport.coverDownloads(false);
        // currentId is static and lives across tests, so it is reset here. Without the reset, a
        // book from an earlier test would count as current, as in the overwrite checks.
        ActivityMain.currentId = 0;
    }

    /** Like TestSupport.waitFor, with room for a busy machine. */
    static void await(java.util.function.BooleanSupplier condition) {
        // Polls for up to 60 seconds. Each round runs the main looper and sleeps 20 ms so
        // background fetches can post their results; the assertion fails with "timed out" once the
        // deadline passes.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LibrarySupport.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt while sleeping is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The results page of the source ("0" Google Books, "1" Open Library) now on show. */
    static SearchResultsFragment page(ActivityMain main, String source) {
        Fragment screen = main.getFragmentManager().findFragmentByTag("frag_8");
        // The screen may not exist yet, so null is returned and callers keep polling.
        if (screen == null) {
            return null;
        }
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            // Pages are found by their searchSource argument, not by their place among the child
            // fragments.
            if (f instanceof SearchResultsFragment && source.equals(f.getArguments().getString("searchSource"))) {
                return (SearchResultsFragment) f;
            }
        }
        return null;
    }

    static ListView list(ActivityMain main, String source) {
        SearchResultsFragment page = page(main, source);
        // Null until the page exists and has created its view. This is why every await condition
        // checks for null before getCount().
        return page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.searchResultsList);
    }

    static String status(ActivityMain main, String source) {
        return LibrarySupport.text(page(main, source).getView(), R.id.searchStatus);
    }

    /** Waits until both pages list results, and returns the first title of each. */
    static String[] firstTitles(final ActivityMain main) {
        await(() -> list(main, "0") != null && list(main, "0").getCount() > 0
                && list(main, "1") != null && list(main, "1").getCount() > 0);
        // Items in the results adapter are BookInfo objects.
        return new String[]{((BookInfo) list(main, "0").getItemAtPosition(0)).getTitle(),
                ((BookInfo) list(main, "1").getItemAtPosition(0)).getTitle()};
    }

    @Test
    public void searchByDialogVoiceAndBarcodeFillsBothPages() {
        // Starts at drawer position 8, the search screen, whose title must appear in the action
        // bar.
        ActivityMain main = LibrarySupport.start(8);
        assertEquals(main.getString(R.string.fragment_online_Search_title), main.getSupportActionBar().getTitle().toString());
        ShadowActivity shadow = shadowOf(main);

        // The search dialog.
        shadow.clickMenuItem(R.id.searchOnline);
        AlertDialog dialog = LibrarySupport.dialog();
        ((EditText) dialog.findViewById(R.id.searchTitle)).setText("Mockingbird");
        ((EditText) dialog.findViewById(R.id.searchAuthor)).setText("Lee");
        // One confirmed search fills both pages, and each source's first result carries the same
        // title.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("To Kill a Mockingbird", "To Kill a Mockingbird"), Arrays.asList(firstTitles(main)));
        ListView google = list(main, "0");
        // Rows are numbered from "#1" for position 0.
        TextView row = (TextView) google.getAdapter().getView(0, null, google).findViewById(R.id.serialNo);
        assertEquals("#1", row.getText().toString());

        // Voice, answered by a recognizer (request 4001).
        TestSupport.speak(main, 4001, "Pride and Prejudice");
        // The recognised words are echoed in a snackbar before the search runs.
        assertTrue(LibrarySupport.snackbars(main).contains(main.getString(R.string.you_said, "Pride and Prejudice")));
        // Waits for the new query's title on page "0". The earlier results are still listed, so
        // firstTitles alone would return the old titles at once.
        await(() -> list(main, "0") != null && list(main, "0").getCount() > 0
                && ((BookInfo) list(main, "0").getItemAtPosition(0)).getTitle().equals("Pride and Prejudice"));
        assertEquals(Arrays.asList("Pride and Prejudice", "Pride and Prejudice"), Arrays.asList(firstTitles(main)));

        // A barcode, through ActivityMain to the screen on show.
        shadow.clickMenuItem(R.id.getBarCode);
        // The barcode item starts an activity for result. The reply sends the scanned code in the
        // SCAN_RESULT extra, and ActivityMain passes it to the screen on show.
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780451524935"));
        // Waits until page "1" lists the scanned ISBN, for the same reason as the voice step.
        await(() -> list(main, "1") != null && list(main, "1").getCount() > 0
                && ((BookInfo) list(main, "1").getItemAtPosition(0)).getIsbn().equals("9780451524935"));
        assertEquals(Arrays.asList("1984", "1984"), Arrays.asList(firstTitles(main)));
        // Page "0" holds exactly one hit for the ISBN.
        assertEquals(1, list(main, "0").getCount());
    }

    @Test
    public void openedWithACurrentBookTheDialogAsksWithItsTitle() {
        int id = LibrarySupport.addBook("bookname", "Emma");
        ActivityMain main = LibrarySupport.start(2);
        // The current id is set after start but before the search screen is selected, so the
        // dialog takes its title from that book.
        ActivityMain.currentId = id;
        main.selectFragment(8, null);
        AlertDialog dialog = LibrarySupport.dialog();
        assertEquals("Emma", ((EditText) dialog.findViewById(R.id.searchTitle)).getText().toString());
        // All fields empty: refused, nothing searched.
        ((EditText) dialog.findViewById(R.id.searchTitle)).setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LibrarySupport.snackbars(main).contains(main.getString(R.string.you_must_give_a_name_to_this_book)));
        // The status text of page "0" stays empty because no search ran.
        assertEquals("", status(main, "0"));
    }

    /** Searches the catalogue and taps the first result of the page; returns the details screen. */
    static ActivityOnlineBookDetails openResult(String source, String title) {
        Bundle params = new Bundle();
        params.putString("searchTitle", title);
        // With "start" true, the search runs at once from the given title, with no dialog shown.
        params.putBoolean("start", true);
        ActivityMain main = LibrarySupport.start(2);
        main.selectFragment(8, params);
        firstTitles(main);
        ListView results = list(main, source);
        // Clicks position 0 with its on-screen child view.
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent tap = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOnlineBookDetails.class.getName(), tap.getComponent().getClassName());
        assertEquals(source, tap.getStringExtra("onlineBookSource"));
        // The current id travels as a string extra, along with the source and the result's API
        // link.
        assertEquals(String.valueOf(ActivityMain.currentId), tap.getStringExtra("currId"));
        assertEquals(((BookInfo) results.getItemAtPosition(0)).getApiUrl(), tap.getStringExtra("selfLink"));
        final ActivityOnlineBookDetails details = Robolectric.buildActivity(ActivityOnlineBookDetails.class, tap).setup().get();
        // The details fetch is asynchronous, so the title view stays empty until it lands.
        await(() -> !LibrarySupport.text(details.findViewById(android.R.id.content), R.id.title).equals(""));
        return details;
    }

    @Test
    public void detailsAreFetchedAddedOverwrittenWishedAndLinked() {
        // The current book is added first. The book added from the details screen is expected at
        // the next id, current + 1.
        int current = LibrarySupport.addBook("bookname", "Old title", "writer", "Someone");
        ActivityMain.currentId = current;
        ActivityOnlineBookDetails details = openResult("0", "Nineteen Eighty");
        assertEquals("Nineteen Eighty-Four", LibrarySupport.text(details.findViewById(android.R.id.content), R.id.title));
        assertEquals("George Orwell", LibrarySupport.text(details.findViewById(android.R.id.content), R.id.authors));
        assertEquals("355", LibrarySupport.text(details.findViewById(android.R.id.content), R.id.pages));
        assertTrue(LibrarySupport.text(details.findViewById(android.R.id.content), R.id.description).contains("Thought Police"));

        // Add to the library.
        BookDatabase db = LibrarySupport.db();
        int before = db.countBooks();
        // Adding asks for confirmation, and LibrarySupport.confirm() accepts it before the count
        // is read.
        shadowOf(details).clickMenuItem(R.id.addToLibrary);
        LibrarySupport.confirm();
        assertEquals(before + 1, db.countBooks());
        Book added = LibrarySupport.book(current + 1);
        assertEquals("Nineteen Eighty-Four", added.getBookName());
        assertEquals("9780141036144", added.getIsbn());
        assertEquals(2008, added.getYearPublished());
        assertEquals(5, added.getRating());

        // Overwrite the current book.
        shadowOf(details).clickMenuItem(R.id.editCurrentRecord);
        LibrarySupport.confirm();
        Book overwritten = LibrarySupport.book(current);
        assertEquals("Nineteen Eighty-Four", overwritten.getBookName());
        assertEquals("George Orwell", overwritten.getWriter());
        assertEquals(5, overwritten.getRating());

        // The wish list.
        shadowOf(details).clickMenuItem(R.id.addToWishList);
        // Adding to the wish list needs no confirmation and stores one key.
        assertEquals(1, db.getWishlistKeys().size());
        db.close();

        // The link.
        details.findViewById(R.id.bookLink).performClick();
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens an ACTION_VIEW intent whose URL is a book page under the fixed prefix.
        assertTrue(link.getDataString(), link.getDataString().startsWith("http://books.google.com/books?id="));
    }

    @Test
    public void openLibraryDetailsComeFromTheBibkeysReply() {
        ActivityOnlineBookDetails details = openResult("1", "Pride and Prejudice");
        assertEquals("Pride and Prejudice", LibrarySupport.text(details.findViewById(android.R.id.content), R.id.title));
        assertEquals("Jane Austen", LibrarySupport.text(details.findViewById(android.R.id.content), R.id.authors));
        // Results from source "1" also get a visible link.
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.bookLink).getVisibility());
        // No current book: overwriting only says so.
        shadowOf(details).clickMenuItem(R.id.editCurrentRecord);
        // setUp left currentId at 0, so overwriting has no book to change, and the library stays
        // empty.
        assertEquals(0, LibrarySupport.db().countBooks());
    }

    @Test
    public void aFailedFetchLeavesNothingToAdd() {
        int current = LibrarySupport.addBook("bookname", "Kept");
        // The intent is built by hand with a selfLink whose fetch fails, as the test name states.
        Intent tap = new Intent().putExtra("onlineBookSource", "0").putExtra("currId", String.valueOf(current))
                .putExtra("thumbnail", "").putExtra("selfLink", "https://www.googleapis.com/books/v1/volumes/missing");
        ActivityOnlineBookDetails details = Robolectric.buildActivity(ActivityOnlineBookDetails.class, tap).setup().get();
        // Waits until the progress dialog is dismissed, which marks the end of the failed fetch.
        await(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        // Nothing is offered for confirmation, and nothing is written.
        shadowOf(details).clickMenuItem(R.id.addToLibrary);
        shadowOf(details).clickMenuItem(R.id.editCurrentRecord);
        // Neither add nor overwrite raises a confirmation AlertDialog after the failed fetch.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(details).clickMenuItem(R.id.addToWishList);
        BookDatabase db = LibrarySupport.db();
        // Nothing reaches the wish list, and the one existing book keeps its name.
        assertEquals(0, db.getWishlistKeys().size());
        assertEquals(1, db.countBooks());
        assertEquals("Kept", LibrarySupport.book(current).getBookName());
        db.close();
    }
}
