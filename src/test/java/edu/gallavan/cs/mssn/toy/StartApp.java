package edu.gallavan.cs.mssn.toy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start (see README): runs the app in its host, Robolectric, as its user does for
// start.seconds seconds, then prints its screen and task log
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        AppHost.answerPermissions(activity, true);
        AppHost.pumpUntil(() -> false, Long.getLong("start.seconds", 20) * 1000);

        System.out.println("==== screen\n" + AppHost.screen(activity));
        System.out.println("==== task log " + activity.fileTaskLog.getName() + "\n" + AppHost.taskLog(activity));
        activity.findViewById(R.id.button2).performClick();
        controller.pause().stop().destroy();
    }
}
