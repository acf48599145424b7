/*
 * Stores one playback time string in a private preferences file and reads single fields of it back
 * as Calendar values. writeTime keeps the string as given. Each read parses it again with the
 * playback_time_format pattern, and takes the field from the present time when the key is absent
 * or fails to parse.
 */
package icatch.video.h264.widget.Calendar;

import android.content.Context;
import android.content.SharedPreferences;

import icatch.video.h264.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps the last playback date and time, written in the playback_time_format pattern. With
 * nothing kept, every read answers the present time.
 */
public class DayMarkerStorage {
	private static final String PREFERENCES = "day_marker";
	private static final String KEY_TIME = "time";
	private final SharedPreferences m_preferences;
	private final DateFormat m_format;

	public DayMarkerStorage(Context context) {
		m_preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		m_format = new SimpleDateFormat(context.getString(R.string.playback_time_format));
	}

	public void writeTime(String time) {
		// commit writes synchronously, so a read that follows sees the new value.
		m_preferences.edit().putString(KEY_TIME, time).commit();
	}

	public void clear() {
		m_preferences.edit().remove(KEY_TIME).commit();
	}

	/**
	 * Parses the stored string on every call, and the month comes back zero-based, as
	 * Calendar.MONTH.
	 */
	private int read(int field) {
		Calendar c = Calendar.getInstance();
		String time = m_preferences.getString(KEY_TIME, null);
		if (time != null) {
			try {
				c.setTime(m_format.parse(time));
			} catch (ParseException e) {
				// an unreadable time reads as the present one
			}
		}
		return c.get(field);
	}

	public int readYear() {
		return read(Calendar.YEAR);
	}

	public int readMonth() {
		return read(Calendar.MONTH);
	}

	public int readDate() {
		return read(Calendar.DAY_OF_MONTH);
	}

	public int readHour() {
		return read(Calendar.HOUR_OF_DAY);
	}

	public int readMin() {
		return read(Calendar.MINUTE);
	}

	public int readSec() {
		return read(Calendar.SECOND);
	}
}
