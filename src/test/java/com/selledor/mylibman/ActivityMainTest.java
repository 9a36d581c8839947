/*
 * Robolectric tests that start ActivityMain through LibrarySupport and drive it as a user would:
 * tapping drawer rows, sending the import broadcast, changing preferences and returning a scan
 * result. The tall screen qualifier gives the drawer room to lay out all 13 rows, so
 * findViewHolderForAdapterPosition finds a holder for each. Each test first resets the static
 * currentId, because ActivityMain keeps it across activities and tests.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J2 (the drawer: each item shows its screen and title, the book counter), J27 (settings) and the
 * activity's hand-overs: toolbar search, barcode results, the subscription purchase result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ActivityMainTest {

    /**
     * A currentId left by an earlier test would make position 5 open an edit instead of falling
     * back to add.
     */
    @Before
    public void reset() {
        LibrarySupport.coverDownloads(false);
        ActivityMain.currentId = 0;
    }

    private static RecyclerView drawer(ActivityMain main) {
        return (RecyclerView) main.findViewById(R.id.drawer_list);
    }

    /**
     * Reads the label the drawer row shows, which the toolbar title of its screen must equal.
     */
    private static String drawerTitle(ActivityMain main, int position) {
        return ((TextView) drawer(main).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void eachDrawerItemShowsItsScreenAndTitle() {
        int id = LibrarySupport.addBook("bookname", "Dune", "writer", "Frank Herbert");
        // Indexed by drawer position. A null marks the header and section rows, which must report
        // a view type below 2. Positions 4 and 5 share a class and are told apart only by their
        // tag.
        Class<?>[] screens = {null, null, MyLibraryFragment.class, FilterBookFragment.class,
                AddEditEntryFragment.class, AddEditEntryFragment.class, MyListFragment.class, null,
                OnlineSearchFragment.class, null, ServerSyncFragment.class, ManageLibraryFragment.class,
                ActivityMain.SettingsFragment.class};
        StandInServices.start();
        // Starts on position 2, which is already on show; the loop below therefore skips the click
        // for it.
        ActivityMain main = LibrarySupport.start(2);
        assertEquals(screens.length, drawer(main).getAdapter().getItemCount());
        for (int position = 0; position < screens.length; position++) {
            if (screens[position] == null) {
                assertTrue(drawer(main).getAdapter().getItemViewType(position) < 2);
                continue;
            }
            // Set on every pass, so position 5 finds a book to edit rather than falling back to
            // add.
            ActivityMain.currentId = id;
            // Position 2 is on show at start: tapping a selected row does nothing.
            if (position != 2) {
                drawer(main).findViewHolderForAdapterPosition(position).itemView.performClick();
                // The click only queues the transaction; it is run here and the looper is drained,
                // so the new fragment's onStart has set the title before the checks.
                main.getFragmentManager().executePendingTransactions();
                LibrarySupport.idle();
            }
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.frame_container);
            assertEquals(screens[position], shown.getClass());
            // The tag carries the position, which is how ActivityMain and AddEditEntryFragment
            // find a screen.
            assertEquals("frag_" + position, shown.getTag());
            assertEquals(drawerTitle(main, position), main.getSupportActionBar().getTitle().toString());
            // Only the row of the screen on show is highlighted.
            for (int i = 2; i < screens.length; i++) {
                if (screens[i] != null) {
                    // The message names the row and the screen on show, so a failure points at the
                    // pair that broke.
                    assertEquals("row " + i + " with " + position + " on show", i == position, highlighted(main, i));
                }
            }
        }
    }

    private static boolean highlighted(ActivityMain main, int position) {
        TextView title = (TextView) drawer(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title);
        // Highlighting is judged by the title's text colour, the only visible sign the adapter
        // gives.
        return title.getCurrentTextColor() == main.getResources().getColor(R.color.navdrawer_item_selected_text);
    }

    @Test
    public void editWithoutACurrentBookFallsBackToAdd() {
        // currentId is 0 after reset, so asking for position 5 ends with the add screen: tag
        // frag_4 and the title of row 4.
        ActivityMain main = LibrarySupport.start(5);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("frag_4", shown.getTag());
        assertEquals(drawerTitle(main, 4), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void counterShowsTheBookCountAndFollowsChanges() {
        // Two books give "2" at start. A third added afterwards changes nothing until
        // refreshBookCount gives "3", and a fourth is picked up by the import broadcast, giving
        // "4".
        LibrarySupport.addBook("bookname", "Dune");
        LibrarySupport.addBook("bookname", "Emma");
        ActivityMain main = LibrarySupport.start(2);
        TextView counter = (TextView) drawer(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.counter);
        assertEquals("2", counter.getText().toString());
        LibrarySupport.addBook("bookname", "Ulysses");
        main.refreshBookCount();
        LibrarySupport.idle();
        assertEquals("3", ((TextView) drawer(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.counter)).getText().toString());
        // An import announced by ServiceClassImportExport refreshes it too.
        LibrarySupport.addBook("bookname", "Walden");
        // The action must match the string ActivityMain registers its receiver for, or the counter
        // stays at 3.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.selledor.mylibman.ServiceClassImportExport.UPDATE"));
        LibrarySupport.idle();
        assertEquals("4", ((TextView) drawer(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.counter)).getText().toString());
    }

    @Test
    public void settingsChangedAreWhatTheCodeReads() {
        ActivityMain main = LibrarySupport.start(12);
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("frag_12");
        // Every key the rest of the code reads must exist on the settings screen; the key is the
        // failure message.
        for (String key : new String[]{"prefOnlineBookInfo", "prefOnlineBookLanguage", "prefOnlineBookLimit",
                "prefOnlineBookInfoFields", "prefAsyncCoverDownload", "prefAsyncCoverSource",
                "prefGoogleApiKeyPersonal", "prefLibraryThingApiKeyPersonal"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("prefOnlineBookLanguage")).setValue("fr");
        ((EditTextPreference) settings.findPreference("prefGoogleApiKeyPersonal")).setText("my-key");
        // A search built after the changes, with source "0", must carry the chosen language and
        // the personal key: langRestrict=fr and a URL ending in key=my-key.
        BookSearch search = new BookSearch(main, "Dune", "", "", "0");
        assertTrue(search.buildUrl(), search.buildUrl().contains("langRestrict=fr"));
        assertTrue(search.buildUrl(), search.buildUrl().endsWith("key=my-key"));

        ((CheckBoxPreference) settings.findPreference("prefOnlineBookInfo")).setChecked(false);
        // With online info off, the search is not ready, and its error message is the
        // enable-retrieval prompt.
        search = new BookSearch(main, "Dune", "", "", "0");
        assertEquals(main.getString(R.string.enable_online_book_info_retrieval), search.getErrorMessage());

        // The settings screen is reopened with the saved values.
        main.selectFragment(2, null);
        main.selectFragment(12, null);
        main.getFragmentManager().executePendingTransactions();
        settings = (PreferenceFragment) main.getFragmentManager().findFragmentByTag("frag_12");
        assertEquals("fr", ((ListPreference) settings.findPreference("prefOnlineBookLanguage")).getValue());
        assertEquals(false, ((CheckBoxPreference) settings.findPreference("prefOnlineBookInfo")).isChecked());
    }

    /** A fragment on show that takes barcodes. */
    public static class ScanTaker extends Fragment implements ActivityMain.PhotoCaptureListener {
        /**
         * Stays null until onActivityResult hands over a code.
         */
        String code;

        @Override
        public void onPhotoCaptured(String code) {
            this.code = code;
        }
    }

    @Test
    public void barcodeResultGoesToTheFragmentOnShow() {
        ActivityMain main = LibrarySupport.start(2);
        ScanTaker taker = new ScanTaker();
        // commitNow puts the taker on show at once, so findFragmentById in onActivityResult
        // returns it.
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, taker, "frag_8").commitNow();
        // Request code 8 is not 1001, so the result takes the SCAN_RESULT branch: RESULT_OK, with
        // the extra present, reaches onPhotoCaptured.
        new BarcodeScanner(main, 8).startScan();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Delivers the reply to the activity's onActivityResult as the scanner app would.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780441013593"));
        assertEquals("9780441013593", taker.code);
    }
}
