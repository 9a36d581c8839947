/*
 * Sets up books and screens for the My library, add/edit and find-books tests, then reads back
 * what the user would see. Books go straight into BookDatabase, and ActivityMain is started on a
 * chosen drawer screen. Snackbars are read, or clicked, by walking the view tree, and alert
 * dialogs are answered by button. Every step that may post work to the main thread is followed by
 * idle(), which runs the main looper's queued tasks so that views and dialogs are up to date
 * before the caller reads them.
 */
package com.selledor.mylibman;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Shared steps of the My library, add/edit and find-books tests. */
final class LibrarySupport {

    /**
     * Uses commit, which writes at once, rather than apply, so the setting is in place before the
     * app reads it.
     */
    static void coverDownloads(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefAsyncCoverDownload", on).commit();
    }

    static BookDatabase db() {
        return new BookDatabase(RuntimeEnvironment.getApplication());
    }

    /** Adds a library book from key/value pairs of the Book map; returns its id. */
    static int addBook(String... keyValues) {
        HashMap<String, String> values = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        BookDatabase db = db();
        // insertBook returns a long row id, and the cast to int fits the small ids these tests
        // use.
        int id = (int) db.insertBook(new Book(values));
        db.close();
        return id;
    }

    static Book book(int id) {
        BookDatabase db = db();
        // Direction 2 returns the book with this id itself; for a deleted id the returned book has
        // id 0, which the delete test checks.
        Book book = db.getNeighbourBook(id, 2);
        db.close();
        return book;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (My library first) and shows the screen of the drawer position. */
    static ActivityMain start(int position) {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // Position 2 is the screen shown at startup, so it is not selected again.
        // executePendingTransactions makes the fragment exist before the caller looks it up by
        // tag.
        if (position != 2) {
            activity.selectFragment(position, null);
        }
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the snackbars shown; clicks the one equal to click, if any. */
    static String snackbars(ActivityMain activity, String click) {
        idle();
        StringBuilder text = new StringBuilder();
        // The idle before lets a pending snackbar appear, and the idle after runs whatever a click
        // set off.
        collect(activity.findViewById(R.id.coordinatorLayout), false, text, click);
        idle();
        return text.toString();
    }

    static String snackbars(ActivityMain activity) {
        return snackbars(activity, null);
    }

    private static void collect(View view, boolean inSnackbar, StringBuilder text, String click) {
        // Once a Snackbar.SnackbarLayout has been met, every TextView below it counts, the action
        // button included. That is how a click by text reaches an action such as Jump.
        inSnackbar |= view instanceof Snackbar.SnackbarLayout;
        if (inSnackbar && view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
            if (((TextView) view).getText().toString().equals(click)) {
                view.performClick();
            }
        }
        // The loop condition tests for ViewGroup first, so a leaf view has no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), inSnackbar, text, click);
        }
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the latest dialog with the button; returns its title. */
    static String answer(int button) {
        AlertDialog dialog = dialog();
        // The title is read before the click, because the click closes the dialog.
        String title = ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
        dialog.getButton(button).performClick();
        idle();
        return title;
    }

    static String confirm() {
        return answer(DialogInterface.BUTTON_POSITIVE);
    }
}
