/*
 * Draws one month as a grid of day cells, and refresh rebuilds the whole grid whenever the
 * selected date, the month or the mark changes. A single Calendar, m_selected, holds both the
 * month shown and the selected day. The previous and next buttons and day taps change it, redraw,
 * and then call the listener set for that change. refreshByCalendar and the two mark methods
 * redraw without calling either listener.
 */
package icatch.video.h264.widget.Calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import icatch.video.h264.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A month of days: previous and next move a month, a tap on a day selects it, and one day can be
 * marked.
 */
public class CalendarView extends LinearLayout {

	public interface OnMonthChangedListener {
		void onMonthChanged(CalendarView view);
	}

	public interface OnSelectedDayChangedListener {
		void onSelectedDayChanged(CalendarView view);
	}

	/**
	 * The marked day; month is zero-based, as in Calendar. No mark reads as year 0.
	 */
	public static class DayMarker {
		private int m_year, m_month, m_day;

		public int getYear() {
			return m_year;
		}

		public int getMonth() {
			return m_month;
		}

		public int getDay() {
			return m_day;
		}
	}

	/**
	 * Text colour of the marked day's number.
	 */
	private static final int MARK_COLOR = 0xffd00000;
	private final Calendar m_selected = Calendar.getInstance();
	/**
	 * getDayMarker hands out this same object, so callers see later changes to the mark.
	 */
	private final DayMarker m_marker = new DayMarker();
	private final LinearLayout m_days;
	private final TextView m_now;
	private OnMonthChangedListener m_monthListener;
	private OnSelectedDayChangedListener m_dayListener;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.calendar_view, this);
		m_days = (LinearLayout) findViewById(R.id.calendar_days);
		m_now = (TextView) findViewById(R.id.calendar_now);
		findViewById(R.id.calendar_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		refresh();
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		m_monthListener = listener;
	}

	public void setOnSelectedDayChangedListener(OnSelectedDayChangedListener listener) {
		m_dayListener = listener;
	}

	/**
	 * A clone, so callers cannot move the view's date without a redraw.
	 */
	public Calendar getSelectedDay() {
		return (Calendar) m_selected.clone();
	}

	public DayMarker getDayMarker() {
		return m_marker;
	}

	public void setDaysMark(Calendar c) {
		m_marker.m_year = c.get(Calendar.YEAR);
		m_marker.m_month = c.get(Calendar.MONTH);
		m_marker.m_day = c.get(Calendar.DAY_OF_MONTH);
		refresh();
	}

	public void cleanDayMark() {
		// Year 0 never equals a Calendar YEAR in refresh, so no cell gets the mark colour.
		m_marker.m_year = m_marker.m_month = m_marker.m_day = 0;
		refresh();
	}

	/**
	 * Shows c's month with c's day selected.
	 */
	public void refreshByCalendar(Calendar c) {
		m_selected.setTimeInMillis(c.getTimeInMillis());
		refresh();
	}

	/**
	 * Calendar.add rolls the year over and clamps the day, so moving forward from 31 January lands
	 * on the last day of February.
	 */
	private void moveMonth(int months) {
		m_selected.add(Calendar.MONTH, months);
		refresh();
		if (m_monthListener != null) {
			m_monthListener.onMonthChanged(this);
		}
	}

	/**
	 * day comes from a cell of the month shown, so it is within range for m_selected.
	 */
	private void selectDay(int day) {
		m_selected.set(Calendar.DAY_OF_MONTH, day);
		refresh();
		if (m_dayListener != null) {
			m_dayListener.onSelectedDayChanged(this);
		}
	}

	/**
	 * Zero width and weight 1 make the cells of a row share its width equally.
	 */
	private TextView cell(LinearLayout row, String text, int style) {
		TextView cell = new TextView(getContext(), null, 0, style);
		cell.setText(text);
		cell.setGravity(Gravity.CENTER);
		row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return cell;
	}

	private void refresh() {
		m_now.setText(new SimpleDateFormat("yyyy/MM").format(m_selected.getTime()));
		// Every row is rebuilt, so cells and click listeners from the previous draw are dropped.
		m_days.removeAllViews();
		LinearLayout row = new LinearLayout(getContext(), null, 0, R.style.WeekTitle);
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			cell(row, weekdays[i], R.style.WeekTitle);
		}
		m_days.addView(row);

		Calendar first = (Calendar) m_selected.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Counts the empty cells before day 1; a month starting on a Wednesday (DAY_OF_WEEK 4) has
		// 3.
		int blank = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = m_selected.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The mark is coloured only when its year and month are the ones shown.
		boolean markedMonth = m_marker.m_year == m_selected.get(Calendar.YEAR)
				&& m_marker.m_month == m_selected.get(Calendar.MONTH);
		// i walks the cells in grid order, and a new row starts every 7 cells, so the first row
		// holds the blanks and the first days.
		for (int i = 0; i < blank + days; i++) {
			if (i % 7 == 0) {
				row = new LinearLayout(getContext(), null, 0, R.style.DayRow);
				m_days.addView(row);
			}
			// day is 1-based and not positive for the leading blanks; it is final so that each
			// click listener keeps its own day.
			final int day = i - blank + 1;
			TextView cell = cell(row, day > 0 ? Integer.toString(day) : "", R.style.Day);
			if (day <= 0) {
				continue;
			}
			cell.setBackgroundResource(R.drawable.calendar_selector);
			cell.setSelected(day == m_selected.get(Calendar.DAY_OF_MONTH));
			if (markedMonth && day == m_marker.m_day) {
				cell.setTextColor(MARK_COLOR);
			}
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectDay(day);
				}
			});
		}
		// Pads the last row to 7 cells, and adds nothing when the cells fill whole weeks. For
		// example, 3 blanks and 31 days give 34 cells; 34 % 7 = 6, so one blank is added.
		for (int i = (blank + days) % 7; i > 0 && i < 7; i++) {
			cell(row, "", R.style.Day);
		}
	}
}
