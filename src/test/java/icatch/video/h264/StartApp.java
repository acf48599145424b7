package icatch.video.h264;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its launcher would: UIMainActivity, the splash, then the
 * DVR list, which it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        LoginActivity login = StartTest.follow(main, LoginActivity.class);
        StartShotActivity splash = StartTest.follow(login, StartShotActivity.class);
        System.out.println("splash shown");
        while (!splash.isFinishing()) {
            Thread.sleep(100);
        }
        ListView list = (ListView) login.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        System.out.println("DVR list, " + list.getAdapter().getCount() + " entries, buttons: "
                + ((TextView) login.findViewById(R.id.button_edit)).getText() + ", "
                + ((TextView) login.findViewById(R.id.button_new)).getText());
    }
}
