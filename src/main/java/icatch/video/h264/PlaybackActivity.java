/*
 * Screen for picking a playback date and time, kept in a single Calendar. On creation the last
 * saved moment is restored from DayMarkerStorage and pushed into the calendar widget, the clock
 * view and the time button. Picking a day copies only the date fields, and confirming the clock
 * dialog copies only the time fields, so each choice keeps the other. The button text is
 * re-rendered after every change, and the moment is saved as formatted text when the activity is
 * destroyed.
 */
package icatch.video.h264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import icatch.video.h264.component.Clock;
import icatch.video.h264.widget.Calendar.CalendarView;
import icatch.video.h264.widget.Calendar.DayMarkerStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlaybackActivity extends Activity {
	private DayMarkerStorage m_storage;
	private Calendar	m_calendar;
	private CalendarView m_calendarView;
	private Clock m_clock;
	private Button m_time;
	private static final String LOGTAG = "__PlaybackActivity__";
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		handleWindowsFeature();
		setContentView(R.layout.playback_activity);
		m_calendarView = (CalendarView)findViewById(R.id.calendar);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can become the dialog's content view; this same instance
		// is the one the dialog shows.
		m_clock = (Clock)inflater.inflate(R.layout.clock_dialog, null);
		m_time = (Button)findViewById(R.id.playback_time);
		handleEventListener();
		m_storage = new DayMarkerStorage(this);
		m_calendar = Calendar.getInstance();
		// This overload does not touch MILLISECOND, so milliseconds keep the value from
		// getInstance.
		m_calendar.set(m_storage.readYear(), m_storage.readMonth(), m_storage.readDate(), 
				m_storage.readHour(), m_storage.readMin(), m_storage.readSec());
		m_storage.readSec();
		initCanlendarTimeView();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Saved only on destroy, in the same pattern the time button displays.
		DateFormat df = new SimpleDateFormat(getResources().getString(R.string.playback_time_format));
		m_storage.writeTime(df.format(m_calendar.getTime()));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(LOGTAG, "R.id.playback_dialog_clock");
		return new AlertDialog.Builder(this)
        .setTitle(R.string.clock_dialog_title)
        .setView(m_clock)
        .setNegativeButton(R.string.button_ok, 
        		new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(LOGTAG, new String("ok"));
						// Only hour, minute and second change, so the date chosen on the calendar
						// stays as it was.
						setCalendarTime(m_clock.getHour(), m_clock.getMin(), m_clock.getSec());
						refreshTimeView(m_calendar);
					}
        			
        		})
        .setPositiveButton(R.string.button_cancel, 
        		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(LOGTAG, new String("cancel"));
					}
				})
        .create();
        
	}
	
	/**
	 * Runs only after m_calendar is restored; it syncs both widgets, marks the day and then
	 * renders the text.
	 */
	private void initCanlendarTimeView(){
		m_calendarView.refreshByCalendar(m_calendar);
		m_clock.refreshByCalendar(m_calendar);
		markDate(m_calendar);
		refreshTimeView(m_calendar);
	}
	
	/**
	 * Builds a new formatter on each call, from the resource pattern and the default locale.
	 */
	private void refreshTimeView(Calendar c){
		DateFormat df = new SimpleDateFormat(getResources().getString(R.string.playback_time_format));
		m_time.setText(df.format(c.getTime()));
	}
	
	/**
	 * month is Calendar's 0-based value, so 0 means January; date is the day of the month.
	 */
	private void setCalendarDay(int year, int month, int date){
		m_calendar.set(Calendar.YEAR, year);
		m_calendar.set(Calendar.MONTH, month);
		m_calendar.set(Calendar.DAY_OF_MONTH, date);
	}
	
	private void setCalendarDay(Calendar c){
		m_calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
		m_calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
		m_calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * HOUR_OF_DAY takes 0 to 23, so 15 means 3 pm. Because the default Calendar is lenient,
	 * out-of-range values roll over, so second 60 becomes the next minute.
	 */
	private void setCalendarTime(int hour, int min, int sec){
		m_calendar.set(Calendar.HOUR_OF_DAY, hour);
		m_calendar.set(Calendar.MINUTE, min);
		m_calendar.set(Calendar.SECOND, sec);
	}

	private void setCalendarTime(Calendar c){
		m_calendar.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		m_calendar.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		m_calendar.set(Calendar.SECOND, c.get(Calendar.SECOND));
	}
	
	private void handleWindowsFeature(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setContentView, which is why onCreate calls this before inflating the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private void handleCalendarEventListener(){
		m_calendarView.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener(){

			@Override
			public void onMonthChanged(CalendarView view) {
				Log.i(LOGTAG, "__onMonthChanged__");

				// Paging months clears every mark. The selected day is marked again only when its
				// year, month and day all equal the stored marker's.
				view.cleanDayMark();
				Calendar c = view.getSelectedDay();
				if(c.get(Calendar.YEAR) == view.getDayMarker().getYear() && 
						c.get(Calendar.MONTH) == view.getDayMarker().getMonth()){
					if(c.get(Calendar.DAY_OF_MONTH) == view.getDayMarker().getDay())
						view.setDaysMark(c);
				}
					
			}
			
		});
		
		m_calendarView.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener(){

			@Override
			public void onSelectedDayChanged(CalendarView view) {
				Log.i(LOGTAG, "__onSelectedDayChanged__");
				// Marks the new day, copies its date into m_calendar while keeping the time, and
				// then updates the button.
				Calendar c = view.getSelectedDay();
				markDate(c);
				setCalendarDay(c);
				refreshTimeView(m_calendar);
			}
			
		});
	}
	
	private void handleEventListener(){
		handleCalendarEventListener();
		
		View.OnClickListener playbackOkClickCallback = new View.OnClickListener(){
	  		@Override
			public void onClick(View v) {
	  			
	  		}
	  	};
	  	View.OnClickListener playbackCancelClickCallback = new View.OnClickListener(){
	  		@Override
			public void onClick(View v) {
	  			finish();
	  		}
	  	};
	  	View.OnClickListener playbackTimeClickCallback = new View.OnClickListener(){
	  		@Override
			public void onClick(View v) {
	  			showDialog(R.id.playback_dialog_clock);
	  		}
	  	};

	  	this.findViewById(R.id.playback_ok).setOnClickListener(playbackOkClickCallback);
	  	this.findViewById(R.id.playback_cancel).setOnClickListener(playbackCancelClickCallback);
	  	this.findViewById(R.id.playback_time).setOnClickListener(playbackTimeClickCallback);
	}
	
	/**
	 * set the day mark
	 * @param c
	 */
	private void markDate(Calendar c){
		Log.i(LOGTAG, "__markDays__");
		m_calendarView.setDaysMark(c);
	}
}
