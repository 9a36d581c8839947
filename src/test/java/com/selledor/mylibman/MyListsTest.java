/*
 * Robolectric tests that drive the My lists screen of ActivityMain and check both what the cards
 * show and what is stored in the book database. Each test seeds books through addBook, opens the
 * screen with openMyLists and turns to a tab with tab(). It then clicks cards, dialog buttons or
 * menu items and reads rows back through details(). The helpers keep no fields: they work through
 * the app's database and the main looper, so idle() has to run after each UI action before
 * anything is asserted. One test calls getListItems directly to pin down the filter and percent
 * rules the tabs rest on.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * My lists (J11 favourites, J12 reading, J13 loaned) as the user reaches them from the drawer, and
 * the list rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    /**
     * Runs before every test and switches off asynchronous cover downloads in the default shared
     * preferences, so no background fetch runs while cards are bound. commit() writes the value
     * before the activity is built, which apply() would not promise.
     */
    @Before
    public void noCoverDownloads() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefAsyncCoverDownload", false).commit();
    }

    /** Adds a library book from key/value pairs of the Book map. */
    static int addBook(String... keyValues) {
        // Arguments are read as key, value pairs: ("bookname", "Dune", "favorite", "1") gives
        // {bookname=Dune, favorite=1}. Keys left out take Book's defaults, and an odd count throws
        // on keyValues[i + 1].
        HashMap<String, String> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        // insertBook returns a long row id, narrowed to int because the tests compare it with
        // ActivityMain.currentId and pass it back to details().
        int id = (int) db.insertBook(new Book(values));
        // Each helper opens and closes its own BookDatabase, so no connection is held across the
        // UI steps.
        db.close();
        return id;
    }

    /**
     * Returns the row getBookDetails builds for the attribute. The tests also read other columns
     * from it, such as bookname, so the map is not limited to attr.
     */
    static HashMap<String, String> details(int id, String attr) {
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        HashMap<String, String> row = db.getBookDetails(id, attr);
        db.close();
        return row;
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted adapter updates, fragment work and
        // snackbars take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and opens My lists through the drawer position. */
    static ActivityMain openMyLists() {
        // setup() takes the activity through create, start and resume, and drawer position 6 puts
        // the lists fragment under tag "frag_6", which tab() looks up.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.selectFragment(6, null);
        // Runs the fragment transaction at once, so the fragment and its ViewPager exist before
        // the first tab() call.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity;
    }

    /** Turns to the tab and returns its card list. */
    static RecyclerView tab(ActivityMain activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // With smoothScroll false the page changes at once, with no scroll animation left pending.
        pager.setCurrentItem(position, false);
        idle();
        Fragment lists = activity.getFragmentManager().findFragmentByTag("frag_6");
        // Pages are child fragments of the lists fragment. They are matched by their "tab"
        // argument against ShelfConstants.shelfNames, not by their index in the fragment list.
        for (Fragment page : lists.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getString("tab").equals(ShelfConstants.shelfNames[position])) {
                RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
                // The list is measured and laid out by hand at 480 by 2000 pixels.
                // findViewHolderForAdapterPosition only finds holders that layout has bound, so
                // card() would return null without this step.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list;
            }
        }
        // Reached when no page carries the name of the requested position.
        throw new AssertionError("no page " + position);
    }

    static View card(RecyclerView list, int position) {
        // Throws a NullPointerException when the position has no bound holder. This is why tests
        // call layout again after the adapter changes.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // The cast holds only while the newest dialog is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the snackbar on show, "" when none. */
    static String snackbar(ActivityMain activity) {
        idle();
        // Searches the coordinator layout for the design library's snackbar text view and returns
        // "" when no snackbar is attached.
        View text = findById(activity.findViewById(R.id.coordinatorLayout), android.support.design.R.id.snackbar_text);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are scanned from last to first, so the most recently added view that
            // matches wins, for example the newer of two stacked snackbars.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void favouritesListRemovesAndOpensBooks() {
        // Two of the three books have favorite "1". Emma's "0" keeps it off the list, so the tab
        // shows 2 cards.
        int dune = addBook("bookname", "Dune", "writer", "Frank Herbert", "favorite", "1", "rating", "4");
        addBook("bookname", "Emma", "favorite", "0");
        int kim = addBook("bookname", "Kim", "favorite", "1");
        ActivityMain activity = openMyLists();

        RecyclerView list = tab(activity, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dune", text(card(list, 0), R.id.bookname));
        assertEquals("Frank Herbert", text(card(list, 0), R.id.writer));

        // A second tap lands while the card is being removed.
        View removed = card(list, 0);
        removed.findViewById(R.id.remove).performClick();
        // The second click must not remove a further book: the count goes from 2 to 1, not 0.
        removed.findViewById(R.id.remove).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // Removing a favourite only clears the flag. The row itself stays, as its bookname is
        // still read back.
        assertEquals("0", details(dune, "favorite").get("favorite"));
        assertEquals("Dune", details(dune, "favorite").get("bookname"));

        // Lays the list out again, so the holder for the remaining book, Kim, is bound at position
        // 0 before it is clicked.
        list.layout(0, 0, 480, 2000);
        card(list, 0).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Opening a card sets the static current id to that book and replaces the screen with the
        // library fragment under tag "frag_2".
        assertEquals(kim, ActivityMain.currentId);
        assertTrue(activity.getFragmentManager().findFragmentByTag("frag_2") instanceof MyLibraryFragment);
    }

    @Test
    public void readingListShowsProgressFiltersAndEdits() {
        // Half is at 150/300 = 50% and Done at 200/200 = 100%. Shelved has reading "0", so the tab
        // lists 2 books.
        int half = addBook("bookname", "Half", "reading", "1", "pages", "300", "progress", "150");
        addBook("bookname", "Done", "reading", "1", "pages", "200", "progress", "200");
        addBook("bookname", "Shelved", "reading", "0", "pages", "100", "progress", "10");
        ActivityMain activity = openMyLists();

        RecyclerView list = tab(activity, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("50%", text(card(list, 0), R.id.progresstext));
        assertEquals("100%", text(card(list, 1), R.id.progresstext));

        // The finished filter keeps only books whose progress has reached their page count, which
        // here is Done alone. tab() is called again to rebind the list after the filter.
        shadowOf(activity).clickMenuItem(R.id.finishedReading);
        list = tab(activity, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Done", text(card(list, 0), R.id.bookname));

        shadowOf(activity).clickMenuItem(R.id.unfinishedReading);
        list = tab(activity, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // With the unfinished filter only Half is listed. Its card opens an edit dialog pre-filled
        // with the stored progress.
        card(list, 0).performClick();
        AlertDialog dialog = latestDialog();
        EditText progress = (EditText) dialog.findViewById(R.id.progress);
        assertEquals("150", progress.getText().toString());
        // 240 of 300 pages gives the 80% the card shows after the save.
        progress.setText("240");
        ((EditText) dialog.findViewById(R.id.comment)).setText("gripping");
        // The positive button writes both the progress and the comment to the book's row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("240", details(half, "reading").get("progress"));
        assertEquals("gripping", details(half, "reading").get("comment"));
        // The adapter changed, so the list is laid out again before card() is read.
        list.layout(0, 0, 480, 2000);
        assertEquals("80%", text(card(list, 0), R.id.progresstext));

        // A cleared field counts as no pages read.
        card(list, 0).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.progress)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty field is stored as "0", and 0/300 shows as 0%.
        assertEquals("0", details(half, "reading").get("progress"));
        list.layout(0, 0, 480, 2000);
        assertEquals("0%", text(card(list, 0), R.id.progresstext));

        // finished: progress set to the page count, the book leaves the unfinished list
        card(list, 0).performClick();
        dialog = latestDialog();
        // The finished control sets progress to the page count, 300. Under the unfinished filter
        // the same adapter then drops to 0 items without a new tab() call.
        dialog.findViewById(R.id.finished).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("300", details(half, "reading").get("progress"));
        assertEquals(0, list.getAdapter().getItemCount());

        // The all filter lists both reading books, Half and Done.
        shadowOf(activity).clickMenuItem(R.id.allReading);
        list = tab(activity, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        card(list, 0).performClick();
        // The neutral button takes the book off the reading list: its reading flag becomes "0" and
        // the all list shrinks to 1.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("0", details(half, "reading").get("reading"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void loanedListShowsBorrowerAndMarksReturned() {
        // A single loaned book, with a borrower, a borrow date and a due date.
        int lent = addBook("bookname", "Lent", "loaned", "1", "borrowedby", "Ann",
                "dateborrowed", "2024-01-02", "duedate", "2024-02-01");
        ActivityMain activity = openMyLists();

        RecyclerView list = tab(activity, 2);
        assertEquals(1, list.getAdapter().getItemCount());
        // Cards prefix the stored borrower and due date with fixed labels.
        assertEquals("Borrowed by: Ann", text(card(list, 0), R.id.borrowedby));
        assertEquals("Due date: 2024-02-01", text(card(list, 0), R.id.duedate));

        // A tap on the card while it is being removed opens nothing.
        View returned = card(list, 0);
        returned.findViewById(R.id.remove).performClick();
        returned.performClick();
        // Marking the book returned removes its card even with the extra tap.
        assertEquals(0, list.getAdapter().getItemCount());
        // Return resets the row: loaned "0", borrower "NONE" and both dates empty.
        assertEquals("0", details(lent, "loaned").get("loaned"));
        assertEquals("NONE", details(lent, "borrowedby").get("borrowedby"));
        assertEquals("", details(lent, "dateborrowed").get("dateborrowed"));
        assertEquals("", details(lent, "duedate").get("duedate"));
    }

    @Test
    public void listItemsFollowTabFilterAndFlags() {
        // Book's default loaned 0 is "available in the library"; only 1 is on the loaned list
        addBook("bookname", "Home");
        addBook("bookname", "Away", "loaned", "1");
        // Third is 150/400 = 37.5%, and the expected 37 shows the percent is truncated, not
        // rounded.
        addBook("bookname", "Third", "reading", "1", "pages", "400", "progress", "150");
        // Over has more progress than pages and NoPages has a page count of 0. The test expects
        // both on the finished list, at 100% and 0%.
        addBook("bookname", "Over", "reading", "1", "pages", "100", "progress", "130");
        addBook("bookname", "NoPages", "reading", "1", "pages", "0", "progress", "5");
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        // The second argument selects the filter, as these calls use it: 0 unfinished, 1 finished,
        // 2 all. The first argument names the flag column.
        ArrayList<BookListItem> loaned = db.getListItems("loaned", 2);
        ArrayList<BookListItem> unfinished = db.getListItems("reading", 0);
        ArrayList<BookListItem> finished = db.getListItems("reading", 1);
        ArrayList<BookListItem> all = db.getListItems("reading", 2);
        ArrayList<BookListItem> favorites = db.getListItems("favorite", 2);
        db.close();

        assertEquals(1, loaned.size());
        assertEquals("Away", loaned.get(0).getBookName());
        // No book sets favorite, so the favourites list is empty.
        assertEquals(0, favorites.size());
        assertEquals(1, unfinished.size());
        assertEquals(37, unfinished.get(0).getProgressPercent());
        assertEquals(2, finished.size());
        assertEquals(100, finished.get(0).getProgressPercent());
        assertEquals(0, finished.get(1).getProgressPercent());
        // All three books with reading "1" are listed, whatever their progress.
        assertEquals(3, all.size());
    }

    @Test
    public void menuItemsFollowThePage() {
        ActivityMain activity = openMyLists();
        // The toolbar's Menu object is fetched once and checked again after each
        // invalidateOptionsMenu, which updates its items in place.
        Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();

        // The reading tab shows its filter items, hides the wish list item and keeps the item at
        // index 3 visible.
        tab(activity, 1);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.finishedReading) != null);
        assertFalse(menu.findItem(R.id.addToWishList).isVisible());
        assertTrue(menu.getItem(3).isVisible());

        // Page 3 shows the wish list and barcode items and hides the item at index 3.
        tab(activity, 3);
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(menu.findItem(R.id.addToWishList).isVisible());
        assertTrue(menu.findItem(R.id.getBarCode).isVisible());
        assertFalse(menu.getItem(3).isVisible());

        // The favourites page hides voice search.
        tab(activity, 0);
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(menu.findItem(R.id.voiceSearch).isVisible());
    }
}
