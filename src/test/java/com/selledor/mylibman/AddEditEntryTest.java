/*
 * Drives the add and edit forms of ActivityMain under Robolectric and checks what reaches
 * BookDatabase. Each test seeds rows with LibrarySupport.addBook, opens a form, fills fields
 * through the small helpers, presses the floating action button and answers the dialog that
 * follows, then reads rows back with book and count. ActivityMain.currentId is static, so setUp
 * resets it to 0 before each test, and a test sets it where the shown book matters. Cover
 * downloads are switched off in setUp so no background fetch runs during the checks.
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
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Add entry (J7) and Edit entry (J8) as the user reaches them: the drawer's add position and the
 * My library edit button.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEditEntryTest {

    @Before
    public void setUp() {
        // currentId is a static field shared by every test in the same JVM, so a value left by an
        // earlier test would change which book the forms treat as the shown one.
        ActivityMain.currentId = 0;
        LibrarySupport.coverDownloads(false);
    }

    private static View form(ActivityMain main, String tag) {
        // Looks a fragment up by its tag and returns its root view; a missing tag gives a
        // NullPointerException here, so a wrong screen fails the test at once.
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void fab(ActivityMain main) {
        // The fab is the form's save action; LibrarySupport.idle is called before the caller reads
        // the dialog or the database.
        main.findViewById(R.id.fab).performClick();
        LibrarySupport.idle();
    }

    private static int count() {
        // Opens its own database handle and closes it after counting, so each call leaves no
        // connection open.
        BookDatabase db = LibrarySupport.db();
        int n = db.countBooks();
        db.close();
        return n;
    }

    @Test
    public void addsABookWithSuggestionsDatePickerNameAndDuplicateChecks() {
        // Both seeded books have the same writer, so the writer suggestions must hold that name
        // once, not twice.
        addBook("bookname", "Emma", "writer", "Jane Austen", "isbn", "111");
        int mansfield = addBook("bookname", "Mansfield Park", "writer", "Jane Austen", "isbn", "333");
        ActivityMain main = start(4);
        View form = form(main, "frag_4");
        assertEquals("Add entry", main.getSupportActionBar().getTitle());
        ListAdapter writers = ((AutoCompleteTextView) form.findViewById(R.id.writer)).getAdapter();
        assertEquals(1, writers.getCount());
        assertEquals("Jane Austen", writers.getItem(0));

        form.findViewById(R.id.datepurchased).performClick();
        main.getFragmentManager().executePendingTransactions();
        DatePickerFragment picker = (DatePickerFragment) main.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog pickerDialog = (DatePickerDialog) picker.getDialog();
        // DatePicker months are zero based, so month 2 is March, and the field shows 2021-03-05.
        pickerDialog.updateDate(2021, 2, 5);
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibrarySupport.idle();
        assertEquals("2021-03-05", text(form, R.id.datepurchased));
        // A name of spaces only counts as empty: the save is refused with a snackbar and the count
        // stays at the two seeded books.
        type(form, R.id.bookname, "   ");
        fab(main);
        assertTrue(snackbars(main).contains("You must give a name to this book"));
        assertEquals(2, count());

        type(form, R.id.bookname, "Persuasion");
        type(form, R.id.writer, "Jane Austen");
        type(form, R.id.isbn, "222");
        fab(main);
        // confirm returns the dialog's title and accepts it; the row is written only then, so the
        // count becomes 3 and the new row gets id 3.
        assertEquals("Confirm addition", confirm());
        assertEquals(3, count());
        Book added = book(3);
        assertEquals("Persuasion", added.getBookName());
        assertEquals("2021-03-05", added.getDatePurchased());
        // The loaned box was never touched, and the new book is stored with loaned 0.
        assertEquals(0, added.getLoaned());
        assertTrue(snackbars(main).contains("New record added with id 3"));

        // A name that an other book has (any case) is reported before it is added, even the shown one.
        ActivityMain.currentId = mansfield;
        // Even after the Similar items dialog the book is still added once it is confirmed, so the
        // count becomes 4.
        type(form, R.id.bookname, "mansfield park");
        fab(main);
        assertEquals("Similar items (1)", confirm());
        assertEquals(4, count());
    }

    @Test
    public void barcodeScanFillsTheFormFromTheOnlineSearch() {
        StandInServices.start();
        ActivityMain main = start(4);
        View form = form(main, "frag_4");
        shadowOf(main).clickMenuItem(R.id.getBarCode);
        // The scan menu item starts an activity for result with the zxing SCAN action; the test
        // answers it itself with RESULT_OK and the barcode in the SCAN_RESULT extra.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9780141439518"));

        // Google Books and Open Library both answer: the found books are offered in a list.
        TestSupport.waitFor(() -> listDialog() != null);
        ListView list = (ListView) listDialog().findViewById(R.id.onlineList);
        // performItemClick needs a row view, so getView builds one for position 0; picking it
        // copies that book's fields into the form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        LibrarySupport.idle();
        assertEquals("Pride and Prejudice", text(form, R.id.bookname));
        assertEquals("Jane Austen", text(form, R.id.writer));
    }

    private static Dialog listDialog() {
        // Scans every dialog Robolectric has shown, skips closed ones and returns the first that
        // contains onlineList; null means the list is not up yet, which waitFor keeps polling on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.onlineList) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void editsTheShownBookWithTheDuplicateCheckAndDropsTheOldCoverOnRename() throws Exception {
        // Emma is seeded as loaned to Kim with progress 120 of 300 pages; the edit form shows the
        // borrower and must keep the progress it has no field for.
        int id = addBook("bookname", "Emma", "writer", "Jane Austen", "isbn", "111",
                "loaned", "1", "borrowedby", "Kim", "reading", "1", "pages", "300", "progress", "120");
        addBook("bookname", "Persuasion", "isbn", "222");
        // The controller is kept so the activity can be recreated later in the test, as on a
        // rotation.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        LibrarySupport.idle();
        // An empty file at the cover path for the key id_Emma; the rename below must delete it,
        // since that key holds the old name.
        File oldCover = new CoverCache(main).getCoverFile(id + "_Emma");
        assertTrue(oldCover.createNewFile());

        // On the screen the activity opens with, the fab opens the edit form tagged frag_5, filled
        // from the book shown there, here Emma.
        fab(main);
        main.getFragmentManager().executePendingTransactions();
        View form = form(main, "frag_5");
        assertEquals("Edit entry", main.getSupportActionBar().getTitle());
        assertEquals("Emma", text(form, R.id.bookname));
        assertEquals("Kim", text(form, R.id.borrowedby));
        // The seeded loaned value 1 shows as an unticked box, so the box is the inverse of the
        // stored flag.
        assertFalse(((CheckBox) form.findViewById(R.id.loaned)).isChecked());
        // Ticked, the book is in the library; unticked again, the borrower is asked for.
        form.findViewById(R.id.loaned).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.cont_borrow_1).getVisibility());
        form.findViewById(R.id.loaned).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.cont_borrow_1).getVisibility());
        assertTrue(form.findViewById(R.id.borrowedby).isFocused());

        // A rotation keeps the reading progress that the form does not show.
        controller.recreate();
        // recreate builds a new activity, so main and form are fetched again; the old references
        // point at destroyed views.
        main = controller.get();
        form = form(main, "frag_5");

        type(form, R.id.bookname, "persuasion");
        fab(main);
        // persuasion differs from the stored Persuasion only in case; declining the dialog leaves
        // the stored name Emma.
        assertEquals("Similar items (1)", LibrarySupport.answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Emma", book(id).getBookName());

        type(form, R.id.bookname, "Emma Revised");
        fab(main);
        assertEquals("Confirm edit", confirm());
        assertEquals("Emma Revised", book(id).getBookName());
        // Progress 120 was never in the form, so this shows it survived both the rotation and the
        // save.
        assertEquals(120, book(id).getProgress());
        assertFalse(oldCover.exists());
        main.getFragmentManager().executePendingTransactions();
        LibrarySupport.idle();
        // After the save the book page, frag_2, is shown again with the new name.
        assertEquals("Emma Revised", text(form(main, "frag_2"), R.id.bookname));
        assertTrue(snackbars(main).contains("Current record updated: " + id));
    }
}
