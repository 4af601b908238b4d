/*
 * Shows a form to add or edit one calendar event and writes it through CalendarManager, either to
 * the device calendar or to its local event list, depending on isCalSync. onCreate builds the form
 * and uses the intent extras to either load an existing event by eventIndex or pre-fill a one-hour
 * slot on the given date. The date spinners' listeners keep startDay and endDay in step and carry
 * the chosen duration forward on new events. Submitting validates the inputs, then validateEvent
 * asks for calendar permissions as needed, and the permission callbacks pick up again by request
 * code. Saving or updating returns result code 5 and finishes.
 */
package com.brilalix.mortgage.android.hk.calendar;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarEventActivity extends _AbstractActivity implements View.OnClickListener {

    TextView submitButton, resetButton;
    EditText remarkInput, optionRemarkInput;
    MTELSpinner typeSpinner, startDaySpinner, endDaySpinner;

    /**
     * Current all-day state; change it only through toggleAllDay so the button, labels and the
     * spinner flag stay in step with it.
     */
    boolean allDay;
    ImageView fullDayButton, alertButton;
    /**
     * Values used when the event is saved or updated; calStartDay and calEndDay below only hold
     * copies of the last picked or loaded times.
     */
    Calendar startDay, endDay;
    /**
     * Gap in milliseconds from start to end on a new event; null until the start or end is first
     * picked, so the start listener knows whether a duration exists yet.
     */
    Long timeDiff;
    Calendar calStartDay, calEndDay;
    String selectedDate;
    /**
     * -1 means a new event; any other value indexes CalendarManager.eventList and selects the edit
     * paths. calendarId stays 0 until queryCalendarId assigns it.
     */
    int eventIndex = -1, calendarId;
    /**
     * Stays true until the user picks an end time; while true, picking a start on a new event puts
     * the end one hour after the carried duration.
     */
    boolean endTimeAuto = true;
    /**
     * One pattern is shared by parseDate and the text written into both date spinners, so they
     * must stay in agreement.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private CalendarEvent calendarEvent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // WRITE_CALENDAR is checked first, so the READ branch below only runs while write access
        // is still missing, and it then always asks for write access under 4118.
        if (PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
            switch (requestCode) {
                // 4118 resumes a new-event save and 4119 resumes an edit, matching the codes that
                // validateEvent requests with.
                case 4118:
                    saveEvent();
                    break;
                case 4119:
                    updateEvent();
                    break;
            }
        } else if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
            switch (requestCode) {
                case 4097:
                    // Read access lets the target calendar id be found before anything is written.
                    calendarId = CalendarManager.getInstance().queryCalendarId(getApplicationContext());
                    if (!PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                        PermissionHelper.requestPermissionWithCallback(this, 4118, AppPermission.WRITE_CALENDAR, this, null);
                        return;
                    }
                    saveEvent();
                    break;
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Same dispatch as onActivityResult, so both the runtime permission callback and a
        // returned activity result can resume the pending save or update.
        if (PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
            switch (requestCode) {
                case 4118:
                    saveEvent();
                    break;
                case 4119:
                    updateEvent();
                    break;
            }
        } else if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
            switch (requestCode) {
                case 4097:
                    calendarId = CalendarManager.getInstance().queryCalendarId(getApplicationContext());
                    if (!PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                        PermissionHelper.requestPermissionWithCallback(this, 4118, AppPermission.WRITE_CALENDAR, this, null);
                        return;
                    }
                    saveEvent();
                    break;
            }
        }
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                checkInputAndSubmit();
                // The hit is logged on every submit tap, even when validation shows an alert and
                // nothing is saved.
                HitRateManager.getInstance().logHit(_self, HitRateType.calendar.calendar.name(), HitRateType.calendar.add_event.name());
                break;
            case R.id.imgFulldayBtnOnOff:
                toggleAllDay();
                break;
            case R.id.btnReset:
                // Reset asks for confirmation first, because resetForm clears every input and
                // turns all-day off.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getString(R.string.apply_now_aip_alert_reset));
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(
                        getResources().getString(R.string.normal_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                resetForm();
                            }
                        });
                alertDialogBuilder.setNegativeButton(
                        getResources().getString(R.string.normal_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        });
                alertDialogBuilder.create().show();
                break;
        }

    }

    private void saveEvent() {
        // This branch runs only when queryCalendarId has stored -1; it never runs before that
        // query, because the field starts at 0.
        if (calendarId == -1) {
            CalendarManager.getInstance().createLocalCalendar(getApplicationContext());
            Logger.logDebug("create", "create");
        }

        Calendar cal = Calendar.getInstance();
        // Month and year are read from a copy of startDay, so the form's own Calendar is left
        // untouched.
        cal.setTime(startDay.getTime());
        calendarEvent = new CalendarEvent();
        calendarEvent.title = typeSpinner.getText().toString();
        calendarEvent.description = remarkInput.getText().toString();
        calendarEvent.startDate = startDay.getTime();
        calendarEvent.month = cal.get(Calendar.MONTH);
        calendarEvent.year = cal.get(Calendar.YEAR);
        calendarEvent.endDate = endDay.getTime();
        calendarEvent.allDay = allDay;

        Logger.logDebug("isCalSync", isCalSync + "");
        if (isCalSync) {
            CalendarManager.getInstance().insertEvent(this, calendarEvent);
        } else {
            // Local events get their own id, which the detail screen and delete look them up by.
            calendarEvent.id = System.currentTimeMillis();
            CalendarManager.getInstance().saveEventList(this, calendarEvent);
        }
        // Result code 5 tells the launching screen that an event was written, and finish closes
        // the form.
        setResult(5);
        finish();
    }

    private void findView() {
        TextView header = (TextView) findViewById(R.id.txt_header);
        submitButton = (TextView) findViewById(R.id.btnSubmit);
        resetButton = (TextView) findViewById(R.id.btnReset);
        remarkInput = (EditText) findViewById(R.id.edtRemark);
        typeSpinner = (MTELSpinner) findViewById(R.id.spType);
        startDaySpinner = (MTELSpinner) findViewById(R.id.spStartDay);
        endDaySpinner = (MTELSpinner) findViewById(R.id.spEndDay);
        fullDayButton = (ImageView) findViewById(R.id.imgFulldayBtnOnOff);
        alertButton = (ImageView) findViewById(R.id.imgNotifiAlertBtnOnOff);
        optionRemarkInput = (EditText) findViewById(R.id.edtOptionRemark);
    }

    private void validateEvent() {
        Logger.logDebug("vaildEvent eventIndex", eventIndex + "");
        // A negative index means a new event. The sync path needs read access to look up
        // calendarId and then write access to insert; the local path needs no permission.
        if (eventIndex < 0) {
            if (isCalSync) {
                if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
                    calendarId = CalendarManager.getInstance().queryCalendarId(getApplicationContext());
                    if (PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                        saveEvent();
                    } else {
                        PermissionHelper.requestPermissionWithCallback(this, 4118, AppPermission.WRITE_CALENDAR, this, null);
                    }
                } else {
                    PermissionHelper.requestPermissionByName(this, AppPermission.READ_CALENDAR, this, null);
                }
            } else {
                saveEvent();
            }
        } else {
            // Edits to a synced event need write access only, because the event is addressed by
            // eventIndex rather than by calendar id.
            if (isCalSync) {
                if (PermissionHelper.isGranted(this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                    updateEvent();
                } else {
                    PermissionHelper.requestPermissionWithCallback(this, 4119, AppPermission.WRITE_CALENDAR, this, null);
                }
                Logger.logDebug("spTypeSpinner.getText().toString()", typeSpinner.getText().toString());
            } else {
                updateEvent();
            }
        }
    }

    /**
     * Null days are skipped, so a form without dates can still toggle all-day without failing.
     */
    private void updateSpinnerDates() {
        if (startDay != null) {
            startDaySpinner.setDateTime(startDay.getTime());
            startDaySpinner.invalidate();
        }
        if (endDay != null) {
            endDaySpinner.setDateTime(endDay.getTime());
            endDaySpinner.invalidate();
        }
    }

    private void toggleAllDay() {
        TextView txtFulldayOn = (TextView) findViewById(R.id.txtFulldayOn), txtFulldayOff = (TextView) findViewById(R.id.txtFulldayOff);

        if (!allDay) {
            allDay = true;
            // isAllday is set on the spinner class rather than on an instance, so both date
            // spinners share it; it must be set before updateSpinnerDates re-renders them.
            MTELSpinner.isAllday = true;
            updateSpinnerDates();
            startDaySpinner.invalidate();
            endDaySpinner.invalidate();
            fullDayButton.setImageResource(R.drawable.btn_on);
            txtFulldayOn.setTextColor(getResources().getColor(R.color.red));
            txtFulldayOff.setTextColor(getResources().getColor(R.color.deep_gray));
        } else {
            allDay = false;
            MTELSpinner.isAllday = false;
            updateSpinnerDates();
            fullDayButton.setImageResource(R.drawable.btn_off);
            txtFulldayOn.setTextColor(getResources().getColor(R.color.deep_gray));
            txtFulldayOff.setTextColor(getResources().getColor(R.color.red));
        }
        Logger.logDebug("isAllday", "MTELSpinner.isAllday" + MTELSpinner.isAllday);
    }

    private void loadEvent() {
        TextView header = (TextView) findViewById(R.id.txt_header);
        header.setText(getResources().getString(R.string.calendar_edit_event));
        final Calendar startDayCal = Calendar.getInstance();
        // Every field is read again from eventList.get(eventIndex), so eventIndex must still be a
        // valid index into that list when this runs.
        startDayCal.setTime(CalendarManager.getInstance().eventList.get(eventIndex).startDate);
        // An empty result means the stored title is not one of the listed options: the spinner
        // then shows a fixed string resource, and the custom title goes into optionRemarkInput,
        // the field that position 11 of the type list reveals.
        String mType = CalendarManager.getInstance().localizeOption(CalendarManager.getInstance().eventList.get(eventIndex).title, true);
        if (!mType.equals("")) {
            typeSpinner.setText(mType);
            optionRemarkInput.setVisibility(View.GONE);
        } else {
            typeSpinner.setText(R.string.add_property_record_page_agent_company_str_6);
            optionRemarkInput.setVisibility(View.VISIBLE);
            optionRemarkInput.setText(CalendarManager.getInstance().eventList.get(eventIndex).title);
        }
        startDaySpinner.setDateTime(startDayCal.getTime());
        startDaySpinner.initPickerDate(startDayCal.get(Calendar.YEAR), startDayCal.get(Calendar.MONTH), startDayCal.get(Calendar.DAY_OF_MONTH), startDayCal.get(Calendar.HOUR_OF_DAY), startDayCal.get(Calendar.MINUTE));
        startDay = Calendar.getInstance();
        startDay.setTime(CalendarManager.getInstance().eventList.get(eventIndex).startDate);
        calStartDay = Calendar.getInstance();
        calStartDay.setTime(startDay.getTime());
        endDay = Calendar.getInstance();
        endDay.setTime(CalendarManager.getInstance().eventList.get(eventIndex).endDate);
        remarkInput.setText(CalendarManager.getInstance().eventList.get(eventIndex).description);
        endDaySpinner.setDateTime(endDay.getTime());
        endDaySpinner.initPickerDate(endDay.get(Calendar.YEAR), endDay.get(Calendar.MONTH), endDay.get(Calendar.DAY_OF_MONTH), endDay.get(Calendar.HOUR_OF_DAY), endDay.get(Calendar.MINUTE));
        calEndDay = Calendar.getInstance();
        calEndDay.setTime(endDay.getTime());

        // Stored inverted because toggleAllDay flips it back; for example, a stored true becomes
        // false here, and the toggle then sets it to true and shows the on state.
        allDay = !CalendarManager.getInstance().eventList.get(eventIndex).allDay;
        toggleAllDay();
    }

    /**
     * Returns null when the string does not match "yyyy/MM/dd HH:mm"; the exception is only
     * printed.
     */
    private Date parseDate(String dateString) {
        Date result = null;
        try {
            result = dateTimeFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void updateEvent() {
        // Both paths pass the form's startDay and endDay and the spinner text as the title, so a
        // custom title must already have been copied into typeSpinner.
        if (isCalSync) {
            CalendarManager.getInstance().updateCalendarEntry(getApplicationContext(), eventIndex, typeSpinner.getText().toString(), remarkInput.getText().toString(), startDay, endDay, allDay);
            Logger.logDebug("spTypeSpinner.getText().toString()", typeSpinner.getText().toString());
        } else {
            CalendarManager.getInstance().updateEvent(getApplicationContext(), eventIndex, typeSpinner.getText().toString(), remarkInput.getText().toString(), startDay, endDay, allDay);
        }
        setResult(5);
        finish();
        Logger.logDebug("update Event", "update Event");
    }

    private void checkInputAndSubmit() {
        Logger.logDebug("endDayCal", endDay + "");
        Logger.logDebug("calStartDaySpinner", calStartDay + "");
        String alertMsg = "";
        // For edits, an end before the start is rejected up front with the start-date message; the
        // checks below give the end-date message for the same case on new events.
        if (eventIndex >= 0) {
            if (startDay.after(endDay)) {
                alertMsg = getString(R.string.calendar_select_startdate_error_msg);
                alert(alertMsg);
                return;
            }
        }
        // The checks use strict before, so an end equal to the start passes; for example, start
        // 10:00 with end 09:00 fails here and shows the end-date message.
        if (startDaySpinner.getText().toString().equals("") || endDay.before(startDay)) {
            alertMsg = getString(R.string.calendar_select_enddate_error_msg);
        } else if (typeSpinner.getText().toString().equals("")) {
            alertMsg = getString(R.string.calendar_select_type_msg);
        } else if (startDaySpinner.getText().toString().equals("")) {
            alertMsg = getString(R.string.calendar_select_startdate_msg);
        } else if (endDaySpinner.getText().toString().equals("")) {
            alertMsg = getString(R.string.calendar_select_enddate_msg);
        } else {
            // When the free-text field is showing, its text replaces the spinner text and becomes
            // the saved title; left empty, it blocks the submit.
            if (optionRemarkInput.getVisibility() == View.VISIBLE) {
                if (!optionRemarkInput.getText().toString().equals("")) {
                    typeSpinner.setText(optionRemarkInput.getText().toString());
                    validateEvent();
                } else
                    alertMsg = getString(R.string.calendar_option_remark);
            } else {
                validateEvent();
            }

        }
        // Only failed checks set alertMsg; successful paths have already left through
        // validateEvent.
        if (!alertMsg.equals("")) {
            alert(alertMsg);
        }
    }

    private void resetForm() {
        // Setting true before the toggle leaves the form with all-day off and its button and
        // labels in the off state.
        allDay = true;
        toggleAllDay();
        typeSpinner.setText("");
        startDaySpinner.setText("");
        endDaySpinner.setText("");
        optionRemarkInput.setText("");
        remarkInput.setText("");
    }

    private void setListener() {
        fullDayButton.setOnClickListener(this);
        alertButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        typeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner view, int position) {
                // Position 11 of the type list opens the free-text title field; any other choice
                // hides that field and clears it, so stale text cannot become the title.
                if (position == 11)
                    optionRemarkInput.setVisibility(View.VISIBLE);
                else {
                    optionRemarkInput.setVisibility(View.GONE);
                    optionRemarkInput.setText("");
                }
            }

        });

        startDaySpinner.setMTELSpinnerDateTimeSelectedListener(new MTELSpinner.MTELSpinnerDateTimeSelectedListener() {

            @Override
            public boolean onDateTimeSelected(MTELSpinner view, int year, int month, int day, int hour, int minute) {
                // Calendar.set keeps the seconds and milliseconds taken from getInstance, so times
                // built this way carry the current sub-minute part.
                calStartDay = Calendar.getInstance();
                calStartDay.set(year, month, day, hour, minute);
                // The first pick on a new event sets endCal from the same fields as the start, so
                // timeDiff starts near zero instead of null.
                if (eventIndex == -1 && timeDiff == null) {
                    Calendar endCal = Calendar.getInstance();
                    endCal.set(year, month, day, hour, minute);
                    timeDiff = new Long(endCal.getTimeInMillis() - calStartDay.getTimeInMillis());

                }

                Calendar calVal = Calendar.getInstance();
                // The end is the new start plus the carried duration; for example, with start
                // 14:00, end 16:30 and then a new start of 09:00, the end becomes 11:30.
                if (timeDiff != null) {
                    calVal.setTimeInMillis(calStartDay.getTimeInMillis() + timeDiff);
                }
                // Until an end is picked by hand, one hour is added on top; the first pick of
                // 14:00 gives timeDiff near 0 and an end of 15:00.
                if (endTimeAuto && eventIndex == -1) {
                    calVal.add(Calendar.HOUR_OF_DAY, 1);
                }
                // Edits leave the end alone when the start moves; only new events have their end
                // recalculated.
                if (eventIndex == -1) {
                    endDaySpinner.setDateTime(calVal.getTime());
                    // endDay is set in onCreate only when a date was passed, so a new event opened
                    // without one creates it here.
                    if (endDay == null) {
                        endDay = Calendar.getInstance();
                    }
                    endDay.setTime(calVal.getTime());
                    // Only the date part of the end picker is reset here, unlike the five-argument
                    // calls elsewhere.
                    endDaySpinner.initPickerDate(endDay.get(Calendar.YEAR), endDay.get(Calendar.MONTH), endDay.get(Calendar.DAY_OF_MONTH));
                }

                if (startDay == null) {
                    startDay = Calendar.getInstance();
                }
                startDay.setTime(calStartDay.getTime());
                return true;
            }

        });

        endDaySpinner.setMTELSpinnerDateTimeSelectedListener(new MTELSpinner.MTELSpinnerDateTimeSelectedListener() {

            @Override
            public boolean onDateTimeSelected(MTELSpinner view, int year, int month, int day, int hour, int minute) {
                // After a manual end pick, later start picks keep the exact duration with no extra
                // hour.
                endTimeAuto = false;
                calEndDay = Calendar.getInstance();
                calEndDay.set(year, month, day, hour, minute);

                // Without a start there is nothing to measure against, so the pick is refused by
                // returning false and endDay is left unchanged.
                if (startDay != null) {
                    endDay.setTime(calEndDay.getTime());
                    if (eventIndex == -1) {
                        // The duration is recalculated only for new events, so a later start
                        // change moves the end by this same gap.
                        timeDiff = new Long(calEndDay.getTimeInMillis() - startDay.getTimeInMillis());
                    }
                    Logger.logDebug("endDay.getTimeInMillis()", calEndDay.getTimeInMillis() + "");
                    Logger.logDebug("startDayCal.getTimeInMillis()", startDay.getTimeInMillis() + "");
                } else {
                    Logger.logDebug("startDayCal", "null startDayCal");
                    return false;
                }
                return true;
            }

        });
    }

    private void setSpinnerType() {
        String[] calendarOption = getResources().getStringArray(R.array.calendar_option);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(calendarOption));
        // 40 dp is turned into pixels for the screen density and then truncated; at density 2.0 it
        // gives 80 px of right padding for the type spinner.
        int extra_padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        typeSpinner.setContentList(list);
        typeSpinner.setPadding(0, 0, extra_padding, 0);

    }

    public void alert(String msg) {
        // Cancelable is false, so the message stays until OK is pressed.
        new AlertDialog.Builder(this).setMessage(msg).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance does not rebuild the form; it restarts MainActivity in a cleared
        // task instead, and no layout is set here.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_calendarevent);
            this.findView();
            this.setListener();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedDate = extras.getString("date");
                eventIndex = extras.getInt("eventIndex");
                Logger.logDebug("targetDate", selectedDate);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                ArrayList<CalendarEvent> eventList = CalendarManager.getInstance().eventList;
                // An edit loads the stored event. A new event with a date starts at that date plus
                // the current hour with minutes set to zero, and ends one hour later.
                if (eventIndex >= 0) {
                    loadEvent();
                } else if (!selectedDate.equals("")) {
                    // The current time of day is appended so the string matches dateTimeFormat;
                    // for example, a date of 2020/05/01 at 14:37 gives a start of 14:00 and an end
                    // of 15:00.
                    String startDayString = selectedDate + " " + sdf.format(Calendar.getInstance().getTime());
                    Date startDate = parseDate(startDayString);
                    startDay = Calendar.getInstance();
                    startDay.setTime(startDate);
                    startDay.set(Calendar.MINUTE, 0);
                    startDaySpinner.initPickerDate(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), startDay.get(Calendar.DAY_OF_MONTH), startDay.get(Calendar.HOUR_OF_DAY), startDay.get(Calendar.MINUTE));
                    startDaySpinner.setText(dateTimeFormat.format(startDay.getTime()));
                    calStartDay = Calendar.getInstance();
                    calStartDay.setTime(startDay.getTime());
                    Calendar endcal = Calendar.getInstance();
                    endcal.setTime(startDay.getTime());
                    endcal.set(Calendar.MINUTE, 0);
                    endcal.add(Calendar.HOUR_OF_DAY, 1);
                    endDay = endcal;
                    calEndDay = Calendar.getInstance();
                    calEndDay.setTime(endDay.getTime());
                    endDaySpinner.setText(dateTimeFormat.format(endDay.getTime()));
                    endDaySpinner.initPickerDate(endDay.get(Calendar.YEAR), endDay.get(Calendar.MONTH), endDay.get(Calendar.DAY_OF_MONTH), endDay.get(Calendar.HOUR_OF_DAY), endDay.get(Calendar.MINUTE));
                }
            }
            // The type options are loaded after loadEvent has already set the spinner's text, so
            // an existing title stays shown.
            this.setSpinnerType();

        }
    }
}
