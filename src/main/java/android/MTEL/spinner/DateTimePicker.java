/*
 * Combines a date picker and a time picker, shown inside a ViewSwitcher, with a Calendar that
 * holds the chosen value. The pickers' change callbacks copy their fields into the calendar, and
 * get and getDateTimeMillis read from it. updateDate, updateTime and reset set the pickers, and
 * the calendar then follows through those callbacks. Whether the time picker is visible depends on
 * the static MTELSpinner.isAllday flag.
 */
package android.MTEL.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.ncbhk.mortgage.android.hk.R;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, View.OnClickListener {

	/**
	 * Seeded with the construction time; the change callbacks never reset its seconds and
	 * milliseconds, so getDateTimeMillis still carries them.
	 */
	private Calendar calendar;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private ViewSwitcher viewSwitcher;
	private LayoutInflater layoutInflater;
	private LinearLayout datePickerLayout;
	
	public DateTimePicker(Context context) {
		this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the switcher layout its child, which the findViewById
		// lookup below relies on.
		layoutInflater.inflate(R.layout.datetime_viewswitcher, this,true);
		
		// Inflated without a parent, so its pickers are looked up on this layout itself until it
		// is added to the switcher at the end.
		datePickerLayout = (LinearLayout) layoutInflater.inflate(R.layout.datepicker, null);
	
		calendar = Calendar.getInstance();
		
		viewSwitcher = findViewById(R.id.DateTimePickerVS);
		datePicker = (DatePicker) datePickerLayout.findViewById(R.id.DatePicker);
		datePicker.init(calendar.get(Calendar.YEAR),
				        calendar.get(Calendar.MONTH), 
				        calendar.get(Calendar.DAY_OF_MONTH), 
				        this);
		timePicker = (TimePicker) datePickerLayout.findViewById(R.id.TimePicker);
		timePicker.setIs24HourView(false);
		timePicker.setOnTimeChangedListener(this);
		// When the picker is built by MTELSpinner.initDialog, the spinner constructor has already
		// set isAllday to false.
		setTimeButtonEnable();
		
		viewSwitcher.addView(datePickerLayout);
	}
	
	/**
	 * Indicates whether the time is 24 hour view or 12 hour view
	 */
	public boolean is24HourView () {
		return timePicker.is24HourView();
	}
	
	
	/**
	 * Set 24 hour view or 12 hour view
	 * @param is24HourView
	 */
	public void setIs24HourView(boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}
	
	/**
	 * Gets current millisecond in this date time picker
	 */
	public long getDateTimeMillis() {
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Get value from Calendar.YEAR,Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY or Calendar.MINUTE
	 * @param type
	 */
	public int get(int type) {
		return calendar.get(type);
	}

	/**
	 * Update year, month and day
	 * @param year
	 * @param month begin by 0
	 * @param day
	 */
	public void updateDate(int year, int month, int day) {
		datePicker.updateDate(year, month, day);
	}

	/**
	 * Update hour and minute
	 * @param hour
	 * @param minute
	 */
	public void updateTime(int hour, int minute) {
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	/**
	 * Removes the time picker from layout while the shared all-day flag is set and shows it
	 * otherwise; MTELSpinner calls this before each showing of its dialog, so a flag change made
	 * in between takes effect.
	 */
	public void setTimeButtonEnable() {
		
		TimePicker viewtimePicker = null;
		
		if(MTELSpinner.isAllday){
			viewtimePicker = (TimePicker) datePickerLayout.findViewById(R.id.TimePicker);
			viewtimePicker.setVisibility(View.GONE);
		}
		else{
			viewtimePicker = (TimePicker) datePickerLayout.findViewById(R.id.TimePicker);
			viewtimePicker.setVisibility(View.VISIBLE);			
		}
		
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// Keeps the hour and minute already in the calendar, so picking a new day after choosing
		// 14:30 still reads back hour 14 and minute 30.
		calendar.set(year, month, day,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay,minute);
	}

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Reset data time picker to system date or datetime
	 */
	public void reset() {
		// A fresh Calendar gives the current system time, which is sent to the pickers; the stored
		// calendar follows through their change callbacks.
		Calendar today = Calendar.getInstance();
		updateDate(today.get(Calendar.YEAR),  today.get(Calendar.MONTH),  today.get(Calendar.DAY_OF_MONTH));
		updateTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE));
	}
}
