/*
 * A Button that works as a picker, with its mode taken from the custom type attribute: "date"
 * opens a DatePickerDialog, "datetime" opens a prebuilt Dialog holding a DateTimePicker, and any
 * other value opens a single-choice list over contentList or calls the no-content listener. Chosen
 * values become the button text, and dates are formatted by putting numbers in place of yyyy, mm
 * and dd in dateFormat. The chosen date is kept in selectedYear, selectedMonth and selectedDay,
 * where -1 means unset, and the list choice in selectedIndex, where -1 means none. Callers can
 * veto a date or date-time choice by returning false from a listener.
 */
package android.MTEL.spinner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Custom spinner to support choice list and date picker dialog<br>
 * Supported XML attributes:<br>
 * android:id, android:layout_hegith, android:layout_width, <br>
 * MTELConstants.KEY_TYPE, MTELConstants.KEY_DATE_FORMAT
 * 
 *
 */
public class MTELSpinner extends Button implements View.OnClickListener {

	public final static String VALUE_TYPE_TEXT = "text";
	public final static String VALUE_TYPE_TIME = "datetime";
	public final static String VALUE_TYPE_DATE = "date";
	
	/**
	 * Static, so every spinner and DateTimePicker reads the same flag; when true, date-time text
	 * and the time picker leave out the time.
	 */
	public static Boolean isAllday;
	
	// Default type
	public String type = VALUE_TYPE_TEXT;
	// Initial date format
	private String dateFormat = "yyyy/mm/dd";
	
	
	// Contents is android support in original spinner
	ArrayList<String> contentList = null;
	// Selected index is android support in original spinner
	int selectedIndex = -1;

	// Called when there is no content to choose from
	public interface MTELSpinnerNoContentListener {
		public void handleNoContentEvent(MTELSpinner spinner);
	}
	MTELSpinnerNoContentListener noContentListener = null;
	
	// Selected listener to support when user selected content in dialog then should notify that this content is selected
	public interface MTELSpinnerSelcetedListener {
		public void selceted(MTELSpinner spinner, int index);
	}
	MTELSpinnerSelcetedListener selectedListener = null;
	
	// Date handle
	public interface MTELSpinnerDateSelectedListener {
		/**
		 * Returning false makes the date dialog restore the date that was shown before.
		 */
		public boolean onDateSelected(MTELSpinner spinner, int year,int month, int day);
	}
	MTELSpinnerDateSelectedListener dateSelectedListener = null;

	public interface MTELSpinnerDateTimeSelectedListener {
		/**
		 * Only a true return updates the button text; the dialog closes either way.
		 */
		public boolean onDateTimeSelected(MTELSpinner spinner, int year,int month, int day, int hour, int minute);
	}
	MTELSpinnerDateTimeSelectedListener dateTimeSelectedListener = null;
	
	public AlertDialog alert;
	
	DateTimePicker dateTimePicker;
	Dialog dialog;
	
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	
	public MTELSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Resets the shared all-day flag, so creating any spinner clears a value set earlier for
		// another one.
		isAllday = false;
		
		// Both custom attributes are read from MTELConstants.MTEL_NAMESPACE; when an attribute is
		// absent, the field default stays.
		String attributeValue = attrs.getAttributeValue(MTELConstants.MTEL_NAMESPACE, MTELConstants.KEY_TYPE);
		if (attributeValue != null) {
			type = attributeValue;
		}
		
		attributeValue = attrs.getAttributeValue(MTELConstants.MTEL_NAMESPACE, MTELConstants.KEY_DATE_FORMAT);
		if (attributeValue != null) {
			dateFormat = attributeValue;
		}
			
		setOnClickListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
		resetDate();
		
		// The date-time dialog is built once per spinner, whatever the type, and is reused on each
		// click.
		initDialog();
	}

	/**
	 * Hide date or month field in date picker view
	 * @param datePicker 
	 */
	@SuppressLint("InlinedApi")
	private void hideFieldsByFormat(DatePicker datePicker) {
		// Reaches the platform DatePicker's declared fields by name and hides the day, month or
		// year column whose token is missing from dateFormat; any reflection error is ignored and
		// the picker stays as it was.
		try {
			// Hides the calendar view on API 11 and later, so only the spinner columns are left to
			// hide.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				datePicker.setCalendarViewShown(false);
			}
			Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
				for (Field datePickerField : datePickerFields) {

					if(datePickerField.getName().contains("mDayPicker") || datePickerField.getName().equals("mDaySpinner")){
						// For example, the format yyyy/mm has no dd, so the day column is hidden.
						if (!dateFormat.contains("dd")) {
							// Needed because these are private fields of DatePicker.
							datePickerField.setAccessible(true);
							Object dayPicker =  datePickerField.get(datePicker);
							// A field with this name is hidden through its parent view rather than
							// itself.
							if(datePickerField.getName().equals("mDayPickerList")){
								((View) ((View) dayPicker).getParent()).setVisibility(View.GONE);
							} else {
								((View) dayPicker).setVisibility(View.GONE);
							}
						}
					}
					
					else if(datePickerField.getName().contains("mMonthPicker") || datePickerField.getName().equals("mMonthSpinner")){
						if (!dateFormat.contains("mm")) {
							datePickerField.setAccessible(true);
							Object monthPicker =  datePickerField.get(datePicker);
							if(datePickerField.getName().equals("mDayPickerList")){
								((View) ((View) monthPicker).getParent()).setVisibility(View.GONE);
							} else {
								((View) monthPicker).setVisibility(View.GONE);
							}
						}
					}				
					
					else if(datePickerField.getName().contains("mYearPicker") || datePickerField.getName().equals("mYearSpinner")){
						if (!dateFormat.contains("yyyy")) {
							datePickerField.setAccessible(true);
							Object yearPicker =  datePickerField.get(datePicker);
							if(datePickerField.getName().equals("mDayPickerList")){
								((View) ((View) yearPicker).getParent()).setVisibility(View.GONE);
							} else {
								((View) yearPicker).setVisibility(View.GONE);
							}
						}
					}
				}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Find date picker view
	 * @param viewGroup
	 * @return DatepPicker if find
	 */
	private DatePicker findDatePicker(ViewGroup viewGroup) {
		// Searches depth-first and returns the first DatePicker in child order; returns null for a
		// null group or when none is found.
		if (viewGroup != null) {
			for (int i = 0, j = viewGroup.getChildCount(); i < j; ++i) {
				View view = viewGroup.getChildAt(i);

				if (view instanceof DatePicker) {
					return (DatePicker) view;
				}

				if (view instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) view);
					if (result != null)
						return result;
				}
			}
		}

		return null;
	}

	/**
	 * Format date string
	 * @param year
	 * @param month
	 * @param day
	 */
	private String formatDate(int year, int month, int day) {
		// Months are 0-based, so 1 is added; month 0 and day 5 give 01 and 05, and dd/mm/yyyy
		// becomes 05/01/ followed by the year. The tokens are replaced in the order yyyy, mm, dd,
		// and each replace changes every occurrence.
		String formatMonth;
		String formatDay;
		
		if((month+1)<10){
			formatMonth = "0"+(month+1);
		}else{
			formatMonth = (month+1)+"";	
		}
		
		if(day<10){
			formatDay = "0"+day;
		}else{
			formatDay = day+"";	
		}
		return dateFormat.replace("yyyy", ""+year).replace("mm", formatMonth).replace("dd", formatDay);
	}
	
	/**
	 * Init dialog for date time picker
	 */
	private void initDialog(){
		
		dialog = new Dialog(getContext());
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout dialogLayout = (RelativeLayout) layoutInflater.inflate(R.layout.date_time_dialog, null);
		
		dateTimePicker = (DateTimePicker) dialogLayout.findViewById(R.id.DateTimePicker);
		
		
		// A null setting or the value 12 gives 12-hour display; any other value gives 24-hour
		// display.
		String timeFormatSetting = Settings.System.getString(getContext().getContentResolver(), 
								Settings.System.TIME_12_24);
		
		boolean is24HourView = true;
		if ( timeFormatSetting == null || timeFormatSetting.equals("12") ) {
			is24HourView = false;
		}
		Button okButton = (Button) dialogLayout.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus lets a value still being typed into a picker field be committed
				// before the fields are read.
				dateTimePicker.clearFocus();

				// With no date-time listener set, OK only closes the dialog and the text stays the
				// same.
				if (dateTimeSelectedListener != null) {
					if (dateTimeSelectedListener.onDateTimeSelected(self, dateTimePicker.get(Calendar.YEAR),
											dateTimePicker.get(Calendar.MONTH),
											dateTimePicker.get(Calendar.DAY_OF_MONTH),
											dateTimePicker.get(Calendar.HOUR_OF_DAY),
											dateTimePicker.get(Calendar.MINUTE))) {
						MTELSpinner.this.setDateTime(dateTimePicker
								.get(Calendar.YEAR), dateTimePicker
								.get(Calendar.MONTH), dateTimePicker
								.get(Calendar.DAY_OF_MONTH), dateTimePicker
								.get(Calendar.HOUR_OF_DAY), dateTimePicker
								.get(Calendar.MINUTE));
					}
				}
				MTELSpinner.this.dialog.dismiss();
			}
		});

		
		Button cancelButton = (Button) dialogLayout.findViewById(R.id.CancelDialog);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MTELSpinner.this.dialog.cancel();
			}
		});
		dateTimePicker.setIs24HourView(is24HourView);
		
		// Must be called before setContentView, because a window feature can't be requested after
		// content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogLayout);			
	}
	/**
	 * Created again by every showDatePicker call.
	 */
	DatePickerDialog datePickerDialog = null;
	
	/**
	 * Gives the anonymous listeners the spinner itself to pass to callbacks.
	 */
	MTELSpinner self = this;
	
	/**
	 * Show date picker
	 */
	@SuppressLint("NewApi")
	private void showDatePicker(){
		
		
		int initYear = selectedYear;
		int initMonth = selectedMonth;
		int initDay = selectedDay;
		// If any part of the date is unset, the dialog opens at today's date.
		if (selectedYear == -1 || selectedMonth == -1 || selectedDay == -1) {
			Calendar calendar = Calendar.getInstance();
			initYear = calendar.get(Calendar.YEAR);
			initMonth = calendar.get(Calendar.MONTH);
			initDay = calendar.get(Calendar.DAY_OF_MONTH);
		}



		datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				// Ignores the callback when the picker view is not on screen.
				if (!view.isShown()) {
					return;
				}

				// Saved so the previous date can be restored if the listener rejects the new one.
				int oYear = selectedYear;
				int oMonth = selectedMonth;
				int oDay = selectedDay;
				Logger.logDebug("DatePickerDialog", selectedYear + ""+ selectedMonth + selectedDay );
				setDate(year, monthOfYear, dayOfMonth);
				if (dateSelectedListener != null) {
					if (!dateSelectedListener.onDateSelected(self, year, monthOfYear,dayOfMonth)) {
								setDate(oYear, oMonth, oDay);
					}

				}
			}

		}, initYear, initMonth, initDay) {
			@Override
			public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
				super.onDateChanged(view, year, monthOfYear, dayOfMonth);
				// Keeps the title showing the current choice in the spinner's own format.
				setTitle(formatDate(year, monthOfYear, dayOfMonth));
			}
		};
		// Uses the dialog itself as the button's listener, so OK goes through its onClick and
		// reaches onDateSet.
		datePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE,  getContext().getString(android.R.string.ok), datePickerDialog);
		datePickerDialog.show();
		datePickerDialog.setTitle(formatDate(initYear, initMonth, initDay));
		
		// Searches the shown dialog's view tree for its DatePicker, then hides the columns that
		// dateFormat leaves out.
		hideFieldsByFormat(findDatePicker((ViewGroup) datePickerDialog.getWindow().getDecorView()));
	}

	
	/**
	 * Show choice dialog if there are some contents in your list
	 */
	private void showChoiceDialog(){
	
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The check starts on selectedIndex; -1 leaves no item checked.
		builder.setSingleChoiceItems((CharSequence[]) contentList.toArray(new String[0]), selectedIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int selectedIndex) {
						// The parameter hides the field; setSelected updates the text, the stored
						// index and the selected listener.
						MTELSpinner.this.setSelected(selectedIndex);
						alert.dismiss();
					}
				}
		);
		
		alert = builder.create();
		alert.show();
	}

	/**
	 * Get content list
	 */
	public ArrayList<String> getContentList() {
		return contentList;
	}
	
	/**
	 * Get selected date or null if date is not selected
	 * @return selected date
	 */
	public Calendar getDate() {
		// The time-of-day fields of the returned calendar are those of the moment this method is
		// called, because only year, month and day are set.
		if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(selectedYear, selectedMonth, selectedDay);
			return calendar;
		} else {
			return null;
		}
	}
	
	/**
	 * Get selected index of user selected content
	 */
	public int getSelectedIndex() {
	  
		return this.selectedIndex;
	}
	
	/**
	 * Only sets the date-time dialog's picker; the button text stays the same until OK is
	 * accepted.
	 */
	public void initPickerDate(int year, int month, int day){
		dateTimePicker.updateDate(year,month,day);
	}
	
	public void initPickerDate(int year, int month, int day, int hour, int minute){
		dateTimePicker.updateDate(year,month,day);
		dateTimePicker.updateTime(hour, minute);
	}
	
	@Override
	public void onClick(View v) {
		
		// Type strings are compared exactly, so any value other than date or datetime, text
		// included, falls through to the list.
		if(type.equals(VALUE_TYPE_DATE)){
			showDatePicker();
		}
		else if(type.equals(VALUE_TYPE_TIME)){
			
			dateTimePicker.setTimeButtonEnable();
			dialog.show();
		}
		else{
			// A null or empty list goes to the no-content listener, if one is set, and no dialog
			// opens.
			if (contentList != null && contentList.size() > 0) {
				showChoiceDialog();
			}
			else{
				if(noContentListener != null){
					noContentListener.handleNoContentEvent(this);
				}
			}			
		}


		
	}
	
	/**
	 * Reset date
	 */
	public void resetDate() {
		setDate(-1, -1, -1);
	}
	
	/**
	 * Set content list
	 * @param contentList
	 */
	public void setContentList(ArrayList<String> contentList) {
		// Keeps the caller's list object and, unlike the array overload, keeps the current
		// selection.
		this.contentList = contentList;
	}
	
	/**
	 * Set content list
	 * @param list
	 */
	public void setContentList(String[] list) {
		this.contentList = null;
		// A null or empty array leaves contentList null, so a later click reaches the no-content
		// listener.
		if (list != null && list.length > 0) {
			this.contentList = new ArrayList<String>();
			for (String item : list) {
				this.contentList.add(item);
			}  
		}
		// Clears the text and selection, because the old index may not match the new list.
		setSelected(-1);
	}

	/**
	 * Set date
	 * @param year
	 * @param month
	 * @param day
	 */
	public void setDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
		// Any -1 part counts as unset and clears the text.
		if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
			setText(formatDate(selectedYear, selectedMonth, selectedDay));
		} else {
			setText("");
		}
	}
	
	public void setDate(Calendar calendar) {
		if (calendar == null) {
			setDate(-1, -1, -1);
		} else {
			setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}	
	
	public void setDateTime(int year, int month, int day,int hour,int minute){
	
		// The hour:minute string is parsed and formatted again to pad it, so hour 9 and minute 5
		// give 9:5, which becomes 09:05.
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfInput = new SimpleDateFormat("HH:mm");
		
		String datetime;
		datetime = hour+":"+minute;
		
		if (year != -1 && month != -1 && day != -1){
			try {
				
				// In all-day mode only the formatted date is shown.
				if(isAllday){
					datetime = formatDate(year, month, day);					
				}
				else{
					datetime = formatDate(year, month, day)+" "+sdfInput.format(sdfTime.parse(datetime));					
				}
				setText(datetime);
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		else{
			setText("");
		}
	}
	
	public void setDateTime(Date datetime){
	
		// Uses fixed patterns rather than dateFormat; here MM is SimpleDateFormat's month, whereas
		// dateFormat's mm is replaced by formatDate's own substitution.
		SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
		    if(datetime == null){
		    	setText("");
		    }
		    else{
		    	if(isAllday){
					setText(sdfDate.format(datetime));
		    	}
		    	else{
		    		setText(sdfTime.format(datetime));
		    	}
		    }
		
		
	}
	
	/**
	 * Set no contents listener
	 * @param noContentListener
	 */
	public void setMTELSpinnerNoContentListener(MTELSpinnerNoContentListener noContentListener) {
		this.noContentListener = noContentListener;
	}
	
	/**
	 * Set selected listener
	 * @param selectedListener
	 */
	public void setMTELSpinnerSelectedListener(MTELSpinnerSelcetedListener selectedListener) {
		this.selectedListener = selectedListener;
	}
	
	
	/**
	 * Set date selected listener
	 * @param listener
	 */
	public void setMTELSpinnerDateSelectedListener(MTELSpinnerDateSelectedListener listener) {
		this.dateSelectedListener = listener;
	}
	
	public void setMTELSpinnerDateTimeSelectedListener(MTELSpinnerDateTimeSelectedListener listener){
		this.dateTimeSelectedListener = listener;
	}
	
	/**
	 * Set selected content
	 * @param selectedIndex
	 */
	public void setSelected(int selectedIndex) {
		// Any negative index clears the text and stores -1 without calling the listener.
		if (selectedIndex < 0) {							
			setText("");
			this.selectedIndex = -1;
			return;
		}

		// An index out of range makes get throw before the text or index change, so the state
		// stays the same and the listener isn't called; a null list also leaves the state as it
		// was.
		try {
			if (contentList != null) {
				setText(contentList.get(selectedIndex));
				this.selectedIndex = selectedIndex;
				if(selectedListener != null)
					selectedListener.selceted(this, selectedIndex);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
