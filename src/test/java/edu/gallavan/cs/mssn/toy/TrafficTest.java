/*
 * One ControlServer serves the whole class as the JVM's http proxy, with schedules read from a
 * temporary folder. Each test writes its own <device>.json under a distinct device id, launches
 * and grants, then pumps until a line appears on screen or in the log, or until the server counts
 * enough requests. Tests that change the proxy port or network state restore or isolate what they
 * touch, because the server and the system properties persist across tests.
 */
package edu.gallavan.cs.mssn.toy;

import static edu.gallavan.cs.mssn.toy.AppHost.pumpUntil;
import static edu.gallavan.cs.mssn.toy.AppHost.screen;
import static edu.gallavan.cs.mssn.toy.AppHost.taskLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import control.ControlServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

// The traffic jobs, each from Start, against the stand-in server serving a schedule that the test writes
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    private static final String ALL_DONE = "All scheduled traffic is generated.";
    private static Path schedules;
    /**
     * Static, so downloads() and uploads() add up over the tests of the class; tests compare
     * against URLs and sizes that only they use.
     */
    private static ControlServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        schedules = Files.createTempDirectory("schedules");
        server = new ControlServer(schedules);
        // Later tests depend on this proxy setting; a test that changes http.proxyPort must call
        // this again.
        server.useAsProxy();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    // Stop, and let the cancelled traffic finish on this test's main looper
    @After
    public void stop() {
        activity.findViewById(R.id.button2).performClick();
        // Work already cancelled by Stop finishes within these 500 ms instead of spilling into the
        // next test.
        pumpUntil(() -> false, 500);
    }

    // Serve the device's schedule (none without tasks), launch the app and grant its permissions, which taps Start
    private void start(String device, String... tasks) throws IOException {
        StringBuilder schedule = new StringBuilder("{");
        for (int i = 0; i < tasks.length; i++) {
            // Numbers tasks from 1; two tasks A and B give {"1":A,"2":B}.
            schedule.append(i == 0 ? "" : ",").append('"').append(i + 1).append("\":").append(tasks[i]);
        }
        // Without tasks no file is written, so the server answers 404 for this device.
        if (tasks.length > 0) {
            Files.write(schedules.resolve(device + ".json"), schedule.append('}').toString().getBytes());
        }
        Files.write(new File(Environment.getExternalStorageDirectory(), "device_id.txt").toPath(), device.getBytes());
        activity = AppHost.launch().get();
        AppHost.answerPermissions(activity, true);
    }

    // A task of the schedule: runtime 1 s, no waiting; the extra fields, last, replace the defaults
    private static String task(String traffic, String extra) {
        // extra is spliced in verbatim, so it must start with a comma, as in
        // ",\"pingTarget\":\"localhost\"".
        return "{\"traffic\":" + traffic + ",\"pingTarget\":\"127.0.0.1\",\"wifi\":\"true\",\"dlFileSize\":\"1\","
                + "\"ulFileSize\":\"1\",\"pcap\":\"false\",\"runtime\":\"0.02\",\"waitingTime\":\"0\"" + extra + "}";
    }

    private boolean finished() {
        // Each scheduled test has 20 s to finish all its tasks.
        return pumpUntil(() -> screen(activity).contains(ALL_DONE), 20000);
    }

    @Test
    public void scheduledTasksRunInOrder() throws IOException {
        // Only the second task overrides pingTarget, so localhost must appear after taskIndex:2 in
        // the log.
        start("j2", task("\"Ping\"", ""), task("\"Ping\"", ",\"pingTarget\":\"localhost\""));
        assertTrue(finished());
        String log = taskLog(activity);
        int first = log.indexOf("taskIndex:1\n");
        int second = log.indexOf("taskIndex:2\n");
        assertTrue(first >= 0 && second > first);
        assertTrue(log.indexOf("PingTarget:[localhost]") > second);
        assertTrue(screen(activity).indexOf(ALL_DONE) > screen(activity).indexOf("taskIndex:2"));
    }

    @Test
    public void badTaskIsSkipped() throws IOException {
        // The first task has upload size 0 and the second lacks every other field. The test
        // expects only the third to run, numbered taskIndex:1, so skipped tasks take no index.
        start("j3", task("\"File Upload\"", ",\"ulFileSize\":\"0\""), "{\"traffic\":\"Ping\"}", task("\"Ping\"", ""));
        assertTrue(finished());
        String log = taskLog(activity);
        assertTrue(log.contains("taskIndex:1\n"));
        assertFalse(log.contains("taskIndex:2"));
        assertFalse(log.contains("Application:File Upload"));
    }

    @Test
    public void settingsTaskRunsUntilStop() throws IOException {
        // option_isfetchjson "No" turns off fetching the schedule, so the j4 schedule is never
        // used and the task comes from these settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("option_isfetchjson", "No")
                .putString("option_application", "File Download")
                .putString("option_download_file_url", "http://dl-c.example/http_upload_app2go/downloads/file_1M")
                .commit();
        start("j4", task("\"Ping\"", ""));
        // The server counts downloads by the request target. Through a proxy that is the absolute
        // URL, so the lookup must use the full URL.
        String url = "http://dl-c.example/http_upload_app2go/downloads/file_1M";
        // Three or more downloads show that the settings task repeats, with runTime -1, until
        // stopped.
        assertTrue(pumpUntil(() -> server.downloads(url) >= 3, 20000));
        assertTrue(screen(activity).contains("Application:File Download\n"));
        assertTrue(screen(activity).contains("DownloadFileSource:mssn3\n"));
        assertTrue(screen(activity).contains("runTime:-1\n"));
        activity.findViewById(R.id.button2).performClick();
        // Stop must release the wake lock within 5 s.
        assertTrue(pumpUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
    }

    @Test
    public void deviceWithoutScheduleRunsSettingsTask() throws IOException {
        // The device has no schedule (404), so the settings task runs, here a Ping with no time
        // limit.
        start("j4-none");
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:1"), 10000));
        assertTrue(screen(activity).contains("Application:Ping\n"));
        assertTrue(screen(activity).contains("runTime:-1\n"));
    }

    @Test
    public void wifiOnlyDeviceFetchesSchedule() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info the device has Wi-Fi only.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        start("wifi-only", task("\"Ping\"", ""));
        assertTrue(finished());
    }

    @Test
    public void stopWhileWaitingStartsNoTraffic() throws IOException {
        start("wait", task("\"Ping\"", ",\"waitingTime\":\"0.03\""));
        // A waitingTime of 0.03 is shown as 1 second of waiting.
        assertTrue(pumpUntil(() -> screen(activity).contains("Wait seconds before generate traffic: 1"), 10000));
        activity.findViewById(R.id.button2).performClick();
        // Waiting longer than the wait itself, so traffic would have begun had Stop not cancelled
        // it.
        pumpUntil(() -> false, 2500);
        assertFalse(screen(activity).contains("Background traffic:"));
    }

    @Test
    public void pingReportsLatency() throws IOException {
        start("j5", task("\"Ping\"", ""));
        assertTrue(finished());
        assertTrue(screen(activity).contains("Background traffic: 127.0.0.1 is reachable: "));
        assertTrue(taskLog(activity).contains("\t[latency]\t127.0.0.1\t"));
    }

    @Test
    public void downloadRepeatsDlTimes() throws IOException {
        // dlSource mssn2 sends downloads to dl-b; two downloads are expected from dlTimes 2.
        start("j6", task("\"File Download\"", ",\"dlSource\":\"mssn2\",\"dlTimes\":\"2\",\"runtime\":\"0.5\""));
        assertTrue(pumpUntil(() -> screen(activity).contains("Complete generating download traffic."), 20000));
        assertEquals(2, server.downloads("http://dl-b.example/http_upload_app2go/downloads/file_1M"));
    }

    @Test
    public void unreachableDownloadsCountTowardDlTimes() throws IOException {
        start("j6-down", task("\"File Download\"", ",\"dlTimes\":\"2\",\"runtime\":\"0\",\"waitingTime\":\"0.02\""));
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:1"), 10000));
        // Binding port 0 and closing again leaves a port nothing listens on. Pointing the proxy
        // there makes every download fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // The failed downloads still have to complete the dlTimes count.
            assertTrue(pumpUntil(() -> screen(activity).contains("Complete generating download traffic."), 10000));
        } finally {
            // Restored even on failure, for the tests that follow.
            server.useAsProxy();
        }
    }

    @Test
    public void uploadIsTakenWithToken() throws IOException {
        start("j7", task("\"File Upload\"", ",\"ulFileSize\":\"3\""));
        // The upload is recorded as name:bytes, so 3 MiB shows as A.txt:3145728.
        assertTrue(pumpUntil(() -> server.uploads().contains("A.txt:" + 3 * 1024 * 1024), 20000));
    }

    @Test
    public void externalTestLaunchesSpeedTestApp() throws IOException {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName speedTest = new ComponentName("com.samknows.fcc", "com.samknows.fcc.Main");
        // Registering an activity with a MAIN/LAUNCHER filter gives the package a launch intent
        // the app can start.
        packageManager.addActivityIfNotPresent(speedTest);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(speedTest, filter);

        start("j8", task("\"External test\"", ""));
        // Takes the permission request off the queue, so the next started activity is the speed
        // test.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        assertTrue(pumpUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        assertEquals(speedTest, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void multiTasksRunTogether() throws IOException {
        // A traffic array runs its entries together and appears as Multi tasks.
        start("j9", task("[\"Ping\",\"File Upload\"]", ",\"ulFileSize\":\"2\""));
        assertTrue(pumpUntil(() -> server.uploads().contains("A.txt:" + 2 * 1024 * 1024), 20000));
        assertTrue(screen(activity).contains("Application:Multi tasks\nCustomize:[Ping, File Upload]\n"));
        assertTrue(pumpUntil(() -> taskLog(activity).contains("[latency]"), 5000));
    }

    @Test
    public void throughputIsLoggedAndCaptureRunsWithMonitor() throws IOException {
        start("j10", task("\"Ping\"", ",\"pcap\":\"true\""));
        // processTCPDUMP is set once capture starts. After the schedule finishes it must no longer
        // be alive.
        assertTrue(pumpUntil(() -> activity.processTCPDUMP != null, 10000));
        assertTrue(finished());
        assertFalse(activity.processTCPDUMP.isAlive());
        String log = taskLog(activity);
        assertTrue(log.contains("enableTCPDUMP:true\n"));
        assertTrue(log.contains("\t[Downlink]\t") && log.contains("\t[Uplink]\t"));
    }

    @Test
    public void wifiFollowsTheTask() throws IOException {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        start("j11", task("\"Ping\"", ",\"wifi\":\"false\""), task("\"Ping\"", ""));
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:1"), 10000));
        // The first task has wifi false, so Wi-Fi is off and the interface is cellular.
        assertFalse(wifi.isWifiEnabled());
        assertTrue(screen(activity).contains("networkInterface:cellular\n"));
        assertTrue(pumpUntil(() -> screen(activity).contains("taskIndex:2"), 10000));
        // The second task keeps the default wifi true, so Wi-Fi comes back on.
        assertTrue(wifi.isWifiEnabled());
    }
}
