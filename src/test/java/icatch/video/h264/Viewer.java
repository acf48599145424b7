/*
 * Wraps one UIMainActivity under Robolectric and drives it as the tests need: connect adds a DVR
 * row and picks it from the LoginActivity list, await and awaitColour run the main looper until a
 * condition holds, and touch sends gestures to the video panel. What was drawn is read from
 * RenderedFrame's static state, which every Viewer in a run shares, so frame counts are compared
 * before and after rather than from zero. close must be called once per Viewer, and it takes
 * account of a preceding backToList.
 */
package icatch.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.Color;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The main screen, driven as a user drives it. */
class Viewer {
    /**
     * setup creates, starts and resumes the main activity as soon as the Viewer is made, which
     * also starts the DVR list that connect later answers.
     */
    final ActivityController<UIMainActivity> controller = Robolectric.buildActivity(UIMainActivity.class).setup();
    final UIMainActivity main = controller.get();
    /**
     * Whether the main activity is resumed; close pauses it only then.
     */
    private boolean m_resumed = true;

    /** Picks the DVR from the list; the main screen is behind the list meanwhile. */
    void connect(int port, String password, int type) {
        // The intent the main activity started the list with; the list's result is delivered
        // against it.
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        // Paused and stopped first, as when the list covers the main screen.
        controller.pause().stop();
        LoginActivity list = Robolectric.buildActivity(LoginActivity.class).setup().get();
        new DatabaseHelper(list, "dvr.db", null, 1).insert(
                new String[]{"DVR", "admin", password, "127.0.0.1", Integer.toString(port)}, type);
        // A second list activity is built so that its list loads the row just inserted.
        list = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        // The new row is taken to be the last in the list.
        shadowOf(rows).performItemClick(rows.getCount() - 1);
        assertTrue(list.isFinishing());
        controller.restart();
        // The result is delivered after restart and before resume, the order in which Android
        // returns a result to an activity coming back to the front.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        controller.resume();
    }

    /** Lets the app's threads and its main looper run until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        await(what, 20000, condition);
    }

    void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling runs everything posted to the main looper before the check; the app's other
            // threads keep running during the 20 ms sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that becomes true at the last
            // poll still passes.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Goes back to the DVR list, which Android starts in front of the main screen. */
    Intent backToList() {
        main.findViewById(R.id.button_login).performClick();
        // Only paused, not stopped, so close must not pause it again.
        controller.pause();
        m_resumed = false;
        return shadowOf(main).getNextStartedActivity();
    }

    /** Leaves the app as Android does when it finishes. */
    void close() {
        if (m_resumed) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing progress dialog, which is how the tests tell
        // that the loading popup is gone.
        return dialog instanceof ProgressDialog && dialog.isShowing()
                ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
    }

    static int framesDrawn() {
        return RenderedFrame.state()[0];
    }

    /**
     * Whether the last frame drawn shows the colour: an H.264 frame comes as a BMP of BGRA pixels,
     * a JPEG one as the pixels that Robolectric's Bitmap copies out, ARGB.
     */
    static boolean showsColour(Color colour) {
        int[] state = RenderedFrame.state();
        byte[] pixels = RenderedFrame.pixels();
        // Byte offset of the centre pixel at 4 bytes a pixel; for 320 by 240 it is (120 * 320 +
        // 160) * 4 = 154240.
        int centre = (state[2] / 2 * state[1] + state[1] / 2) * 4;
        // A BMP is recognised by its length, the pixels plus a 54-byte header: 307254 bytes for
        // 320 by 240.
        boolean bmp = state[3] == state[1] * state[2] * 4 + 54;
        // BMP pixels are BGRA after the header, so red is at offset 2; ARGB pixels start with
        // alpha, so red is at offset 1.
        int[] rgb = bmp ? new int[]{pixels[54 + centre + 2], pixels[54 + centre + 1], pixels[54 + centre]}
                : new int[]{pixels[centre + 1], pixels[centre + 2], pixels[centre + 3]};
        int[] expected = {colour.getRed(), colour.getGreen(), colour.getBlue()};
        for (int i = 0; i < 3; i++) {
            // Each component may differ by up to 40 to allow for lossy coding; & 0xFF reads the
            // signed bytes as 0 to 255.
            if (Math.abs((rgb[i] & 0xFF) - expected[i]) > 40) {
                return false;
            }
        }
        return true;
    }

    /** Waits for a new frame of the colour to be drawn. */
    void awaitColour(String what, Color colour) {
        // Counting frames first means that a frame of that colour already on screen is not enough.
        int drawn = framesDrawn();
        await(what, () -> framesDrawn() > drawn && showsColour(colour));
    }

    /** The rows of a list dialog. */
    static List<String> dialogRows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row item is a map, and its first value is taken as the row text.
            texts.add(((Map<?, ?>) rows.getItem(i)).values().iterator().next().toString());
        }
        return texts;
    }

    /** Picks a row of the list dialog on screen. */
    static void pickDialogRow(int row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(row);
    }

    /**
     * Sends a gesture to the video panel, one event every 20 ms: one pointer's path, or two
     * pointers' paths, the second going down after the first and up before it.
     */
    void touch(float[][]... paths) {
        GLPanel panel = main.panel();
        long down = SystemClock.uptimeMillis();
        // Every path must have as many points as the first.
        int steps = paths[0].length;
        for (int step = 0; step < steps; step++) {
            float[][] points = new float[paths.length][];
            for (int p = 0; p < paths.length; p++) {
                points[p] = paths[p][step];
            }
            boolean first = step == 0, last = step == steps - 1;
            // With two pointers the first finger goes down alone before the first step and up
            // alone after the last step, so the second pointer's down and up are sent as pointer
            // index 1.
            if (paths.length == 2 && first) {
                send(panel, down, MotionEvent.ACTION_DOWN, points[0]);
            }
            // 1 << 8 = 256 puts pointer index 1 into the action, for example ACTION_POINTER_DOWN 5
            // | 256 = 261.
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int action = paths.length == 2
                    ? (first ? MotionEvent.ACTION_POINTER_DOWN | second
                            : last ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE)
                    : (first ? MotionEvent.ACTION_DOWN : last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            // One path of three points gives DOWN, MOVE and UP; with two paths every middle step
            // is a MOVE of both pointers.
            send(panel, down, action, points);
            if (paths.length == 2 && last) {
                send(panel, down, MotionEvent.ACTION_UP, points[0]);
            }
        }
    }

    private void send(GLPanel panel, long down, int action, float[]... points) {
        panel.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), action, points));
        // After each event the clock advances 20 ms and the looper idles, so handlers see the
        // timing of a real gesture and finish before the next event.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent event(long down, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the path indexes, 0 and 1, matching the pointer index put into the
            // action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The other arguments are meta state 0, button state 0, x and y precision 1, device 0, no
        // edge flags, touchscreen source and no flags.
        return MotionEvent.obtain(down, time, action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
