/*
 * Walks the app's start as its launcher would and prints what appears, asserting only through
 * StartTest.follow; given a port, it then connects through Viewer and reports the live view until
 * the time runs out. System properties steer the run, so it works against any server listening on
 * 127.0.0.1.
 */
package icatch.video.h264;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its launcher would: UIMainActivity, the splash, then the
 * DVR list, which it prints. With -Ddvr.port (and -Ddvr.password, -Ddvr.type=jpeg) it then picks
 * the DVR at 127.0.0.1 on that port and watches its live view for -Ddvr.seconds (10).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        LoginActivity login = StartTest.follow(main, LoginActivity.class);
        StartShotActivity splash = StartTest.follow(login, StartShotActivity.class);
        System.out.println("splash shown");
        // No time limit here, unlike StartTest: the run waits for as long as the splash stays up.
        while (!splash.isFinishing()) {
            Thread.sleep(100);
        }
        ListView list = (ListView) login.findViewById(android.R.id.list);
        // Turns the adapter's items into the list's child views before the list is read.
        shadowOf(list).populateItems();
        System.out.println("DVR list, " + list.getAdapter().getCount() + " entries, buttons: "
                + ((TextView) login.findViewById(R.id.button_edit)).getText() + ", "
                + ((TextView) login.findViewById(R.id.button_new)).getText());

        String port = System.getProperty("dvr.port");
        if (port != null) {
            watch(Integer.parseInt(port));
        }
    }

    private static void watch(int port) throws InterruptedException {
        Viewer viewer = new Viewer();
        viewer.connect(port, System.getProperty("dvr.password", "admin"),
                "jpeg".equals(System.getProperty("dvr.type")) ? R.string.button_type_jpge : R.string.button_type_h264);
        // dvr.seconds defaults to 10, so the watch lasts 10000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("dvr.seconds", 10);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Idling runs the UI work the app's threads posted, so the texts read below are
            // current.
            shadowOf(Looper.getMainLooper()).idle();
            int[] frame = RenderedFrame.state();
            String now = "popup: " + Viewer.popup() + ", channel: " + viewer.text(R.id.ch_text) + ", type: "
                    + viewer.text(R.id.button_type) + ", frame " + frame[1] + "x" + frame[2];
            // A line is printed only when the status changes, so a steady stream gives one line
            // instead of five a second.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(200);
        }
        System.out.println(Viewer.framesDrawn() + " frames drawn");
        viewer.close();
    }
}
