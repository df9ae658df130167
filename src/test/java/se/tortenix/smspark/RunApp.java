/*
 * Runs the app from a plain main method and dumps its resting screen. main hands the single JUnit
 * test to JUnitCore and exits with its outcome. The test starts the Application through AppHost
 * using the app.url system property. It then follows the launcher intent with AppHost.follow until
 * a screen stays open, walks that screen's decor view recursively with print and idName, and draws
 * the same view into a bitmap. The bitmap is written to the PNG path passed on the command line or
 * to the default path.
 */
package se.tortenix.smspark;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a tap on its launcher icon would, with Robolectric as the Android host: the
 * Application named in the manifest, the launcher intent, then each activity that the open screen
 * starts until one stays open; prints that screen's view tree with its texts and saves a PNG of it.
 * Not part of `mvn test`: `mvn -B -q test-compile exec:exec@app [-Dapp.url=URL]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    public static void main(String[] args) {
        // the test below runs in Robolectric's own class loader: values go over as system properties
        if (args.length > 0) System.setProperty("runapp.png", args[0]);
        // JUnitCore honours the RunWith annotation, so open runs inside Robolectric even though
        // main starts it from a plain JVM.
        Result result = new JUnitCore().run(RunApp.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Exits 0 only when the test passed, so an exec step that runs this fails on a broken
        // start; each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        Application app = AppHost.start(System.getProperty("app.url", ""));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        Activity activity = AppHost.follow(intent);
        System.out.println("screen: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size, so the PNG has the same pixels as the
        // bounds that print reports for the root.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A path given as the first program argument reaches here through the runapp.png property;
        // without one the image goes to target/screen.png.
        String png = System.getProperty("runapp.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    static String idName(View v) {
        int id = v.getId();
        // Resource ids have a nonzero top byte and are named through the resources: an id such as
        // 0x7f0a0012 shifts down to 0x7f and is looked up. A generated id such as 5 shifts to 0
        // and prints as 5.
        if ((id >>> 24) == 0) return String.valueOf(id); // View.generateViewId(): not a resource
        return v.getResources().getResourceEntryName(id);
    }

    static void print(View v, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree, so the dump
        // lists only what can be drawn.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + idName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Each line holds the simple class name, an optional #id, an optional quoted text and the
        // bounds relative to the parent. An example is TextView #title "Hi" [0,48 320x40].
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children print two spaces deeper than their parent, so nesting shows as indentation.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
