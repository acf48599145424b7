package icatch.video.h264.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import icatch.video.h264.R;

/**
 * Chooses a PTZ preset number, 1 to the camera's preset count, as three digit columns: hundreds,
 * tens and units.
 */
public class PresetPicker extends LinearLayout {
	private final NumberPicker[] m_digits = new NumberPicker[3];
	private int m_limit = 1;

	public PresetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.preset_picker, this);
		// In order, these three ids are the hundreds, tens and units columns.
		int[] ids = {R.id.preset_picker_hour, R.id.preset_picker_minute, R.id.preset_picker_second};
		for (int i = 0; i < ids.length; i++) {
			m_digits[i] = (NumberPicker) findViewById(ids[i]);
			m_digits[i].setMinValue(0);
			m_digits[i].setMaxValue(9);
		}
		// Starts at 001, the lowest preset.
		m_digits[2].setValue(1);
	}

	/**
	 * @return the chosen number, brought within 1 and the limit
	 */
	public int getCurrent() {
		int current = 0;
		for (NumberPicker digit : m_digits) {
			// For example, columns 0, 4 and 2 give 42.
			current = current * 10 + digit.getValue();
		}
		// 000 reads as 1, and 250 with a limit of 128 reads as 128. A limit below 1 still gives 1.
		return Math.max(1, Math.min(current, m_limit));
	}

	public void setLimit(int count) {
		m_limit = count;
	}
}
