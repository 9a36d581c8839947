/*
 * Runs the app from the launcher through its screens inside Robolectric, with native graphics on a
 * 400 by 720 dp screen, to print and picture them rather than to assert anything. start opens the
 * splash, answers its sample-data question if one is shown and waits for the splash to start an
 * activity. It then builds ActivityMain from that intent and selects each drawer entry in turn.
 * After each step show walks the visible view tree for its text with collectText and renders the
 * same tree to a PNG.
 */
package com.selledor.mylibman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the test run): the host's part. It starts the launcher activity
 * as the system does, answers the sample-data question (-Danswer=yes|no), follows the app to
 * ActivityMain and opens each drawer entry, printing what each screen shows and saving a PNG of it
 * under target/screens/. Run: mvn -q test -Dtest=StartApp [-Danswer=no]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServices.start();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        show("splash", splash.getWindow().getDecorView());
        Dialog question = ShadowDialog.getLatestDialog();
        if (question != null && question.isShowing()) {
            show("splash-question", question.getWindow().getDecorView());
            // Any value other than "no", including an unset property, answers yes.
            boolean yes = !"no".equals(System.getProperty("answer"));
            ((AlertDialog) question).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        Intent next = null;
        // Up to 600 rounds of 100 ms looper time plus 50 ms of real sleep, which gives background
        // threads time to finish. The loop ends as soon as the splash has started an activity.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Building ActivityMain from the intent the splash sent gives it the same extras a real
        // launch would.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show("main", main.getWindow().getDecorView());
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        show("drawer", main.getWindow().getDecorView());
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        for (int position = 0; position < drawer.getAdapter().getItemCount(); position++) {
            // Only rows whose view type is 2 or more are selected; rows with lower types are
            // skipped.
            if (drawer.getAdapter().getItemViewType(position) >= 2) {
                main.selectFragment(position, null);
                // Two seconds of looper time let the selected screen load before it is captured.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                show("drawer-" + position, main.getWindow().getDecorView());
            }
        }
    }

    private static void show(String name, View root) throws Exception {
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("=== " + name + " ===\n" + text);
        // The bitmap takes the root view's laid-out size. Bitmap.createBitmap throws if either
        // side is zero, so the view must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so compress ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that appends the non-empty text of each visible TextView, indented two
     * spaces, one per line.
     */
    private static void collectText(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden parts
        // add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
