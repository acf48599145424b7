/*
 * Checks that the day and time picked on the playback screen survive leaving it. One
 * PlaybackActivity is set up alone, changed through its calendar and clock dialog, then destroyed;
 * a second one, opened from the main screen's playback button, must show the same choice, so
 * whatever keeps the choice outlives the first activity.
 */
package icatch.video.h264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import icatch.video.h264.widget.Calendar.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Sets up the main activity, clicks its playback button and builds the activity it started
     * from that intent, asserting that it is a PlaybackActivity.
     */
    private static PlaybackActivity openFromMain() {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        main.findViewById(R.id.button_playback).performClick();
        return StartTest.follow(main, PlaybackActivity.class);
    }

    /** The calendar's cell that shows this day of the month. */
    private static View day(CalendarView calendar, int day) {
        // Rows are searched from child 1, so the first child of the days grid is skipped; the
        // first cell whose text is the number wins, and an AssertionError means the month shown
        // has no such day.
        ViewGroup days = (ViewGroup) calendar.findViewById(R.id.calendar_days);
        for (int r = 1; r < days.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) days.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (((TextView) row.getChildAt(c)).getText().toString().equals(Integer.toString(day))) {
                    return row.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    private static String time(PlaybackActivity playback) {
        return ((Button) playback.findViewById(R.id.playback_time)).getText().toString();
    }

    @Test
    public void chosenDayAndTimeAreThereOnTheNextVisit() {
        ActivityController<PlaybackActivity> first = Robolectric.buildActivity(PlaybackActivity.class).setup();
        PlaybackActivity playback = first.get();
        CalendarView calendar = (CalendarView) playback.findViewById(R.id.calendar);
        day(calendar, 15).performClick();
        assertEquals(15, calendar.getSelectedDay().get(Calendar.DAY_OF_MONTH));
        assertEquals(15, calendar.getDayMarker().getDay());

        // The time button opens a dialog of three NumberPickers for hour, minute and second.
        playback.findViewById(R.id.playback_time).performClick();
        AlertDialog clock = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) clock.findViewById(R.id.clock_hour)).setValue(13);
        ((NumberPicker) clock.findViewById(R.id.clock_min)).setValue(45);
        ((NumberPicker) clock.findViewById(R.id.clock_sec)).setValue(30);
        // The negative button is the one that applies the time here, as the assertion below shows.
        clock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper before the button text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = time(playback);
        // Year and month are left open because they follow the current date; only day 15 and
        // 13:45:30 are fixed.
        assertTrue(chosen, chosen.matches("\\d{4}/\\d\\d/15 13:45:30"));
        // Takes the first activity through pause, stop and destroy, as leaving it would, before
        // the second visit.
        first.pause().stop().destroy();

        PlaybackActivity again = openFromMain();
        assertEquals(chosen, time(again));
        CalendarView calendarAgain = (CalendarView) again.findViewById(R.id.calendar);
        assertEquals(15, calendarAgain.getSelectedDay().get(Calendar.DAY_OF_MONTH));
        assertEquals(15, calendarAgain.getDayMarker().getDay());
    }
}
