/*
 * Builds three number pickers from the clock layout and uses them to read and set a time of day.
 * refreshByCalendar fills them from a Calendar, and the getters read the user's choice back.
 */
package icatch.video.h264.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import icatch.video.h264.R;

import java.util.Calendar;

/**
 * Hour, minute and second pickers of the playback clock dialog.
 */
public class Clock extends LinearLayout {
	private final NumberPicker m_hour;
	private final NumberPicker m_min;
	private final NumberPicker m_sec;

	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.clock, this);
		// Hours run 0 to 23 and minutes and seconds 0 to 59, matching the 24-hour fields that
		// refreshByCalendar copies in.
		m_hour = picker(R.id.clock_hour, 23);
		m_min = picker(R.id.clock_min, 59);
		m_sec = picker(R.id.clock_sec, 59);
	}

	/**
	 * Looks up an inflated child by id, so it works only after the inflate above.
	 */
	private NumberPicker picker(int id, int max) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		return picker;
	}

	public int getHour() {
		return m_hour.getValue();
	}

	public int getMin() {
		return m_min.getValue();
	}

	public int getSec() {
		return m_sec.getValue();
	}

	/**
	 * Takes the 24-hour HOUR_OF_DAY, so a Calendar at 3:04:09 pm sets the pickers to 15, 4 and 9.
	 */
	public void refreshByCalendar(Calendar c) {
		m_hour.setValue(c.get(Calendar.HOUR_OF_DAY));
		m_min.setValue(c.get(Calendar.MINUTE));
		m_sec.setValue(c.get(Calendar.SECOND));
	}
}
