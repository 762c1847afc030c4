package com.cmcm.multiaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.sandbox.PluginManagerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Starts the app with Robolectric as its host (README, "Starting the app"); kept out of the plain
 * test run:
 *     mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric boots the application that the manifest names; this then does for its services what
 * Android would, opens the launcher activity, prints its texts with their view ids and saves the
 * window as target/start-app.png. The stand-in server (stubs/) answers the cloud and report calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {
    /**
     * Installed before getApplication below: with the lazy application the app is only created
     * there, so these apps are already on the device when its onCreate runs.
     */
    private static final String[] DEVICE_APPS = {"com.whatsapp", "com.facebook.katana", "com.android.chrome"};

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void start() throws Exception {
        for (String pkg : DEVICE_APPS) {
            TestHost.installApp(pkg);
        }
        System.out.println("Installed on the device: " + String.join(", ", DEVICE_APPS));
        // The first call creates and boots the application that the manifest names.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Booted from the manifest: " + app.getClass().getName());

        // Keyed by each service's class name; the same map goes to runStartedServices, which hands
        // over the starts sent to these instances since.
        Map<String, Service> running = TestHost.startServices();
        // the services' delayed work (the notification refresh, the scheduled pulls) comes due
        TestHost.letTimePass(Duration.ofSeconds(5));
        // Delivers the service starts that the five seconds of delayed work have sent.
        TestHost.runStartedServices(running);
        System.out.println("Services running (" + PluginManagerService.class.getSimpleName()
                + " bound, the others started): " + String.join(", ", running.keySet()));
        // the pulls run on the scheduler's worker: done once the stand-in server is quiet for 2 s
        server.awaitQuiet(2000);
        System.out.println("Stand-in server's requests: " + server.server.requests);
        List<String> stored = new ArrayList<String>();
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("appclone_cloud_")) {
                stored.add(name);
            }
        }
        // File.list gives no set order; sorting keeps the printed line the same from run to run.
        Collections.sort(stored);
        System.out.println("Cloud files stored: " + String.join(", ", stored));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Throws NullPointerException when the manifest gives the app's own package no launcher
        // activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs what the first screen posted to the main looper, so the window is printed and drawn
        // with it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + cls.getName());

        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // There is no real window pass here, so the decor view is measured at exactly the display
        // size: 360dp by 640dp at xhdpi (x2) is 720 by 1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        // Printed only after layout, since isShown and getGlobalVisibleRect depend on it.
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if the target directory does
        // not exist.
        File png = new File("target/start-app.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window saved: " + png.getAbsolutePath());
    }

    /**
     * Depth first, in child order: prints each TextView that is shown, has a visible area and
     * non-empty text, with its resource entry name or "(no id)".
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            // getResourceEntryName throws Resources.NotFoundException for an id that is not a
            // resource, such as one set in code.
            String id = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
