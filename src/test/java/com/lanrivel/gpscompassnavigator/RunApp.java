/*
 * Boots the app once under Robolectric from a plain main method and reports what the first real
 * screen shows. main stores the coordinates in a system property and runs the run test through
 * JUnitCore. run starts the app, feeds one fix, prints every visible text and renders the window
 * into a PNG.
 */
package com.lanrivel.gpscompassnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone does, under Robolectric: the launcher's SplashActivity, the navigator
 * it opens, the location permissions granted, one GPS fix from the command line
 * ("latitude longitude"). Prints the screen's texts and writes target/screen.png.
 * Robolectric boots only through a JUnit runner, so main() hands this class to JUnitCore; it is
 * not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

    public static void main(String[] args) {
        // With fewer than two arguments the default point is used. The property carries the pair
        // into the test, because JUnitCore creates the test instance on its own.
        System.setProperty("run.fix", args.length >= 2 ? args[0] + " " + args[1] : "52.5200 13.4050");
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit code is 0 only when the test passed, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppTestCase.LOCATION);
        Activity activity = AppTestCase.startApp();
        String[] latLon = System.getProperty("run.fix", "52.5200 13.4050").split(" ");
        AppTestCase.feedFix(AppTestCase.fix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
        View decor = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getSimpleName());
        printTexts(decor);
        // Math.max keeps each side at least 1, because createBitmap rejects a zero width or height
        // when the window has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/screen.png " + decor.getWidth() + "x" + decor.getHeight());
    }

    private static void printTexts(View view) {
        // Only shown, non-empty texts are printed, so hidden views and blank labels stay out of
        // the output.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
