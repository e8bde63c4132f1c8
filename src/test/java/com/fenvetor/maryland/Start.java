/*
 * Drives the app by hand instead of asserting anything: each step runs, then the main looper is
 * idled or Host.run() is called so posted work completes before the next step reads the screen.
 * Play is pressed only after the first host.run(), and five seconds of looper time pass before the
 * last picture. The finally block destroys the Host and stops the server even when a step throws,
 * so the fixed port is released. NATIVE graphics mode is what lets draw() produce real pixels.
 */
package com.fenvetor.maryland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.RadioServer;

/**
 * The start command (README): the host's part of running the app. It starts the radio stand-in,
 * launches the home activity as the launcher does and, given -Dstation=Radio1310NN, taps that
 * station's row and presses play. Each screen's visible text is printed and its picture written
 * to target/NAME.png.
 * Not part of the test run: surefire excludes it unless -Dtest=Start names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the radio.port system property and falls back to
        // RadioServer.DEFAULT_PORT, so unlike the tests the server listens on a known port.
        RadioServer radio = RadioServer.start(Integer.getInteger("radio.port", RadioServer.DEFAULT_PORT));
        Host host = new Host();
        try {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity home = show(launch);
            print(home);
            String station = System.getProperty("station");
            // With no station, or an empty one, the run ends after the home screen; the finally
            // block still cleans up.
            if (station == null || station.isEmpty()) {
                return;
            }
            // The station's media is registered with the server before its row is tapped and its
            // screen opened.
            HostedStation.registerMedia(radio, station);
            Activity screen = show(HostedStation.tap(home, station));
            // The station's manager loads or expands its playlist; AudioService is bound.
            host.run();
            screen.findViewById(R.id.play).performClick();
            host.run();
            // Robolectric's main looper stays paused, so idleFor moves its clock five seconds
            // ahead and runs the delayed updates due in that span before the screen is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            print(screen);
        } finally {
            host.destroy();
            radio.stop();
        }
    }

    /** Starts the activity that the intent names, as the system would. */
    private static Activity show(Intent intent) throws Exception {
        // The activity class is loaded from the intent's explicit component, so an intent without
        // one throws here. setup() takes the activity through create, start and resume, and idle()
        // then runs what those steps posted.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("=== " + name);
        View root = activity.getWindow().getDecorView();
        printText(root);
        // The bitmap is sized to the laid-out decor view; createBitmap throws on a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/" + name + ".png)");
    }

    private static void printText(View view) {
        // A view that is not VISIBLE cuts off its whole subtree. Otherwise non-empty TextViews
        // print in depth-first order, parents before their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
