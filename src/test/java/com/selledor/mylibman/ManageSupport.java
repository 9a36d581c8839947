/*
 * Acts on a live ActivityMain the way a user would: it opens a drawer screen, taps a row of its
 * settings list, types into fields and presses dialog buttons. Each acting step idles the main
 * looper afterwards so its results are in place. Robolectric does not run started services by
 * itself, so runServices builds and runs each one in turn. shows and toast poll with real sleeps,
 * so results from other threads can be seen. The database helpers open a BookDatabase per call and
 * close it before returning.
 */
package com.selledor.mylibman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

/**
 * Steps shared by the Manage library and Server sync tests: open a screen of ActivityMain, tap a
 * Manage library row, press dialog buttons, run the services the app started (the system's part)
 * and look for a message on screen.
 */
final class ManageSupport {

    static ActivityMain open(int drawerPosition) {
        // Unlike LibrarySupport.start, this always selects the position, even the screen that
        // startup already shows.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.selectFragment(drawerPosition, null);
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the Manage library list; returns the dialog it opens. */
    static AlertDialog tap(Activity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.settings_list);
        // Passes the row as both position and id, which is what the list's click handler receives.
        list.performItemClick(null, row, row);
        idle();
        // Returns the latest dialog shown, which is an older one if the row opened none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Runs the services started so far, one after another, as the system would. */
    static void runServices() {
        Intent intent;
        // A service started while another runs joins the same queue, and the loop runs it too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // String.valueOf turns a missing component into the text null, so such an intent
            // matches neither branch and is dropped.
            String name = String.valueOf(intent.getComponent() == null ? null : intent.getComponent().getClassName());
            if (name.equals(ServiceClassImportExport.class.getName())) {
                ServiceClassImportExport s = Robolectric.buildIntentService(ServiceClassImportExport.class, intent).create().get();
                s.onHandleIntent(intent);
                // onDestroy follows onHandleIntent, as in an IntentService's own lifecycle.
                s.onDestroy();
            } else if (name.equals(ServiceClassCoverDownload.class.getName())) {
                ServiceClassCoverDownload s = Robolectric.buildIntentService(ServiceClassCoverDownload.class, intent).create().get();
                s.onHandleIntent(intent);
                s.onDestroy();
            }
            idle();
        }
    }

    /** True when the text appears in the activity's coordinator (a snackbar) within a few seconds. */
    static boolean shows(Activity main, String text) {
        StringBuilder seen = new StringBuilder();
        // Makes up to 150 tries. Each advances the main looper's clock by 100 ms and sleeps 60 ms
        // of real time, about 15 s of looper time and 9 s of wall time in all.
        for (int i = 0; i < 150; i++) {
            if (contains(main.findViewById(R.id.coordinatorLayout), text, seen)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On failure, prints every text that was seen, to show what appeared instead.
        System.err.println("not shown: " + text + "; seen: " + seen);
        return false;
    }

    /** Waits until a toast with the text (or starting with it) is shown. */
    static void toast(String start) {
        try {
            // A timeout is rethrown with the latest toast text attached.
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
        } catch (AssertionError e) {
            throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    private static boolean contains(View view, String text, StringBuilder seen) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Records each text once for the failure report, skipping any text already present as a
        // substring of what was seen.
        if (view instanceof TextView && seen.indexOf(((TextView) view).getText().toString()) < 0) {
            seen.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text, seen)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String str(int id, Object... args) {
        // Formats the string resource with the arguments, so expected texts follow the app's own
        // resources.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static long addBook(String name, String isbn) {
        HashMap<String, String> map = new HashMap<>();
        map.put("bookname", name);
        // Every book also gets a writer built from its name; insertBook returns the new row id.
        map.put("writer", "Writer of " + name);
        map.put("isbn", isbn);
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        long id = db.insertBook(new Book(map));
        db.close();
        return id;
    }

    static int countBooks() {
        BookDatabase db = new BookDatabase(RuntimeEnvironment.getApplication());
        int n = db.countBooks();
        db.close();
        return n;
    }
}
