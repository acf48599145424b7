/*
 * Checks that each PTZ control on the main screen sends its command to the DVR. The test connects
 * to an X11 DvrStandIn with 8 presets and opens the PTZ panel, then presses buttons, pinches,
 * drags and picks presets, reading the DvrStandIn's list of received commands after each action.
 * expect checks by position in that list, so each action's commands have to be checked in the
 * order they arrive.
 */
package icatch.video.h264;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class PtzTest {
    private DvrStandIn m_dvr;
    private Viewer m_viewer;

    @After
    public void stop() throws Exception {
        m_viewer.close();
        m_dvr.close();
    }

    /** Waits for the DVR to receive this command next after the ones it had. */
    private void expect(int had, String command) {
        // commands returns a fresh copy, so the size is read again on each poll until index had
        // exists; the wait fails after Viewer's default 20 s.
        m_viewer.await(command, () -> m_dvr.commands().size() > had);
        assertTrue(m_dvr.commands().get(had) + " is not " + command,
                m_dvr.commands().get(had).startsWith(command));
    }

    private void press(int button, String command) {
        View view = m_viewer.main.findViewById(button);
        // Both events share this down time; the up is stamped 50 ms later.
        long now = SystemClock.uptimeMillis();
        int had = m_dvr.commands().size();
        // The down must send the move command at once and the up a PTZStop on channel 0, so each
        // press yields exactly two commands in that order.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        expect(had, command);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        expect(had + 1, "PTZStop 0");
    }

    private void preset(int button, int number, String command) {
        m_viewer.main.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.preset_picker_second)).setValue(number);
        int had = m_dvr.commands().size();
        // The neutral button sends the preset command with channel 0 and the picked number, for
        // example "GoPreset 0 5".
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        expect(had, command + " 0 " + number);
    }

    @Test
    public void ptzCommandsReachTheDvr() throws Exception {
        m_dvr = new DvrStandIn(0, DvrStandIn.X11, "admin", "secret", 4, 8);
        m_viewer = new Viewer();
        m_viewer.connect(m_dvr.port(), "secret", R.string.button_type_h264);
        View ptz = m_viewer.main.findViewById(R.id.button_ptz);
        // The PTZ button is awaited because it becomes visible only after the connection is made.
        m_viewer.await("the PTZ button", () -> ptz.getVisibility() == View.VISIBLE);
        ptz.performClick();
        assertEquals(View.VISIBLE, m_viewer.main.findViewById(R.id.button_iris_open_p).getVisibility());

        press(R.id.button_iris_open_p, "IrisOpen 0 1,0");
        press(R.id.button_iris_close_p, "IrisClose 0 -1,0");
        press(R.id.button_focus_in_p, "FocusIn 0 1,0");
        press(R.id.button_focus_out_p, "FocusOut 0 -1,0");

        int had = m_dvr.commands().size();
        // Two pointers moving apart, the first from x 100 to 60 and the second from 200 to 240,
        // must give one ZoomIn and then a PTZStop.
        m_viewer.touch(new float[][]{{100, 200}, {90, 200}, {60, 200}, {60, 200}},
                new float[][]{{200, 200}, {210, 200}, {240, 200}, {240, 200}});
        expect(had, "ZoomIn 0 1,0");
        expect(had + 1, "PTZStop 0");

        had = m_dvr.commands().size();
        // A one-finger drag to the right, x 100 to 220, must give a PanTilt whose third value has
        // three digits starting with 1.
        m_viewer.touch(new float[][]{{100, 200}, {200, 200}, {220, 200}});
        expect(had, "PanTilt 0 ");
        assertTrue(m_dvr.commands().get(had), m_dvr.commands().get(had).matches("PanTilt 0 \\d+,\\d+,1\\d\\d,0,0"));
        expect(had + 1, "PTZStop 0");

        preset(R.id.button_go_preset_p, 5, "GoPreset");
        preset(R.id.button_set_preset_p, 3, "SetPreset");
    }
}
