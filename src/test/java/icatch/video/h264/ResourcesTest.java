/*
 * Guards the resources: every int constant in the committed R class must equal the id that the
 * packaged resources give for the same type and name, and a few strings and booleans the app
 * relies on must hold.
 */
package icatch.video.h264;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void compiledIdsEqualTheCommittedR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // styleable is skipped because its int fields are attribute indexes, not resource
                // ids that getIdentifier could resolve.
                if (f.getType() == int.class && !type.getSimpleName().equals("styleable")) {
                    assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null),
                            res.getIdentifier(f.getName(), type.getSimpleName(), "icatch.video.h264"));
                    count++;
                }
            }
        }
        // A changed count fails the test whenever constants are added or removed.
        assertEquals(242, count);
    }

    @Test
    public void panelKeysDifferAndEverySeriesStreams() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Set<String> keys = new HashSet<>();
        for (int key : new int[]{R.string.KEY_MAIN, R.string.KEY_PTZ_PORTRAINT, R.string.KEY_PTZ_LANDSCAPE,
                R.string.KEY_CHANNEL_PANEL, R.string.KEY_PTZ_MODE}) {
            keys.add(res.getString(key));
        }
        // Five entries in the set prove that no two panel keys share a value.
        assertEquals(5, keys.size());
        assertTrue(res.getBoolean(R.bool.oem_stream_x11) && res.getBoolean(R.bool.oem_stream_x11z)
                && res.getBoolean(R.bool.oem_stream_x13));
    }
}
