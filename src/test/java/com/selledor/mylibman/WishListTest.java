/*
 * Tests the wish list tab of My lists with Robolectric through its menu items, dialogs and cards,
 * reading results back from BookDatabase with wishes. Each test opens ActivityMain on My lists,
 * switches to tab 3 and drives one path. The add dialog's positive button saves; its neutral
 * button searches online and either keeps a single match or shows a pick list. Barcode and voice
 * results feed the same search, and the cards edit, move to the library or delete. setUp starts
 * StandInServices and turns off asynchronous cover download, and pickList waits on the looper
 * because search results arrive later.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.MyListsTest.card;
import static com.selledor.mylibman.MyListsTest.idle;
import static com.selledor.mylibman.MyListsTest.latestDialog;
import static com.selledor.mylibman.MyListsTest.openMyLists;
import static com.selledor.mylibman.MyListsTest.snackbar;
import static com.selledor.mylibman.MyListsTest.tab;
import static com.selledor.mylibman.MyListsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * J14, the wish list tab of My lists: add by dialog (save, or search online and keep one or
 * pick), barcode and voice, edit, move to the library, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {

    @Before
    public void setUp() {
        StandInServices.start();
        // Turned off so adding a wish does not start background cover downloads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefAsyncCoverDownload", false).commit();
    }

    /**
     * Reads the wish list from the database on each call and closes it, so a check right after a
     * click sees what was saved.
     */
    static ArrayList<BookListItem> wishes() {
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        ArrayList<BookListItem> items = db.getListItems("wishlist", 2);
        db.close();
        return items;
    }

    /** Opens the add dialog from the wish list menu and types into its fields. */
    static AlertDialog addDialog(ActivityMain activity, String name, String writer, String isbn) {
        // The menu item opens the add dialog, whose name, writer and isbn fields are set directly
        // rather than typed.
        shadowOf(activity).clickMenuItem(R.id.addToWishList);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.bookname)).setText(name);
        ((EditText) dialog.findViewById(R.id.writer)).setText(writer);
        ((EditText) dialog.findViewById(R.id.isbn)).setText(isbn);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        // idle runs the main looper so the click's result is on screen before the caller checks.
        dialog.getButton(button).performClick();
        idle();
    }

    /** Waits for the pick list of several online matches and returns its list. */
    static ListView pickList() {
        // Waits until the newest dialog is a showing AlertDialog with an onlineList view, because
        // the search answers reach the main looper after the neutral press.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.onlineList) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.onlineList);
    }

    @Test
    public void saveFromTheDialogNeedsAName() {
        ActivityMain activity = openMyLists();
        tab(activity, 3);

        // The genre is filled in on the dialog with no name, so the refusal comes from the empty
        // name alone.
        AlertDialog dialog = addDialog(activity, "", "Nobody", "");
        ((EditText) dialog.findViewById(R.id.genre)).setText("Essay");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.you_must_give_a_name_to_this_book), snackbar(activity));
        assertEquals(0, wishes().size());

        dialog = addDialog(activity, "Dune", "Frank Herbert", "9780441172719");
        ((EditText) dialog.findViewById(R.id.genre)).setText("Science fiction");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, wishes().size());
        assertEquals("Science fiction", wishes().get(0).getGenre());
        RecyclerView list = tab(activity, 3);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Dune", text(card(list, 0), R.id.bookname));
    }

    @Test
    public void searchOnlineKeepsOneMatchOrOffersAPick() {
        ActivityMain activity = openMyLists();
        tab(activity, 3);

        // Only Open Library has this French book: the one match is kept without asking
        press(addDialog(activity, "", "Camus", ""), DialogInterface.BUTTON_NEUTRAL);
        TestSupport.waitFor(() -> wishes().size() == 1);
        assertEquals("Albert Camus", wishes().get(0).getWriter());
        assertEquals("9782070360024", wishes().get(0).getIsbn());

        // Orwell's books at both sources: the user picks one
        press(addDialog(activity, "", "Orwell", ""), DialogInterface.BUTTON_NEUTRAL);
        ListView picks = pickList();
        assertTrue(picks.getCount() > 1);
        // The title is read before the click, so the saved wish can be compared with the row that
        // was picked.
        String title = ((BookInfo) picks.getItemAtPosition(1)).getTitle();
        picks.performItemClick(picks.getAdapter().getView(1, null, picks), 1, 1);
        idle();
        assertEquals(2, wishes().size());
        assertEquals(title, wishes().get(1).getBookName());

        // ... or goes on to the Online search screen with the same criteria
        press(addDialog(activity, "", "Orwell", ""), DialogInterface.BUTTON_NEUTRAL);
        pickList();
        // The pick dialog's positive button leaves the list and opens the online search screen
        // instead.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Runs the pending fragment transaction now, so findFragmentByTag can find frag_8 and its
        // arguments.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(8, ActivityMain.drawerPosition);
        assertEquals("Orwell", activity.getFragmentManager().findFragmentByTag("frag_8").getArguments().getString("searchAuthor"));
        // Going to the search screen saves no wish, so the count stays at 2.
        assertEquals(2, wishes().size());
    }

    @Test
    public void barcodeAndVoiceSearchAddWishes() {
        ActivityMain activity = openMyLists();
        tab(activity, 3);
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.getBarCode);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        // The scan is started with the zxing SCAN action. Answering SCAN_RESULT with an ISBN makes
        // the app look it up and save one wish.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9782070360024"));
        TestSupport.waitFor(() -> wishes().size() == 1);
        assertEquals("9782070360024", wishes().get(0).getIsbn());

        // 5001 is the request code the voice search must use. The heard phrase is echoed in a
        // snackbar before the search results arrive.
        TestSupport.speak(activity, 5001, "Pride and Prejudice");
        assertEquals(activity.getString(R.string.you_said, "Pride and Prejudice"), snackbar(activity));
        ListView picks = pickList();
        assertTrue(picks.getCount() > 1);
        picks.performItemClick(picks.getAdapter().getView(0, null, picks), 0, 0);
        idle();
        assertEquals("Pride and Prejudice", wishes().get(1).getBookName());
    }

    @Test
    public void editMoveToLibraryAndDelete() {
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        // Three wishes are inserted straight into the database, so the tab shows them without any
        // dialog.
        for (String name : new String[]{"Wanted", "Moved", "Dropped"}) {
            HashMap<String, String> wish = new HashMap<>();
            wish.put("bookname", name);
            wish.put("writer", "W");
            wish.put("genre", "G");
            wish.put("isbn", "");
            db.insertWishlistItem(wish);
        }
        // The library count before the move; the moved book is expected to get id before + 1.
        int before = db.countBooks();
        db.close();
        ActivityMain activity = openMyLists();
        RecyclerView list = tab(activity, 3);
        assertEquals(3, list.getAdapter().getItemCount());

        card(list, 0).performClick();
        AlertDialog edit = latestDialog();
        assertEquals("Wanted", ((EditText) edit.findViewById(R.id.bookname)).getText().toString());
        ((EditText) edit.findViewById(R.id.bookname)).setText("Wanted badly");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wanted badly", wishes().get(0).getBookName());

        // Laying the list out again after the edit makes the RecyclerView bind its cards, so
        // card(list, 1) finds the current second card.
        list.layout(0, 0, 480, 2000);
        card(list, 1).findViewById(R.id.addToLibrary).performClick();
        db = new BookDatabase(activity);
        assertEquals(before + 1, db.countBooks());
        db.close();
        assertEquals(2, wishes().size());
        // The snackbar names the new library id, before + 1.
        assertEquals("Book moved from wish list to library with id " + (before + 1), snackbar(activity));
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        // The drawer is measured and laid out by hand so its counter text is bound before it is
        // read.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 300, 2000);
        // The drawer counter shows the library count after the move.
        assertEquals(String.valueOf(before + 1), text(drawer, R.id.counter));

        list.layout(0, 0, 480, 2000);
        // After the move the second card is the former third wish, "Dropped", and deleting it asks
        // for confirmation first.
        card(list, 1).findViewById(R.id.deleteFromWishlist).performClick();
        Dialog confirm = latestDialog();
        press((AlertDialog) confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, wishes().size());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
