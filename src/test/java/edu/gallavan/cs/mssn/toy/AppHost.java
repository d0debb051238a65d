/*
 * launch must run first. answerPermissions reads the permission request that MainActivity makes
 * during setup, and screen and taskLog read the views and file of the activity that launch
 * returns. pumpUntil is the only way time passes for the main looper, so every wait in the tests
 * goes through it. It keeps the looper's clock close to the wall clock, which lets work on
 * background threads and posted work on the main thread keep pace.
 */
package edu.gallavan.cs.mssn.toy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

// Plays Android and the user for the tests and the start: launches MainActivity through its
// launcher intent, hands the bound LocationService its binder, answers the permission request
// and pumps the main looper.
class AppHost {

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Committed before the activity is built, so the ping target is already on the loopback
        // whenever MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("option_ping_target", "127.0.0.1").commit();
        // Robolectric has no real binding between components. Registering the component with this
        // service's binder makes the activity's bindService connection receive exactly this
        // binder.
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and becoming visible, so the
        // permission request is already made when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static void answerPermissions(MainActivity activity, boolean granted) {
        // Null if nothing was requested, so this must follow launch.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Also granting in the application keeps later permission checks consistent with the
            // answer; a denial leaves them ungranted.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // Pump the main looper, its clock in step with real time, until done or the time is up
    static boolean pumpUntil(BooleanSupplier done, long millis) {
        // The deadline is on the wall clock. done is tested before the deadline, so a condition
        // that already holds returns true even with millis 0, and pumpUntil(() -> false, n) is
        // simply a wait of n ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advances the looper clock by 20 ms and runs whatever falls due. The 20 ms sleep that
            // follows gives other threads real time to match.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    static String screen(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textviewMain)).getText().toString();
    }

    static String taskLog(MainActivity activity) {
        try {
            // An unreadable log fails the test as an AssertionError instead of forcing a checked
            // exception on every caller.
            return new String(Files.readAllBytes(activity.fileTaskLog.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
