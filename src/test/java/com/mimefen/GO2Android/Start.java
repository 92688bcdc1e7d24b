/*
 * Launches the app's launcher activity under Robolectric and renders its screen to a PNG. main
 * runs the launch test through JUnitCore, prints the first failure's trace, and exits with 0 on
 * success or 1 otherwise. launch resolves the launcher intent from the package manager, builds and
 * sets up that activity, and lets queued main-thread work run. It then draws the window's decor
 * view into a bitmap, which the NATIVE graphics mode fills with real pixels.
 */
package com.mimefen.GO2Android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: plays the host's part under Robolectric. It launches the app as Android's
 * launcher does, from the launcher intent that the manifest declares, and saves a picture of the
 * screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // The test runs in-process here, so Robolectric sets up its environment just as it does
        // under a test build.
        Result result = JUnitCore.runClasses(Start.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures().get(0).getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is taken by name from the intent's component, so whatever the
        // manifest declares as the launcher is started.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // Idling the main looper runs work posted during setup, so the screen is drawn in its
        // settled state.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha, one bitmap pixel per view pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + main.getName() + " titled \"" + activity.getTitle() + "\"; screen saved to target/screen.png");
    }
}
