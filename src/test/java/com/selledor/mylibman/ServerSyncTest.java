/*
 * Drives the server features end to end with Robolectric. Each test opens ActivityMain on a screen
 * through the ManageSupport helpers, types into its views or dialogs and presses buttons. It then
 * runs the queued work with runServices or idle before checking toasts, screen text, the book
 * table, preferences or scheduled alarms. setUp starts StandInServices, which the server calls and
 * the billing bind go to, resets ActivityMain.currentId and stores a per-instance library name
 * that the tests use. The helpers webTransfer, accountDialog and schedule bundle the tap sequences
 * that several tests repeat.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.ManageSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;


/** Web transfer (J21), cover download (J24) and the Server sync screen (J26) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    /**
     * Short names for the dialog buttons. In webTransfer the positive button sends the local books
     * and the negative one fetches them back, as the toasts in webTransferRoundTripAndWrongSecret
     * show.
     */
    private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    private Context app;
    /**
     * System.nanoTime gives each test instance its own library name, so records one test leaves on
     * the server under its name are not read back by another.
     */
    private final String library = "club" + System.nanoTime();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServices.start();
        // Resets the static ActivityMain.currentId, which would otherwise keep the value left by
        // an earlier test in the same JVM.
        ActivityMain.currentId = 0;
        // commit writes synchronously, so the name is in the preferences before any screen that
        // reads saved_library_name is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("saved_library_name", library).commit();
    }

    /**
     * Fills the dialog that tap(main, 6) returns with the transfer URL and the secret, then
     * presses the given button. It runs the queued service work so the transfer has finished and
     * its toast is up when the caller checks.
     */
    private void webTransfer(ActivityMain main, String secret, int button) {
        AlertDialog dialog = tap(main, 6);
        type(dialog.getWindow().getDecorView(), R.id.alert_input, "http://localhost/transfer");
        type(dialog.getWindow().getDecorView(), R.id.secretkey, secret);
        press(dialog, button);
        runServices();
    }

    @Test
    public void webTransferRoundTripAndWrongSecret() {
        // The second title carries a comma, so the round trip also covers a title with a comma in
        // it.
        addBook("Web one", "");
        addBook("Web, two", "");
        ActivityMain main = open(11);
        webTransfer(main, "s3cret", POSITIVE);
        toast("Replaced: 2 books added");

        // Emptying the local table means the two books counted after the download can only have
        // come from the server.
        new BookDatabase(app).resetBookTable();
        webTransfer(main, "s3cret", NEGATIVE);
        toast(str(R.string.x_records_imported, 2));
        assertEquals(2, countBooks());

        // With a wrong secret the server refuses the download, and the local table keeps its two
        // books.
        webTransfer(main, "wrong", NEGATIVE);
        toast("Wrong secret key for library '" + library + "'");
        assertEquals(2, countBooks());
    }

    @Test
    public void downloadAllCoversFetchesEveryBookWithAnIsbn() {
        // The first ISBN has a cover to fetch and the second has none, so one file must be written
        // and the other must not exist.
        long withCover = addBook("To Kill a Mockingbird", "9780060935467");
        long unknown = addBook("Unknown", "9780000000002");
        ActivityMain main = open(11);
        tap(main, 11);
        runServices();
        toast(str(R.string.download_completed));
        CoverCache cache = new CoverCache(app);
        // Cover files are named by book id, an underscore and the title; for example, id 1 gives
        // "1_To Kill a Mockingbird".
        assertTrue(cache.getCoverFile(withCover + "_To Kill a Mockingbird").length() > 0);
        assertFalse(cache.getCoverFile(unknown + "_Unknown").exists());
    }

    @Test
    public void keysAreSavedAndSyncNowIsRefused() {
        ActivityMain main = open(10);
        // Clearing the preferences after opening removes the library name stored in setUp. With
        // the field also empty, the fab click is refused with the must-save message.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        type(main.getWindow().getDecorView(), R.id.libraryName, "");
        main.findViewById(R.id.fab).performClick();
        assertTrue(shows(main, str(R.string.must_save_library_name_admin_user_key)));

        type(main.getWindow().getDecorView(), R.id.libraryName, library);
        // The spaces around the user key check that saving trims it to "user-key".
        type(main.getWindow().getDecorView(), R.id.userKey, " user-key ");
        shadowOf(main).clickMenuItem(R.id.saveTokens);
        assertTrue(shows(main, str(R.string.keys_are_saved)));
        assertEquals("user-key", PreferenceManager.getDefaultSharedPreferences(app).getString("saved_user_key", null));
        assertEquals(library, PreferenceManager.getDefaultSharedPreferences(app).getString("saved_library_name", null));

        main.findViewById(R.id.fab).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 0 of the fab's list needs an admin key, which this test never saves, so it is
        // refused on the device.
        options.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(shows(main, str(R.string.requires_library_name_admin_key)));

        main.findViewById(R.id.fab).performClick();
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 2 does reach the server, which refuses the download because this library has no
        // licence.
        options.getListView().performItemClick(null, 2, 2);
        idle();
        runServices();
        toast("Library '" + library + "' is not licensed: server sync download refused");
    }

    /**
     * Opens the account dialog from the getTokens menu item, fills in email, password and library
     * name, checks one licence radio button and presses OK. The dialog is returned so a caller can
     * check whether it closed.
     */
    private AlertDialog accountDialog(ActivityMain main, String email, String password, String name, int choice) {
        shadowOf(main).clickMenuItem(R.id.getTokens);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.alertUserEmail, email);
        type(dialog.getWindow().getDecorView(), R.id.alertPassword, password);
        type(dialog.getWindow().getDecorView(), R.id.alertLibraryName, name);
        ((RadioGroup) dialog.findViewById(R.id.licenseChoice)).check(choice);
        dialog.getButton(POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void accountDialogChecksAndKeyServerRefusal() {
        ActivityMain main = open(10);
        accountDialog(main, "not an email", "pw", library, R.id.radioCreate);
        assertTrue(shows(main, str(R.string.enter_a_valid_email_address)));
        // A password of one space is refused, so a blank password does not pass.
        accountDialog(main, "reader@mail.example", " ", library, R.id.radioCreate);
        assertTrue(shows(main, str(R.string.invalid_password)));
        accountDialog(main, "reader@mail.example", "pw", "", R.id.radioCreate);
        assertTrue(shows(main, str(R.string.invalid_library_name)));
        // With checkExpiry an empty library name is accepted: the dialog closes and the request
        // goes to the key server. The server refuses request type 5, and no admin key is saved.
        AlertDialog dialog = accountDialog(main, "reader@mail.example", "pw", "", R.id.checkExpiry);
        assertFalse(dialog.isShowing());
        assertTrue(shows(main, "No licence for reader@mail.example: key request type 5 refused, no paid subscription on record"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("saved_admin_key", ""));
    }

    @Test
    public void unpaidPurchaseEndsWithAMessage() {
        ActivityMain main = open(10);
        // Choosing a monthly licence starts a purchase through an intent sender with request code
        // 1001.
        accountDialog(main, "reader@mail.example", "pw", library, R.id.radioMonthly);
        ShadowActivity.IntentSenderRequest buy = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        // the store's part: the unpaid stand-in's purchase ends cancelled
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(shows(main, str(R.string.purchase_not_completed)));
    }

    /** A store where the purchase is paid: only a test says so. */
    private static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Holds the developer payload the app passed to getBuyIntent, so the test can send the
         * same payload back in the purchase data.
         */
        String payload;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            // Builds the buy-intent bundle exactly as IInAppBillingService.UnpaidStore does; only
            // the payload is recorded here.
            return new IInAppBillingService.UnpaidStore(RuntimeEnvironment.getApplication())
                    .getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    @Test
    public void paidPurchaseIsRefusedByTheKeyServer() throws Exception {
        PaidStore store = new PaidStore();
        // Same bind intent that StandInServices.start registers. It is set up after setUp, so the
        // activity opened next binds this store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        ActivityMain main = open(10);
        accountDialog(main, "reader@mail.example", "pw", library, R.id.radioYearly);
        // The payload must start with library, email and library, each followed by ">>"; the rest
        // is not checked. On failure the message shows the whole payload.
        assertTrue(store.payload, store.payload.startsWith(library + ">>reader@mail.example>>" + library + ">>"));
        // RESPONSE_CODE 0 with the payload echoed back lets the app pass the purchase to the key
        // server, which refuses request type 2.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("developerPayload", store.payload).toString());
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, data);
        assertTrue(shows(main, "No licence for reader@mail.example: key request type 2 refused, no paid subscription on record"));
    }

    @Test
    public void uploadAndDownloadSchedulesAreSetAndCancelled() {
        ActivityMain main = open(10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each row holds the checkbox id, the request code expected on the alarm's PendingIntent
        // and the "code" extra expected in its intent.
        int[][] boxes = {{R.id.periodicUpload, 1112, 1994}, {R.id.periodicDownload, 1111, 1993}};
        for (int[] box : boxes) {
            CheckBox check = (CheckBox) main.findViewById(box[0]);
            check.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // A period of 2 with spinner position 1 gives "2 days", so the repeat interval is 2 ×
            // INTERVAL_DAY = 172,800,000 ms.
            type(dialog.getWindow().getDecorView(), R.id.backupPeriod, "2");
            ((Spinner) dialog.findViewById(R.id.backupResolution)).setSelection(1);
            press(dialog, POSITIVE);
            assertTrue(check.getText().toString(), check.getText().toString().endsWith("2 days"));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(box[1], shadowOf(alarm.operation).getRequestCode());
            assertEquals(box[2], shadowOf(alarm.operation).getSavedIntent().getIntExtra("code", 0));

            // A second click on the checked box cancels the alarm, leaving none scheduled.
            check.performClick();
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
        // Defaults of true make these checks fail unless unchecking wrote false for both boxes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("schedule_server_upload", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("schedule_server_download", true));
    }

    /** Checks the box and schedules in its dialog. */
    private static void schedule(CheckBox check, String period, int unit) {
        // A click on an unchecked box opens the period dialog. The period and the unit position
        // are set before OK is pressed.
        check.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog.getWindow().getDecorView(), R.id.backupPeriod, period);
        ((Spinner) dialog.findViewById(R.id.backupResolution)).setSelection(unit);
        press(dialog, POSITIVE);
    }

    @Test
    public void scheduleIntervalsFollowTheListedUnitsAndAnEmptyPeriodSchedulesNothing() {
        ActivityMain main = open(10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // positions 0 and 3 of hours, days, weeks, months
        long[][] units = {{0, AlarmManager.INTERVAL_HOUR}, {3, 30 * AlarmManager.INTERVAL_DAY}};
        for (int box : new int[]{R.id.periodicUpload, R.id.periodicDownload}) {
            CheckBox check = (CheckBox) main.findViewById(box);
            for (long[] unit : units) {
                schedule(check, "2", (int) unit[0]);
                assertEquals(2 * unit[1], alarms.peekNextScheduledAlarm().getIntervalMs());
                // Unchecking cancels the alarm before the next unit is tried, so
                // peekNextScheduledAlarm sees only the new one.
                check.performClick();
            }
            // An empty period leaves the box unchecked and schedules no alarm.
            schedule(check, "", 1);
            assertFalse(check.isChecked());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
    }

    @Test
    public void anEmptyServerLibraryKeepsTheLocalBooks() throws Exception {
        // another device left the library on the server empty
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("s3cret".getBytes())));
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/transfer").openConnection();
        post.setDoOutput(true);
        // Posts an empty books array under this test's library name, the state another device
        // would have left.
        post.getOutputStream().write(new JSONObject().put("libraryname", library).put("secretkeymd5", md5)
                .put("books", new JSONArray()).put("header", new JSONObject()).toString().getBytes());
        // Reading the response makes HttpURLConnection send the request and wait for the server's
        // answer before the test goes on.
        post.getInputStream().close();
        addBook("Kept", "");
        // The download finds no records, shows the no-record toast and keeps the one local book
        // instead of emptying the table.
        webTransfer(open(11), "s3cret", NEGATIVE);
        toast(str(R.string.no_book_record_found_in_the_server));
        assertEquals(1, countBooks());
    }
}
