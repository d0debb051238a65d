/*
 * Each test gets a freshly launched MainActivity from @Before, and @After taps Stop so no traffic
 * outlives the test. Most tests first call grant, which answers the permission request and waits
 * until the first task appears on screen. Only then are Start and Stop, menu items, location fixes
 * and the lifecycle exercised, and the results are read from the screen text, the task log file
 * and Robolectric shadows. locationFixRules alone uses a bare LocationService without the
 * activity.
 */
package edu.gallavan.cs.mssn.toy;

import static edu.gallavan.cs.mssn.toy.AppHost.pumpUntil;
import static edu.gallavan.cs.mssn.toy.AppHost.screen;
import static edu.gallavan.cs.mssn.toy.AppHost.taskLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = AppHost.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Stop clears taskPingTraffic and taskGetThroughput, as stopTurnsWifiOnAndEnablesStart
        // checks.
        activity.findViewById(R.id.button2).performClick();
    }

    private void grant() {
        AppHost.answerPermissions(activity, true);
        // "taskIndex:1" on screen is the sign that the first task has started; the test fails if
        // it has not appeared within 5 s.
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:1"), 5000));
    }

    @Test
    public void launchCreatesTaskLogAndGrantingStarts() {
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        // The log lives in a folder named after app_name at the root of external storage.
        assertEquals(folder, activity.fileTaskLog.getParentFile());
        assertTrue(activity.fileTaskLog.exists());
        assertNotNull(activity.getSupportActionBar());
        // The app asks for permissions during launch, with no tap needed.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        grant();
        assertTrue(screen(activity).contains("App Permission Granted.\nBind background location Service.\n"));
        // After the start, Start (button) is disabled.
        assertFalse(activity.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void denyingShowsPermissionDenied() {
        AppHost.answerPermissions(activity, false);
        assertTrue(screen(activity).contains("Permission Denied."));
        assertFalse(screen(activity).contains("Bind background location Service."));
    }

    @Test
    public void stopTurnsWifiOnAndEnablesStart() {
        grant();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the assertion below shows that Stop turned it back on.
        wifi.setWifiEnabled(false);
        activity.findViewById(R.id.button2).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertTrue(activity.taskPingTraffic == null && activity.taskGetThroughput == null);
    }

    @Test
    public void betterLocationFixIsLogged() {
        grant();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // The first fix is current and 10 m wide. The second is five minutes older, so
        // isBetterLocation rejects it (timeDelta below minus two minutes) and exactly one [gpsLoc]
        // line appears.
        shadowOf(locationManager).simulateLocation(fix(now, 10f));
        shadowOf(locationManager).simulateLocation(fix(now - 5 * 60 * 1000, 50f));
        // Gives delivery 200 ms to reach the log.
        pumpUntil(() -> false, 200);

        String log = taskLog(activity);
        // The line holds longitude, latitude, speed and accuracy of the first fix.
        assertTrue(log.contains("\t[gpsLoc]\t121.5,25.0,3.0,10.0\n"));
        assertEquals(log.indexOf("[gpsLoc]"), log.lastIndexOf("[gpsLoc]"));
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(activity.getString(R.string.tag) + ".MainService.InsertCustomMsg", broadcast.getAction());
    }

    private static Location fix(long time, float accuracy) {
        // Every fix uses the GPS provider, so two fixes from here count as the same provider.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(121.5);
        location.setLatitude(25.0);
        location.setSpeed(3f);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void locationFixRules() {
        LocationService service = Robolectric.setupService(LocationService.class);
        long now = System.currentTimeMillis();
        Location best = fix(now, 50f);
        // Each case hits one branch against a best of 50 at now. 3 min newer wins on time alone;
        // 10 is tighter; equal accuracy but newer wins.
        assertTrue(service.isBetterLocation(fix(now + 3 * 60 * 1000, 500f), best));
        assertTrue(service.isBetterLocation(fix(now, 10f), best));
        assertTrue(service.isBetterLocation(fix(now + 10000, 50f), best));
        // 10 s newer: 150 is within 200 of the best and wins, 300 is not and loses.
        assertTrue(service.isBetterLocation(fix(now + 10000, 150f), best));
        assertFalse(service.isBetterLocation(fix(now + 10000, 300f), best));
        // Older and looser loses.
        assertFalse(service.isBetterLocation(fix(now - 10000, 60f), best));
        Location network = fix(now + 10000, 150f);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        // The same 150 that won above loses once the provider differs.
        assertFalse(service.isBetterLocation(network, best));
    }

    @Test
    public void settingsValueIsReadOnNextStart() {
        shadowOf(activity).getNextStartedActivity(); // the permission request
        shadowOf(activity).clickMenuItem(R.id.settings);
        // Taking the permission intent first leaves the settings screen as the next started
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : new String[]{"option_location_min_interval", "option_isfetchjson", "option_wifi",
                "option_customize_preference", "option_application", "option_ping_target", "option_ping_interval",
                "option_throughput_interval", "option_download_file_url", "option_file_upload_size", "option_pcap"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((EditTextPreference) settings.findPreference("option_ping_target")).setText("localhost");
        ((ListPreference) settings.findPreference("option_pcap")).setValue("yes");

        grant();
        assertTrue(screen(activity).contains("PingTarget:[localhost]\n"));
        // option_pcap "yes" appears on screen as enableTCPDUMP:true.
        assertTrue(screen(activity).contains("enableTCPDUMP:true\n"));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("TrafficToy version 1.0", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void restartStopsAndStartsAgain() {
        grant();
        shadowOf(activity).clickMenuItem(R.id.restart);
        // Restart stops the run and starts it again, so the task count reaches 2.
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:2"), 5000));
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
    }

    @Test
    public void destroyUnbindsLocationService() {
        grant();
        controller.pause().stop().destroy();
        assertTrue(screen(activity).contains("Unbind background location service.\n"));
        // Destroying the activity releases its one service connection.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
