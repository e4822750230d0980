/*
 * Builds the manifest's launcher activity under Robolectric with native rendering. It draws the
 * activity's decor view, and any showing dialog centred on top, into one bitmap, then walks the
 * same view trees depth-first to print their texts. The server has to start before the activity is
 * built, and the main looper has to be drained before anything is read.
 */
package com.zalvivex.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README: `mvn -B test -Dtest=AppStart`): launches the manifest's launcher
 * activity as Android would, with the stand-in server running and app.server pointing at it, then saves the
 * screen as target/app-start.png and prints the texts it shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // StandIn.start() runs before the activity exists, so work done during creation can
        // already reach the server.
        System.out.println("stand-in server: " + standin.StandIn.start());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent's component names the class, and asSubclass throws ClassCastException
        // unless that class is an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() moves the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks still queued on the main looper, such as posted work that opens a dialog, so
        // they finish before the capture.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // Returns the most recently created dialog or null, and it is used only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        save(screen, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, new File("target/app-start.png"));
        System.out.println("screen of " + launcher.getName() + ":");
        print(screen);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("saved target/app-start.png");
    }

    private static void save(View screen, View dialog, File file) throws Exception {
        // createBitmap rejects zero sizes, so a view never laid out (0×0) yields a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Centres the dialog: with a screen 1080 wide and a dialog 900 wide, it is drawn from
            // x = 90.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are printed, while empty texts
        // are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
