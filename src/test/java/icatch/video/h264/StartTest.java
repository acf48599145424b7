/*
 * Checks the launch chain: UIMainActivity starts LoginActivity, which starts the StartShotActivity
 * splash, and the splash must finish within 10 s while the list stays open. The other tests reuse
 * follow to step from one activity to the next.
 */
package icatch.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call consumes
        // one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherShowsTheSplashThenTheDvrList() throws Exception {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        LoginActivity login = follow(main, LoginActivity.class);
        StartShotActivity splash = follow(login, StartShotActivity.class);
        assertFalse(splash.isFinishing());
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for at most 10 s; the assertion below reports a splash that is still
        // up.
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(splash.isFinishing());
        assertFalse(login.isFinishing());
        assertNotNull((ListView) login.findViewById(android.R.id.list));
    }
}
