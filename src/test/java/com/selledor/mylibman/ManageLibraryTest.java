/*
 * Works the Manage library screen through its list rows and dialogs, then checks the results in
 * the database, preferences, alarms, backup files, Downloads files, cover cache, snackbars and
 * toasts. Before each test, setUp grants storage permission, marks external storage as mounted and
 * opens drawer position 11. Robolectric does not run started IntentServices by itself, so a test
 * calls runServices after pressing any button that starts one. The notification test instead runs
 * the import on a thread of its own so that it can be stopped midway. Rows are addressed by their
 * index in the settings list.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.ManageSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Manage library (drawer position 11): jobs J17-J20, J22, J23, J25 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ManageLibraryTest {

    /**
     * These are short names for the three AlertDialog buttons passed to press and fileDialog.
     */
    private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    private static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
    private Context app;
    private ActivityMain main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // currentId is a static of ActivityMain, so it is reset here; otherwise a value set by an
        // earlier test would carry over.
        ActivityMain.currentId = 0;
        main = open(11);
    }

    /**
     * Reads the library back through the JSON export, in its order, so list assertions check the
     * order of books as well as the names.
     */
    private List<String> names() throws Exception {
        BookDatabase db = new BookDatabase(app);
        JSONArray books = db.exportBooksJson();
        db.close();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            names.add(books.getJSONObject(i).getString("bookname"));
        }
        return names;
    }

    private File[] backups() {
        // A backup is a file in the app's files directory whose name is this prefix followed by
        // the tag typed in the backup dialog.
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("b56734_"));
    }

    @Test
    public void customFieldNamesAreSavedShownAndReset() {
        // Row 1 opens the field names dialog. A blank writer name is saved as the default writer
        // label, not as a space.
        AlertDialog dialog = tap(main, 1);
        type(dialog.getWindow().getDecorView(), R.id.customize_bookName, "Title");
        type(dialog.getWindow().getDecorView(), R.id.customize_writer, " ");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.field_names_are_saved)));
        assertEquals("Title", PreferenceManager.getDefaultSharedPreferences(app).getString("custom_bookName", null));
        assertEquals(str(R.string.writer), PreferenceManager.getDefaultSharedPreferences(app).getString("custom_writer", null));

        // The screen at drawer position 4 shows the saved custom label in place of the default.
        main.selectFragment(4, null);
        idle();
        assertEquals("Title", ((TextView) main.findViewById(R.id.lab_bookName)).getText().toString());

        main.selectFragment(11, null);
        idle();
        // The neutral button of the field names dialog puts the default names back.
        press(tap(main, 1), NEUTRAL);
        assertEquals(str(R.string.bookname), PreferenceManager.getDefaultSharedPreferences(app).getString("custom_bookName", null));
    }

    @Test
    public void backupRestoreAndDeleteBackups() throws Exception {
        addBook("Emma", "");
        addBook("Ulysses", "");
        // Row 3 opens the backup dialog, whose suggested tag ends with the book count, here
        // _2books for two books.
        AlertDialog dialog = tap(main, 3);
        String name = ((TextView) dialog.findViewById(R.id.alert_input)).getText().toString();
        assertTrue(name, name.endsWith("_2books"));
        press(dialog, POSITIVE);
        // The backup is written by a service, so the file exists only after runServices.
        runServices();
        assertTrue(new File(app.getFilesDir(), "b56734_" + name).exists());

        // The table is emptied before the restore, so the names read afterwards must come from the
        // backup file.
        new BookDatabase(app).resetBookTable();
        // Row 4 lists the backups as radio buttons and restores the one selected; with one backup,
        // it is the first child.
        dialog = tap(main, 4);
        RadioGroup files = (RadioGroup) dialog.findViewById(R.id.allBackupFiles);
        assertEquals(name, ((RadioButton) files.getChildAt(0)).getText().toString());
        press(dialog, POSITIVE);
        runServices();
        assertEquals(Arrays.asList("Emma", "Ulysses"), names());

        dialog = tap(main, 3);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "second");
        press(dialog, POSITIVE);
        runServices();
        assertEquals(2, backups().length);
        // Row 8 lists the backups. After picking list position 1, the neutral button deletes one
        // backup and the first one is left, while the positive button deletes them all.
        dialog = tap(main, 8);
        dialog.getListView().performItemClick(null, 1, 1);
        press(dialog, NEUTRAL);
        assertEquals(1, backups().length);
        assertEquals("b56734_" + name, backups()[0].getName());
        press(tap(main, 8), POSITIVE);
        assertEquals(0, backups().length);
    }

    @Test
    public void periodicBackupIsScheduledRunsAndIsCancelled() {
        AlertDialog dialog = tap(main, 3);
        // Ticking the box with period 3 and spinner position 0 must give a repeating interval of
        // three hours, so position 0 is hours.
        CheckBox auto = (CheckBox) dialog.findViewById(R.id.enableAutoBackup);
        auto.performClick();
        type(dialog.getWindow().getDecorView(), R.id.backupPeriod, "3");
        ((Spinner) dialog.findViewById(R.id.backupResolution)).setSelection(0);
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.periodic_database_backup_scheduled)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The test expects request code 5001 on the alarm's PendingIntent. Firing the alarm and
        // running the started services makes a backup of the now empty library, whose tag ends in
        // _0books.
        assertEquals(5001, shadowOf(alarm.operation).getRequestCode());
        alarms.fireAlarm(alarm);
        idle();
        runServices();
        assertEquals(1, backups().length);
        assertTrue(backups()[0].getName().endsWith("_0books"));

        dialog = tap(main, 3);
        auto = (CheckBox) dialog.findViewById(R.id.enableAutoBackup);
        assertTrue(auto.isChecked());
        // Unticking the box cancels the alarm at once and saves false under
        // schedule_database_backup, without any button being pressed.
        auto.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("schedule_database_backup", true));

        // months are of 30 days, as the list shows
        dialog = tap(main, 3);
        ((CheckBox) dialog.findViewById(R.id.enableAutoBackup)).performClick();
        type(dialog.getWindow().getDecorView(), R.id.backupPeriod, "2");
        ((Spinner) dialog.findViewById(R.id.backupResolution)).setSelection(3);
        press(dialog, POSITIVE);
        assertEquals(2 * 30 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    /** The file dialog with a path and a format (a radio text), closed by a button. */
    private void fileDialog(String file, String format, int button) {
        // Row 5 opens the file dialog: the positive button imports and the negative button
        // exports. The format is chosen by matching a radio button's text, and when no text
        // matches, the dialog's own choice stays.
        AlertDialog dialog = tap(main, 5);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, file);
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.allBackupFiles);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(format)) {
                group.check(group.getChildAt(i).getId());
            }
        }
        press(dialog, button);
        // Runs the import or export service the button started, if there is one.
        runServices();
    }

    /** Exports the library in one format, empties it and imports the file back. */
    private void roundTrip(String format, String file) {
        // Exports, empties the table and imports the same file, so whatever is still there
        // afterwards was both written and read back.
        fileDialog(file, format, NEGATIVE);
        new BookDatabase(app).resetBookTable();
        fileDialog(file, format, POSITIVE);
    }

    @Test
    public void fileExportAndImportInDownloads() throws Exception {
        // A bare file name is resolved in the public Downloads directory, and the import reports
        // its record count in a toast.
        addBook("Dune", "9780441013593");
        roundTrip("Comma", "books.csv");
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "books.csv");
        assertTrue(exported.exists());
        assertEquals(Arrays.asList("Dune"), names());
        assertEquals(str(R.string.x_records_imported, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roundTripsKeepSeparatorsAndQuotesInFields() throws Exception {
        // The titles contain a comma, a pipe and quotes, one per format under test.
        // LibrarySupport.addBook is used to set shelfno and libid, which ManageSupport.addBook
        // cannot set.
        addBook("War, and Peace", "");
        addBook("Either|Or", "");
        addBook("The \"Idiot\"", "");
        LibrarySupport.addBook("bookname", "Shelved", "shelfno", "A,1|2", "libid", "L|3,4");
        roundTrip("Comma", "c.csv");
        assertTrue(names().contains("War, and Peace"));
        roundTrip("Pipe", "p.txt");
        assertTrue(names().contains("Either|Or"));
        roundTrip("Tab", "t.txt");
        assertTrue(names().contains("The \"Idiot\""));
        // After three round trips there are still 4 books, so no row was split, merged or lost.
        assertEquals(4, countBooks());
        BookDatabase db = LibrarySupport.db();
        String kept = db.exportBooksJson().toString();
        db.close();
        // Checks on the JSON export that the commas and pipes inside shelfno and libid came
        // through every format unchanged.
        assertTrue(kept, kept.contains("\"shelfno\":\"A,1|2\"") && kept.contains("\"libid\":\"L|3,4\""));
    }

    @Test
    public void tappingTheNotificationStopsAFileImport() throws Exception {
        StringBuilder rows = new StringBuilder("bookname");
        // Twenty thousand rows keep the import busy long enough for the stop to arrive mid-run.
        // The test then expects no book to be kept.
        for (int i = 0; i < 20000; i++) {
            rows.append("\nBook ").append(i);
        }
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "many.csv").toPath(),
                rows.toString().getBytes());
        AlertDialog dialog = tap(main, 5);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "many.csv");
        press(dialog, POSITIVE);
        // the service works on its own thread, as on a device, while the user taps its notification
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built by hand from the intent the dialog started, not through
        // runServices, so onHandleIntent can run on another thread while the main thread sends the
        // stop.
        ServiceClassImportExport service = Robolectric.buildIntentService(ServiceClassImportExport.class, intent).create().get();
        Thread worker = new Thread(() -> {
            // Gives the worker thread a looper, which a plain Java thread does not have.
            Looper.prepare();
            service.onHandleIntent(intent);
        });
        worker.start();
        Intent stop = new Intent("com.selledor.mylibman.ServiceClassImportExport.STOPIMEX");
        // Waits until the service has registered a receiver for the stop action; a broadcast sent
        // before then would reach no one.
        TestSupport.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(stop).isEmpty());
        app.sendBroadcast(stop);
        idle();
        // join waits for the import to return after the stop, and onDestroy is then called as the
        // system would call it.
        worker.join();
        service.onDestroy();
        assertEquals(0, countBooks());
        assertEquals(str(R.string.operation_terminated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteByIdsAndRangesThenAllTidiesTheCache() throws Exception {
        // Six books get ids 1 to 6, so the typed list 1, 3-5 names four of them, the range being
        // inclusive.
        for (int i = 1; i <= 6; i++) {
            addBook("Book " + i, "");
        }
        // No book has id 99, so this cover is an orphan. The delete clears it from the cache,
        // though not at once, hence the waitFor.
        File orphan = new CoverCache(app).getCoverFile("99_Gone");
        new FileOutputStream(orphan).close();
        // Row 7 deletes by the typed id list: ids 1, 3, 4 and 5 go, and books 2 and 6 stay.
        AlertDialog dialog = tap(main, 7);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "1, 3-5");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.x_records_deleted, 4)));
        assertEquals(Arrays.asList("Book 2", "Book 6"), names());
        TestSupport.waitFor(() -> !orphan.exists());

        // The neutral button deletes every book and empties the whole cache, including a cover
        // whose book still exists.
        new FileOutputStream(new CoverCache(app).getCoverFile("6_Book 6")).close();
        press(tap(main, 7), NEUTRAL);
        assertEquals(0, countBooks());
        assertEquals(0, new File(new CoverCache(app).getCachePath()).listFiles().length);
    }

    @Test
    public void idListRules() throws Exception {
        for (int i = 1; i <= 3; i++) {
            addBook("Book " + i, "");
        }
        AlertDialog dialog = tap(main, 7);
        // Input that is not an id list shows the error and deletes nothing.
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "x");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.unexpected_error)));
        assertEquals(3, countBooks());

        dialog = tap(main, 7);
        // A range written high to low, 5-3, deletes nothing here, not even book 3, so only id 2 is
        // deleted.
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "5-3, 2");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.x_records_deleted, 1)));
        assertEquals(Arrays.asList("Book 1", "Book 3"), names());
    }

    @Test
    public void coverCacheDialogPurgeAndOptimize() throws Exception {
        // Key 77 matches no book and no wishlist item, while the other two covers belong to a book
        // and to a wishlist item.
        long book = addBook("Kept", "");
        BookDatabase db = new BookDatabase(app);
        HashMap<String, String> wish = new HashMap<>();
        wish.put("bookname", "Wished");
        wish.put("writer", "");
        wish.put("genre", "");
        wish.put("isbn", "");
        long wished = db.insertWishlistItem(wish);
        db.close();
        CoverCache cache = new CoverCache(app);
        File bookCover = cache.getCoverFile(book + "_Kept");
        File wishCover = cache.getCoverFile(wished + "_Wished");
        File orphan = cache.getCoverFile("77_Orphan");
        // Each file is 2048 bytes, so the three together show as 6KB in the dialog.
        for (File f : new File[]{bookCover, wishCover, orphan}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[2048]);
            }
        }

        AlertDialog dialog = tap(main, 10);
        assertEquals(cache.getCachePath(), ((TextView) dialog.findViewById(R.id.selectedLocation)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.filesInCache)).getText().toString());
        assertEquals("6KB", ((TextView) dialog.findViewById(R.id.cacheSize)).getText().toString());
        // The positive button removes only the orphan and keeps the covers of both the book and
        // the wishlist item. Its toast comes later, so the test waits for it.
        press(dialog, POSITIVE);
        String optimized = str(R.string.cache_is_now_optimized, 1, 1);
        TestSupport.waitFor(() -> optimized.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bookCover.exists() && wishCover.exists() && !orphan.exists());

        // The negative button clears the whole cache, covers in use included.
        press(tap(main, 10), NEGATIVE);
        assertTrue(shows(main, str(R.string.cache_is_now_cleared)));
        assertEquals(0, new File(cache.getCachePath()).listFiles().length);
    }

    @Test
    public void sampleFileIsCopiedToDownloads() throws Exception {
        // Row 12 lists sample files, and list position 1 copies sample_pipe.txt into Downloads.
        AlertDialog dialog = tap(main, 12);
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        File sample = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sample_pipe.txt");
        assertTrue(shows(main, str(R.string.file_downloaded_as_x, sample.getAbsolutePath())));

        // the sample imports as it is
        fileDialog("sample_pipe.txt", "Pipe", POSITIVE);
        assertTrue(names().contains("The Hobbit"));
    }

    @Test
    public void harmlessMistakes() {
        AlertDialog dialog = tap(main, 3);
        // Each mistake only shows a message: an empty tag, a blank path, a missing file, and a
        // sync address given without a secret key.
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.you_must_enter_a_tag)));

        fileDialog(" ", "Comma", POSITIVE);
        assertTrue(shows(main, str(R.string.a_valid_location_is_required)));
        fileDialog("missing.csv", "Comma", POSITIVE);
        assertTrue(shows(main, str(R.string.file_does_not_exist)));

        dialog = tap(main, 6);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "http://localhost/transfer");
        press(dialog, POSITIVE);
        assertTrue(shows(main, str(R.string.provide_both_url_and_secret_key)));
        // No service is queued, so the sync was refused before any service started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
