/*
 * Runs as a JUnit test under Robolectric, so the app gets an Android runtime on the JVM, and
 * native graphics make drawing produce real pixels. The stub's URL goes to AppTestSupport before
 * the main process starts. The variable `activity` is replaced each time an activity with an
 * explicit component is started, so the screenshot and the text dump come from the screen started
 * last.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.fenrovio.desktop.activity.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.CloudApiStub;

/**
 * The start command: starts the cloud stand-in, creates the main process's providers and opens
 * the manifest's launcher activity as a device does, lets it run for a few seconds, follows the
 * activities it starts, then saves a screenshot to target/screenshot.png and prints the texts on
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CloudApiStub server = new CloudApiStub();
        AppTestSupport.setApiUrl(server.url());
        // the process start: the main process's providers first, then the launcher activity
        AppTestSupport.startMainProcess();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // There are 40 rounds, each with 50 ms of real sleep and 100 ms of looper time. That gives
        // the stub's server threads and the app's background work about 2 s of real time, and runs
        // about 4 s of posted main-thread work.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only one started intent is taken per round. An intent with no component, such as an
            // implicit one, is skipped and the current activity is kept.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // the picture fills the whole 1080 by 1920 canvas.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, otherwise FileOutputStream throws and
        // server.stop() is never reached.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    /**
     * Walks the view tree depth first in child order. It prints each shown TextView whose text is
     * not empty, including subclasses such as Button, indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
