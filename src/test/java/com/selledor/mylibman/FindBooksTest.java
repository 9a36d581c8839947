/*
 * Exercises the find-books screen, tagged frag_3, over three seeded books: filtering by writer,
 * sorting by rating, selecting rows through their check views, batch delete, opening a row on the
 * book page, and starting ActivityBatchUpdate for the selection. setUp seeds the books, opens the
 * screen and waits for the list adapter, since it is not set at once. The helpers read rows by
 * building them from the adapter. The batch update test builds the started activity from its
 * intent and hands its result back to ActivityMain.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.LibrarySupport.addBook;
import static com.selledor.mylibman.LibrarySupport.book;
import static com.selledor.mylibman.LibrarySupport.confirm;
import static com.selledor.mylibman.LibrarySupport.snackbars;
import static com.selledor.mylibman.LibrarySupport.start;
import static com.selledor.mylibman.LibrarySupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Find books (J9 filter, sort, select, batch delete, open) and the batch update it starts (J10),
 * as the user reaches them from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class FindBooksTest {

    private ActivityMain main;
    private View screen;
    private ListView list;

    @Before
    public void setUp() {
        ActivityMain.currentId = 0;
        LibrarySupport.coverDownloads(false);
        // Seeded as ids 1, 2 and 3 in this order, which the tests rely on; Emma and Persuasion
        // share a writer, so the writer filter keeps two.
        addBook("bookname", "Emma", "writer", "Jane Austen", "rating", "4");
        addBook("bookname", "Animal Farm", "writer", "George Orwell", "rating", "5");
        addBook("bookname", "Persuasion", "writer", "Jane Austen", "rating", "3");
        main = start(3);
        screen = main.getFragmentManager().findFragmentByTag("frag_3").getView();
        list = (ListView) screen.findViewById(R.id.librarySearchList);
        TestSupport.waitFor(() -> list.getAdapter() != null);
    }

    private String titles() {
        // Builds a string such as Emma;Animal Farm;Persuasion; from each row's title, so the order
        // is checked in one assert.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(text(row(i), R.id.title)).append(';');
        }
        return titles.toString();
    }

    private View row(int position) {
        // getView with no recycled view builds a fresh row for the position on each call.
        return list.getAdapter().getView(position, null, list);
    }

    private void select(int position) {
        row(position).findViewById(R.id.check).performClick();
    }

    @Test
    public void filtersSortsSelectsDeletesAndOpensBooks() {
        assertEquals("Emma;Animal Farm;Persuasion;", titles());
        Spinner writers = (Spinner) screen.findViewById(R.id.writer_spinner);
        // The writer spinner holds the two distinct writers plus * in first place.
        assertEquals(3, writers.getAdapter().getCount());
        assertEquals("*", writers.getAdapter().getItem(0));

        shadowOf(main).clickMenuItem(R.id.menuShowFilters);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filterContainer).getVisibility());
        for (int i = 0; i < writers.getAdapter().getCount(); i++) {
            if ("Jane Austen".equals(writers.getAdapter().getItem(i))) {
                // Selection is by name, so the spinner's order of writers is not assumed.
                writers.setSelection(i);
            }
        }
        screen.findViewById(R.id.applyFilter).performClick();
        assertEquals("Emma;Persuasion;", titles());
        shadowOf(main).clickMenuItem(R.id.sortByRating);
        // Sorting by rating puts Persuasion (3) before Emma (4): ascending order.
        assertEquals("Persuasion;Emma;", titles());

        select(0);
        TextView count = (TextView) screen.findViewById(R.id.selectionCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1 books are selected", count.getText().toString());
        shadowOf(main).clickMenuItem(R.id.batchDelete);
        assertEquals("Confirm deletion", confirm());
        // A deleted book reads back with id 0.
        assertEquals(0, book(3).getId());
        assertTrue(snackbars(main).contains("1 records deleted"));
        assertEquals("Emma;", titles());

        // Tapping the row opens the book page, frag_2, with that book.
        list.performItemClick(row(0), 0, 1);
        main.getFragmentManager().executePendingTransactions();
        LibrarySupport.idle();
        View page = main.getFragmentManager().findFragmentByTag("frag_2").getView();
        assertEquals("Emma", text(page, R.id.bookname));
    }

    @Test
    public void batchUpdateSetsTheCheckedFieldsOnTheSelectedBooks() {
        shadowOf(main).clickMenuItem(R.id.batchUpdate);
        assertTrue(snackbars(main).contains("None selected"));
        // Rows 0 and 2 are Emma and Persuasion, ids 1 and 3; Animal Farm, id 2, must stay
        // unchanged.
        select(0);
        select(2);
        shadowOf(main).clickMenuItem(R.id.batchUpdate);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(80001, asked.requestCode);

        // custom_shelfNo relabels the shelf checkbox, so it is set before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("custom_shelfNo", "Box").commit();
        ActivityBatchUpdate batch = Robolectric.buildActivity(ActivityBatchUpdate.class, asked.intent).setup().get();
        assertEquals("2 books are selected", ((TextView) batch.findViewById(R.id.batchUpdateTotal)).getText().toString());
        assertEquals("Box", ((CheckBox) batch.findViewById(R.id.shelfNo_check)).getText().toString());
        CheckBox genre = (CheckBox) batch.findViewById(R.id.genre_check);
        assertEquals("Genre", genre.getText().toString());
        // Ticking a field's checkbox shows its input; the unticked fields, such as genre on Animal
        // Farm, stay as they were.
        genre.performClick();
        AutoCompleteTextView genreField = (AutoCompleteTextView) batch.findViewById(R.id.genre);
        assertEquals(View.VISIBLE, genreField.getVisibility());
        genreField.setText("Classic");
        // Ticking borrowedBy also shows the borrow date row, and the update marks the selected
        // books as loaned.
        batch.findViewById(R.id.borrowedBy_check).performClick();
        assertEquals(View.VISIBLE, batch.findViewById(R.id.borrowDateRow).getVisibility());
        ((AutoCompleteTextView) batch.findViewById(R.id.borrowedBy)).setText("Kim");
        shadowOf(batch).clickMenuItem(R.id.updateAll);

        assertTrue(batch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());
        Intent result = shadowOf(batch).getResultIntent();
        assertEquals(2, result.getIntExtra("updateCount", 0));
        assertEquals("Classic", book(1).getGenre());
        assertEquals("Kim", book(3).getBorrowedBy());
        assertEquals(1, book(3).getLoaned());
        assertEquals("", book(2).getGenre());

        // The result is handed back to ActivityMain, which reports updateCount in a snackbar.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        assertTrue(snackbars(main).contains("2 records updated"));
    }

    @Test
    public void aRotationWhileTheOptionsLoadLeavesOneWorkingScreen() {
        // Recreating while the loading dialog is up must leave that dialog closed and the new
        // activity with one list holding all three books.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        controller.get().selectFragment(3, null);
        controller.get().getFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        controller.recreate();
        ListView shown = (ListView) controller.get().findViewById(R.id.librarySearchList);
        TestSupport.waitFor(() -> shown.getAdapter() != null);
        assertEquals(3, shown.getAdapter().getCount());
        assertFalse(loading.isShowing());
    }
}
