package com.renbevia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the server stand-in and MainActivity under Robolectric outside of a test suite, lets the main looper run
 * for -Dlaunch.seconds (default 8), prints the view tree and writes a screenshot (-Dlaunch.png).
 * Not matched by surefire's default includes, so a plain `mvn test` skips it: `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // The property is set before runClasses so that the test, which reads it through
        // Integer.getInteger, sees it. A value that is not a number makes getInteger fall back to
        // the default 8.
        if (args.length > 0) System.setProperty("launch.seconds", args[0]);
        // Going through JUnitCore, rather than calling launch directly, lets RobolectricTestRunner
        // set up the Android sandbox and the native graphics mode that the class declares.
        Result r = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        // Robolectric's sandbox keeps a non-daemon main thread alive, so exit explicitly.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = AppHarness.startApp().get();
        // With the default, this is run(8000): 160 rounds, each idling the looper for 50 ms and
        // then sleeping 50 ms.
        AppHarness.run(1000L * Integer.getInteger("launch.seconds", 8));
        View decor = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName() + " (user id: " + activity.GetPrefs().GetLocalUserID() + ")");
        dump(decor, "");
        File png = new File(System.getProperty("launch.png", "target/screenshots/MainActivity.png"));
        // getAbsoluteFile makes sure that a bare file name given in -Dlaunch.png still has a
        // parent folder to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        // The bitmap takes the decor view's laid-out size, which setup() in startApp has already
        // measured.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (OutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per view, depth first, with each child indented two spaces more than its
     * parent. A line holds the class name, the resource name or hex id, left and top, the size, an
     * invisible mark and any text.
     */
    private static void dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" @").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
          .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) sb.append(" invisible");
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
