/*
 * Runs the app end to end from one test method. Inside try-with-resources it starts the
 * ControlServer on stubs/schedules and routes http through it, writes the device id, launches
 * MainActivity and grants its permissions. It then pumps until everything is done or time runs
 * out. Stop and destroy come last, after the output, so the printed state is the finished run.
 */
package edu.gallavan.cs.mssn.toy;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import control.ControlServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start (see README): runs the app in its host, Robolectric, as its user does, against the
// stand-in server with the sample schedule of stubs/schedules, until all scheduled traffic is
// generated or start.seconds seconds are up; then prints its screen and task log
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        try (ControlServer server = new ControlServer(Paths.get("stubs", "schedules"))) {
            // Setting the JVM http proxy makes every plain-http request of the app go to this
            // server.
            server.useAsProxy();
            // The device id picks the schedule file <id>.json. Set it with -Dstart.device; it
            // defaults to sample-device.
            Files.write(new File(Environment.getExternalStorageDirectory(), "device_id.txt").toPath(),
                    System.getProperty("start.device", "sample-device").getBytes());

            ActivityController<MainActivity> controller = AppHost.launch();
            MainActivity activity = controller.get();
            AppHost.answerPermissions(activity, true);
            // The result is ignored, so the screen and log print even after a timeout. The limit
            // comes from -Dstart.seconds, in seconds, and defaults to 90.
            AppHost.pumpUntil(() -> AppHost.screen(activity).contains("All scheduled traffic is generated."),
                    Long.getLong("start.seconds", 90) * 1000);

            System.out.println("==== screen\n" + AppHost.screen(activity));
            System.out.println("==== task log " + activity.fileTaskLog.getName() + "\n" + AppHost.taskLog(activity));
            // Counts the multipart uploads that the server accepted.
            System.out.println("==== the stand-in server took " + server.uploads().size() + " uploads");
            activity.findViewById(R.id.button2).performClick();
            controller.pause().stop().destroy();
        }
    }
}
