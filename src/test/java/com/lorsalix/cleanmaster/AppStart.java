/*
 * Plays the host's side of a launch in one loop. Every 50 ms it sleeps in real time and advances
 * the main looper by the same amount. It then answers a new permission request with a grant and
 * builds any activity of this package the app started. The loop ends three seconds after home
 * first becomes current, or after sixty seconds in all.
 */
package com.lorsalix.cleanmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app under Robolectric the way a phone does (README: "Start the app"). It only does the
 * host's part: the server stand-in, a phone-like device, the launcher intent, the main looper in real
 * time, the screens the app asks for, and permissions granted when the app asks. It stops on the home
 * screen and writes a screenshot of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        PhoneHost.withServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<?> current = launch(launch);
        ShadowActivity.PermissionsRequest answered = null;
        // homeSince stays 0 until ActMain is current; from then the loop runs 3000 ms more, while
        // end caps the whole run at 60 s.
        long homeSince = 0, end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (homeSince == 0 || System.currentTimeMillis() - homeSince < 3000))
        {
            // The real sleep lets other threads progress by about as much time as the looper clock
            // moves.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

            Activity act = (Activity) current.get();
            ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
            // The shadow keeps returning the last request, so answered stops the same request from
            // being granted again on every pass.
            if (req != null && req != answered)
            {
                shadowOf(app).grantPermissions(req.requestedPermissions);
                int[] granted = new int[req.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                answered = req;
                act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }

            Intent next = shadowOf(app).getNextStartedActivity();
            // Only starts of this package's own components are followed; others, such as system
            // pages, are popped and dropped.
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
            {
                // A finishing screen is destroyed; one still open is only stopped, since it stays
                // underneath the new one.
                if (act.isFinishing())
                    current.pause().stop().destroy();
                else
                    current.pause().stop();
                current = launch(next);
            }
            if (homeSince == 0 && current.get().getClass().getSimpleName().equals("ActMain"))
                homeSince = System.currentTimeMillis();
        }

        View decor = ((Activity) current.get()).getWindow().getDecorView();
        // The size comes from the decor's last layout, and GraphicsMode NATIVE gives real pixels
        // to draw into.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
        {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("ended on " + current.get().getClass().getSimpleName() + ", screenshot target/start-screen.png");
        PhoneHost.stopServer();
    }

    private static ActivityController<?> launch(Intent intent) throws ClassNotFoundException
    {
        // The class is found by name from the intent's component, and asSubclass throws if it is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
