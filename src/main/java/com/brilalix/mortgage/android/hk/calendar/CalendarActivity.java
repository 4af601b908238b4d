/*
 * Shows calendar events two ways: a month grid with the chosen day's events listed under it, and a
 * list of every event with edit and delete buttons. Both views read CalendarManager's shared
 * eventList. When isCalSync is set and READ_CALENDAR is granted, the list comes from the device
 * calendar; otherwise loadCachedEvents fills it from saved JSON. refreshEventDates turns each
 * event into a [startDay, endDay, index] triple, which the grid and showEventsForDate both read.
 * Child screens report back through onActivityResult, which reloads everything, and permission
 * callbacks either refresh the list or finish a delete that was waiting for permission.
 */
package com.brilalix.mortgage.android.hk.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener: setListener sends every tab, arrow and add-event click
 * to onClick, which tells them apart by view id.
 */
public class CalendarActivity
        extends _AbstractActivity
        implements View.OnClickListener {

    /**
     * Tab headers; clicking one switches between the grid section (currentSection 1) and the list
     * section (currentSection 2).
     */
    private RelativeLayout calendarTabLayout, listTabLayout;

    private TextView currentDateText;
    private TextView addEventText;

    private ImageView leftButton, rightButton;

    /**
     * The chosen date as yyyy/MM/dd, passed as the "date" extra to every child screen; it stays
     * empty until loadEvents sets today or a grid tap sets the tapped day.
     */
    private String selectedDateText = "";

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * yyyyMMdd text parsed to an int keeps calendar order because year digits come before month
     * and day, so within one year MMdd 0330 is less than 0402, and a later year adds at least
     * 10000.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * yyyyMM text, parsed to an int the same way when a month is passed to refreshEventDates.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM", Locale.US);

    /**
     * The date the grid, the header text and the per-day rows follow; null until the first
     * loadEvents sets it to now.
     */
    private Date currentDate;

    private ListView eventListView;

    private EventListAdapter eventListAdapter;

    /**
     * One entry per event in CalendarManager's eventList, in the same order, each holding start
     * day, end day and the event's index, with both days as yyyyMMdd ints; refreshEventDates
     * rebuilds it from scratch.
     */
    private ArrayList<ArrayList<Integer>> eventListMap = new ArrayList<>();

    private LinearLayout calendarContainer;

    private ViewStub calendarViewStub;

    /**
     * A ViewStub can be inflated only once, so this flag keeps setupCalendarView from inflating it
     * again on later calls.
     */
    private boolean calendarInitialized = false;

    private UICalendarView calendarView;

    /**
     * Events parsed from saved storage; null means the next loadCachedEvents reads storage again,
     * which is why reloadEvents clears it.
     */
    private ArrayList<CalendarEvent> cachedEvents;

    /**
     * eventList position of a row whose delete is waiting for WRITE_CALENDAR; -1 means no delete
     * is pending.
     */
    private int pendingDeleteIndex = -1;

    /**
     * The first call inflates the grid and hooks up its tap listener. Every call then sets the
     * header to the yyyy/MM of currentDate, gives the grid that month, rebuilds the event ranges,
     * redraws and selects the day. currentDate and the views from findView must already be set,
     * which onCreate arranges by calling findView before loadEvents.
     */
    private void setupCalendarView() {
        if (!calendarInitialized) {

            calendarViewStub = (ViewStub) this.findViewById(R.id.vsCalendarView);
            calendarContainer = (LinearLayout) calendarViewStub.inflate();
            calendarView = (UICalendarView) calendarContainer.findViewById(R.id.ui_calendar);
            calendarView.setOnItemClickListener(new UICalendarView.DateClickListener() {

                @Override
                public void onDateSelected(Date date) {
                    // Stored before anything else, so any screen opened after the tap gets the
                    // tapped day as its "date" extra.
                    selectedDateText = dateFormat.format(date);

                    Calendar selectCal = Calendar.getInstance();
                    selectCal.setTime(date);

                    Logger.logInfo("dayList_selected_date", selectedDateText);

                    // The previous date is kept so its month can be compared with the tapped one
                    // after currentDate changes; the day's events are shown before the grid pages.
                    Date tempDate = currentDate;
                    currentDate = date;
                    showEventsForDate(currentDate); // 顯示當天的資料

                    Logger.logDebug("tempDate.getMonth()", "" + tempDate.getMonth());
                    Logger.logDebug("currentDate.getMonth()", "" + currentDate.getMonth());

                    // Date.getMonth() is zero-based, so 0 is January. If the old date was in
                    // January and the tapped one is in December of the year before, for example
                    // old 0 and new 11, the grid moves back one month.
                    if (tempDate.getMonth() == 0
                            && currentDate.getMonth() == 11) {

                        // 按到上個月份的日期
                        leftButton.callOnClick();

                    } else if (currentDate.getMonth() == 0
                            && tempDate.getMonth() == 11
                            || tempDate.getMonth() < currentDate.getMonth()) {

                        // 按到下個月份的日期
                        rightButton.callOnClick();

                    } else if (tempDate.getMonth() > currentDate.getMonth()) {

                        // 按到上個月份的日期
                        leftButton.callOnClick();
                    }

                }
            });

            calendarInitialized = true;
        }

        SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);
        // Date.getTime() gives a long of milliseconds, which SimpleDateFormat.format accepts as a
        // Number and formats like the Date itself.
        currentDateText.setText(monthDateFormat.format(currentDate.getTime()));

        calendarView.setAvailableDates(monthDateFormat.format(currentDate.getTime()));

        // Ranges are rebuilt before the redraw and day selection, so the grid markers and the
        // per-day rows both use the current eventList.
        refreshEventDates(Integer.parseInt(monthFormat.format(currentDate.getTime())));
        calendarView.invalidate();
        updateCalendarDay();
    }

    /**
     * Reloads from scratch after a child screen or a delete changes events. loadEvents ends in
     * setupCalendarView, which already rebuilds ranges and shows the day, and the last two lines
     * do both again for currentDate.
     */
    private void reloadEvents() {
        Logger.logDebug("currentDate", currentDate.toString());

        // Dropping the cache makes loadCachedEvents read storage again, so changes saved by the
        // editor show up.
        cachedEvents = null;

        // The sync setting is read again here, so a change made elsewhere picks the right event
        // source on this reload.
        isCalSync = getCalSync();

        LinearLayout llEventList = (LinearLayout) findViewById(R.id.ll_eventlist);
        llEventList.removeAllViews();

        loadEvents();
        refreshEventDates(Integer.parseInt(monthFormat.format(currentDate.getTime())));
        showEventsForDate(currentDate);
    }

    private void setupEventList() {

        // The adapter reads CalendarManager's eventList directly, so notifyDataSetChanged is
        // enough after that list changes.
        eventListAdapter = new EventListAdapter(_self);
        eventListView.setAdapter(eventListAdapter);
        eventListView.setOnItemClickListener(eventListAdapter);

    }

    /**
     * For each event, formats start and end as yyyyMMdd ints and stores them with the event's
     * index i; an event from MMdd 0330 to 0402 of one year gives a range that covers 0401.
     * startMonth and endMonth are only logged. The whole list goes to the grid each time.
     */
    private void refreshEventDates(int month) {
        eventListMap.clear();

        for (int i = 0; i < CalendarManager.getInstance().eventList.size(); i++) {

            ArrayList<Integer> temp = new ArrayList<Integer>();

            int startMonth = Integer.parseInt(monthFormat.format(CalendarManager.getInstance().eventList.get(i).startDate));
            int endMonth = Integer.parseInt(monthFormat.format(CalendarManager.getInstance().eventList.get(i).endDate));
            int startDay = Integer.parseInt(dayFormat.format(CalendarManager.getInstance().eventList.get(i).startDate));
            int endDay = Integer.parseInt(dayFormat.format(CalendarManager.getInstance().eventList.get(i).endDate));

            temp.add(startDay);
            temp.add(endDay);
            // The index lets showEventsForDate reach the event in eventList, and it stays valid
            // only while eventList keeps the order it had when this map was built.
            temp.add(i); // save event index

            eventListMap.add(temp);

            Logger.logDebug("startDay", "" + startMonth);
            Logger.logDebug("endDay", "" + endMonth);
        }

        for (int i = 0; i < eventListMap.size(); i++) {
            Logger.logDebug("eventListMap", "" + eventListMap.get(i));
        }

        calendarView.setEventListDates(eventListMap);
    }

    /**
     * On the first call the date defaults to now. After that the event source is chosen, and the
     * grid is set up on every call. If READ_CALENDAR has to be requested, the grid shows whatever
     * eventList holds for now, and onPermissionsGranted refreshes it once the request is granted.
     */
    private void loadEvents() {
        if (currentDate == null) {
            currentDate = Calendar.getInstance().getTime();
            selectedDateText = dateFormat.format(Calendar.getInstance().getTime());
        }

        Logger.logInfo("isCalSync Curect Date", "" + isCalSync);

        if (isCalSync) {
            if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
                // The adapter is passed along with the activity to refreshEvents.
                CalendarManager.getInstance().refreshEvents(this, eventListAdapter);
            } else {
                PermissionHelper.requestPermissionByName(this, AppPermission.READ_CALENDAR, this, null);
            }

        } else {
            // Without sync, events come from saved JSON instead of the device calendar.
            loadCachedEvents();
        }

        setupCalendarView(); // show cur Date
    }

    private void findView() {

        calendarTabLayout = (RelativeLayout) findViewById(R.id.rl_header1);
        listTabLayout = (RelativeLayout) findViewById(R.id.rl_header2);
        currentDateText = (TextView) findViewById(R.id.currentDate);

        addEventText = (TextView) findViewById(R.id.txt_add_event);

        eventListView = (ListView) findViewById(R.id.lv_eventlist);

        leftButton = (ImageView) findViewById(R.id.btn_left);
        rightButton = (ImageView) findViewById(R.id.btn_right);

    }

    /**
     * 調整畫面配置及文字內容
     *
     */
    private void setCurrentView() {

        // If the language changed since it was last stored and the list section is showing,
        // clicking the list tab again runs its handler to rebuild that section. The comparison has
        // to happen before setCurrentLang runs.
        if (!currentLang.equals(LanguageManager.getCurrentLanguage())) {

            if (currentSection == 2) {
                listTabLayout.callOnClick();
            }
        }

        setCurrentLang();
    }

    private void setListener() {

        calendarTabLayout.setOnClickListener(this);
        listTabLayout.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        addEventText.setOnClickListener(this);
    }

    /**
     * Clears the rows under the grid, then adds one row for each range whose start and end days
     * contain the given day, both ends included; with MMdd days, 0401 matches 0330 to 0402 and
     * also 0401 to 0401. A null date only clears the rows.
     */
    private void showEventsForDate(Date date) {
        LinearLayout llEventList = (LinearLayout) this.findViewById(R.id.ll_eventlist);
        llEventList.removeAllViews();

        if (date != null) {
            // The day is turned into the same yyyyMMdd int form as the ranges, so plain int
            // comparison decides membership.
            int day = Integer.parseInt(dayFormat.format(date));

            for (int i = 0; i < eventListMap.size(); i++) {
                int startDay = eventListMap.get(i).get(0); // get start day
                int endDay = eventListMap.get(i).get(1); // get end day

                if (startDay <= day && day <= endDay) {

                    // The emptiness check covers a map built from an earlier list after eventList
                    // has since been cleared.
                    if (CalendarManager.getInstance().eventList != null
                            && CalendarManager.getInstance().eventList.size() > 0) {
                        addEventRow(i, CalendarManager.getInstance().eventList
                                .get(eventListMap.get(i).get(2)));
                    }

                }
            }

        }
    }

    /**
     * Builds one row in code: a right arrow pinned to the right edge, a vertical stack of the date
     * text and the localized title, then a divider line. Tapping the row opens the detail screen
     * for the event id held in the row's tag.
     */
    private void addEventRow(int eventIndex, CalendarEvent event) {
        LinearLayout lineLayout = (LinearLayout) findViewById(R.id.ll_eventlist);

        RelativeLayout eventRelative = new RelativeLayout(this);
        eventRelative.setPadding(20, 10, 10, 10);

        // 箭頭
        RelativeLayout.LayoutParams arrowlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowlp.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView iv_right = new ImageView(this);
        iv_right.setBackgroundResource(R.drawable.calender_arrow_right);
        iv_right.setLayoutParams(arrowlp);

        eventRelative.addView(iv_right);

        LinearLayout tempLayout = new LinearLayout(this);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tempLayout.setOrientation(LinearLayout.VERTICAL);

        TextView txtStart = new TextView(this);
        // Weekday names are short English ("EE") when the language is en_US, and full Chinese
        // ("EEEE") otherwise.
        SimpleDateFormat dateFormat2 = (LanguageManager.getLanguage(_self)
                .equals("en_US") ? new SimpleDateFormat("EE", Locale.US)
                : new SimpleDateFormat("EEEE", Locale.CHINESE));
        TextView categoryText = new TextView(this);

        // Four layouts: all-day on one day shows one weekday and date; all-day over several days
        // shows both; timed on one day shows the date with start and end times; timed over several
        // days shows weekday, date and time for both ends.
        if (event.allDay) {
            // Compares the yyyy/MM/dd text, so times are ignored and two times on the same
            // calendar day count as one day.
            if (dateFormat.format(event.endDate).equals(dateFormat.format(event.startDate))) {
                txtStart.setText("("
                        + dateFormat2.format(event.endDate.getTime()) + ") "
                        + dateFormat.format(event.endDate));
            } else {
                txtStart.setText("("
                        + dateFormat2.format(event.startDate.getTime()) + ") "
                        + dateFormat.format(event.startDate) + " - ("
                        + dateFormat2.format(event.endDate.getTime()) + ") " + dateFormat.format(event.endDate));
            }
        } else {
            if (dateFormat.format(event.endDate).equals(dateFormat.format(event.startDate))) {
                txtStart.setText("("
                        + dateFormat2.format(event.startDate.getTime()) + ") "
                        + dateFormat.format(event.startDate) + " "
                        + timeFormat.format(event.startDate) + " - "
                        + timeFormat.format(event.endDate));
            } else {
                txtStart.setText("("
                        + dateFormat2.format(event.startDate.getTime()) + ") "
                        + dateFormat.format(event.startDate) + " "
                        + timeFormat.format(event.startDate) + " - ("
                        + dateFormat2.format(event.endDate.getTime()) + ") "
                        + dateFormat.format(event.endDate) + " "
                        + timeFormat.format(event.endDate));
            }
        }


        categoryText.setText(CalendarManager.getInstance().localizeOption(event.title, false));

        txtStart.setLayoutParams(llp);
        categoryText.setLayoutParams(llp);

        tempLayout.addView(txtStart);
        tempLayout.addView(categoryText);

        // The divider is one pixel tall and as wide as the list.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        View view = new View(this);
        view.setBackgroundColor(getResources().getColor(R.color.gray2));
        view.setLayoutParams(lp);

        eventRelative.addView(tempLayout);

        // The event id is kept on the view so the click handler can read it back and pass it as a
        // string "eventId" extra.
        eventRelative.setTag(event.id);
        eventRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.setClass(CalendarActivity.this, CalendarEventDetailActivity.class);
                intent.putExtra("date", selectedDateText);
                intent.putExtra("eventId", v.getTag() + "");
                // Request code 1 makes onActivityResult reload events when the detail screen
                // closes.
                startActivityForResult(intent, 1);
            }
        });

        lineLayout.addView(eventRelative);
        lineLayout.addView(view);

        Logger.logInfo("setTag", "" + event.id);

        lineLayout.setOnClickListener(this);
    }

    /**
     * Empties the shared list and refills it from the cache, reading and parsing saved JSON only
     * while the cache is null. When readSavedEvents gives an empty string nothing is parsed, the
     * cache stays null and the list stays empty. The same event objects end up in both the cache
     * and the list.
     */
    private void loadCachedEvents() {
        if (CalendarManager.getInstance().eventList != null) {
            CalendarManager.getInstance().eventList.clear();
        }

        if (cachedEvents == null) {
            String strCalendarEventList = CalendarManager.getInstance().readSavedEvents(this.getApplicationContext());

            Logger.logInfo("strCalendarEventList", strCalendarEventList);

            if (!strCalendarEventList.equals("")) {
                // The parsed list is kept, so later calls skip storage until reloadEvents clears
                // it.
                cachedEvents = JsonMapper.parseArray(strCalendarEventList, CalendarEvent.class);
            }
        }

        if (cachedEvents != null && cachedEvents.size() > 0) {
            for (int i = 0; i < cachedEvents.size(); i++) {
                CalendarManager.getInstance().eventList.add(cachedEvents.get(i));
            }
        }

    }

    /**
     * Marks currentDate on the grid and lists that day's events under it.
     */
    private void updateCalendarDay() {
        calendarView.setDay(currentDate);

        showEventsForDate(currentDate); // 顯示當天的資料
    }

    /**
     * Request codes 1 and 5 are the ones this activity uses when it starts the add, detail and
     * edit screens; each reload picks up their changes, and the list section is also told to
     * redraw. Request code 4097 rechecks READ_CALENDAR. Every other code, including 1 and 5, goes
     * to the WRITE_CALENDAR check, where only 4121 with a pending index deletes anything.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 || requestCode == 5) {
            reloadEvents();

            if (_AbstractActivity.currentSection == 2) {
                eventListAdapter.notifyDataSetChanged();
            }

            Logger.logDebug("refreshEventList", "Cal refreshEventList");
        }

        if (requestCode == 4097) {

            if (PermissionHelper.isGranted(CalendarActivity.this, AppPermission.READ_CALENDAR.getPermissionName())) {
                CalendarManager.getInstance().refreshEvents(CalendarActivity.this, eventListAdapter);
                // Redraws the grid for the refreshed events.
                setupCalendarView();
            }

        } else {
            if (PermissionHelper.isGranted(CalendarActivity.this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                if (requestCode == 4121 && pendingDeleteIndex > -1) {
                    // pendingDeleteIndex was set from the list row's position, which is the
                    // event's index in eventList, so it finds the same event the user confirmed.
                    CalendarManager.getInstance().deleteCalendarEvent(
                            getApplicationContext(), CalendarManager.getInstance().eventList
                                    .get(pendingDeleteIndex).id);
                    reloadEvents();

                    eventListAdapter.notifyDataSetChanged(); // 重新整理eventList

                    // Clearing the index keeps a later result from deleting again.
                    pendingDeleteIndex = -1;

                }
            }


        }
    }

    /**
     * Handles the two tabs, the add button and the month arrows. Both arrows read the new month
     * text from the grid as year, "/", month, move currentDate into that month keeping the day
     * where it fits, then rebuild ranges, rows and header text.
     */
    @Override
    public void onClick(View v) {

        LinearLayout llEventList = (LinearLayout) this.findViewById(R.id.ll_eventlist);
        String tempDate;
        switch (v.getId()) {
            // Grid tab: shows the grid, its header and the per-day rows, hides the full list,
            // swaps the tab backgrounds and icons, and records section 1.
            case R.id.rl_header1:
                HitRateManager.getInstance().logHit(_self,
                        HitRateType.calendar.calendar.name(), HitRateType.calendar.grid_view.name());

                findViewById(R.id.rl_calendar_header).setVisibility(View.VISIBLE);
                llEventList.setVisibility(View.VISIBLE);

                findViewById(R.id.ui_calendar).setVisibility(View.VISIBLE);
                findViewById(R.id.lv_eventlist).setVisibility(View.GONE);

                findViewById(R.id.rl_header1).setBackgroundResource(
                        R.drawable.calculator_each_installment_2);
                findViewById(R.id.rl_header2).setBackgroundResource(
                        R.drawable.calculator_calculators_two_2);

                findViewById(R.id.tv_header1_icon).setBackgroundResource(R.drawable.icon_calendar_on);
                findViewById(R.id.tv_header2_icon).setBackgroundResource(R.drawable.icon_listview_off);

                currentSection = 1;

                break;
            // List tab: hides the grid parts, shows the full list, reloads events from the same
            // source loadEvents would pick but without redrawing the grid, and records section 2.
            case R.id.rl_header2:

                HitRateManager.getInstance().logHit(_self,
                        HitRateType.calendar.calendar.name(), HitRateType.calendar.list_view.name());

                llEventList.setVisibility(View.GONE);
                findViewById(R.id.rl_calendar_header).setVisibility(View.GONE);
                findViewById(R.id.ui_calendar).setVisibility(View.GONE);
                findViewById(R.id.lv_eventlist).setVisibility(View.VISIBLE);

                if (isCalSync) {
                    if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
                        CalendarManager.getInstance().refreshEvents(this, eventListAdapter);
                    } else {
                        PermissionHelper.requestPermissionByName(this, AppPermission.READ_CALENDAR, this, null);
                    }
                } else {
                    loadCachedEvents();
                }

                llEventList.setVisibility(View.GONE);

                findViewById(R.id.rl_header1).setBackgroundResource(
                        R.drawable.calculator_calculators_two_2);

                findViewById(R.id.rl_header2).setBackgroundResource(
                        R.drawable.calculator_each_installment_2);

                findViewById(R.id.tv_header1_icon).setBackgroundResource(R.drawable.icon_calendar_off);
                findViewById(R.id.tv_header2_icon).setBackgroundResource(R.drawable.icon_listview_on);

                currentSection = 2;

                break;
            case R.id.txt_add_event:

                // Rows are cleared here; the reload when the editor returns rebuilds them.
                llEventList.removeAllViews();

                intent.setClass(CalendarActivity.this, CalendarEventActivity.class);
                intent.putExtra("date", selectedDateText);
                // An eventIndex of -1 opens the editor for a new event, and request code 1 reloads
                // events on return.
                intent.putExtra("eventIndex", -1); // new CalendarEvent
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_left:
                // The returned text is shown in the header and split at "/" into year and month.
                tempDate = calendarView.showPreviousMonth();
                Logger.logInfo("preMonth", tempDate);
                calendarView.setAvailableDates(tempDate);

                int preYearNum = Integer.parseInt(tempDate.substring(0, tempDate.indexOf("/")));
                String preMonthStr = tempDate.substring(tempDate.indexOf("/") + 1);

                // A month of "00" is read as December of the year before, so year Y with "00"
                // becomes Y-1 and "12", and the header shows that text.
                if (preMonthStr.equals("00")) {
                    preYearNum = preYearNum - 1;
                    preMonthStr = preYearNum + "/" + 12;
                    tempDate = preMonthStr;
                }

                // Calendar months start at zero, so month text "12" becomes 11 and "01" becomes 0.
                int preMonthNum = Integer.parseInt(preMonthStr.substring(preMonthStr
                        .indexOf("/") + 1)) - 1;

                // preMonth starts at now; set replaces year, month and day and leaves the time of
                // day from now.
                Calendar preMonth = Calendar.getInstance();
                Calendar currentMonth = Calendar.getInstance();
                currentMonth.setTime(currentDate);
                // The day of the month is kept from the date shown before the move, limited to the
                // last day of the new month.
                preMonth.set(preYearNum, preMonthNum, 1);
                // A 31st moved into a 30-day month becomes the 30th, and into a 28-day February
                // becomes the 28th.
                preMonth.set(Calendar.DATE, Math.min(currentMonth.get(Calendar.DATE), preMonth.getActualMaximum(Calendar.DATE)));

                Logger.logDebug("preMonth", "" + Integer.parseInt(monthFormat.format(preMonth.getTime())));

                // Later grid taps compare their month with this new date.
                currentDate = preMonth.getTime();

                refreshEventDates(Integer.parseInt(monthFormat.format(preMonth.getTime())));
                updateCalendarDay();
                currentDateText.setText(tempDate);
                calendarView.invalidate();
                break;
            case R.id.btn_right:
                // Works like the left arrow, including turning month "00" into "12" of the year
                // before.
                tempDate = calendarView.showNextMonth();
                Logger.logInfo("nextMonth", tempDate);
                calendarView.setAvailableDates(tempDate);

                int nextYearNum = Integer.parseInt(tempDate.substring(0, tempDate.indexOf("/")));
                String nextMonthStr = tempDate.substring(tempDate.indexOf("/") + 1);

                if (nextMonthStr.equals("00")) {
                    nextYearNum = nextYearNum - 1;
                    nextMonthStr = nextYearNum + "/" + 12;
                    tempDate = nextMonthStr;
                }

                int nextMonthNum = Integer.parseInt(nextMonthStr.substring(nextMonthStr
                        .indexOf("/") + 1)) - 1;

                Calendar nextMonth = Calendar.getInstance();

                Calendar currentMonth2 = Calendar.getInstance();

                currentMonth2.setTime(currentDate);
                nextMonth.set(nextYearNum, nextMonthNum, 1);
                // The day is limited the same way: a 31st moved into a 30-day month becomes the
                // 30th.
                nextMonth.set(Calendar.DATE, Math.min(currentMonth2.get(Calendar.DATE), nextMonth.getActualMaximum(Calendar.DATE)));

                Logger.logDebug("calNextMonth", ""
                        + Integer.parseInt(monthFormat.format(nextMonth.getTime())));

                currentDate = nextMonth.getTime();

                refreshEventDates(Integer.parseInt(monthFormat.format(nextMonth.getTime())));
                updateCalendarDay();
                currentDateText.setText(tempDate);
                calendarView.invalidate();
                break;
        }
    }

    /**
     * Order matters here: views must be found before listeners are set and before loadEvents,
     * whose setupCalendarView writes to the header and grid; option arrays load before any row
     * calls localizeOption; the adapter is created after the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        findView();
        setListener();

        CalendarManager.getInstance().loadOptionArrays(this);
        loadEvents();
        setupEventList();
        setCurrentView();

        HitRateManager.getInstance().logHit(_self,
                HitRateType.calendar.calendar.name(), HitRateType.calendar.calendar_section.name());

    }


    /**
     * Backs the list section with one row per eventList entry, where row position equals list
     * index. Each bind sets fresh listeners that capture that position for delete, edit and
     * detail.
     */
    public class EventListAdapter
            extends BaseAdapter
            implements AdapterView.OnItemClickListener {

        private Context context;

        public EventListAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {

            // Returns the size of eventList, which is 0 when the list is empty.
            if (CalendarManager.getInstance().eventList.size() > 0) {
                return CalendarManager.getInstance().eventList.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            final EventViewHolder holder;

            // A new row view is inflated only when none is handed back for reuse, and its child
            // views are kept in a holder on the tag so reused rows skip the lookups.
            if (convertView == null) {
                holder = new EventViewHolder();

                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = (LinearLayout) vi.inflate(R.layout.calendar_event_item, null);

                holder.numberText = (TextView) v.findViewById(R.id.txtNum);
                holder.dateText = (TextView) v.findViewById(R.id.txt_date);
                holder.categoryText = (TextView) v.findViewById(R.id.txt_cate);

                holder.deleteButton = (RelativeLayout) v.findViewById(R.id.rr_del);
                holder.editButton = (RelativeLayout) v.findViewById(R.id.rr_edit);

                holder.detailLayout = (LinearLayout) v.findViewById(R.id.ll_detail);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (EventViewHolder) v.getTag();
            }

            if (position < this.getCount()) {

                // Row numbers start at 1 for position 0.
                String number = String.valueOf(position + 1);
                holder.numberText.setText(number);

                CalendarEvent calendarEvent = CalendarManager.getInstance().eventList.get(position);

                String optionStr = CalendarManager.getInstance().localizeOption(calendarEvent.title, false);
                holder.categoryText.setText(optionStr);

                SimpleDateFormat dateFormat2 = (LanguageManager.getLanguage(_self).equals(
                        "en_US") ? new SimpleDateFormat("EE", Locale.US)
                        : new SimpleDateFormat("EEEE", Locale.CHINESE));

                // Same four date layouts as addEventRow, with the one-day test reversed.
                if (calendarEvent.allDay) {
                    if (!dateFormat.format(calendarEvent.endDate).equals(dateFormat.format(calendarEvent.startDate))) {
                        holder.dateText.setText("("
                                + dateFormat2.format(calendarEvent.startDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.startDate) + " - ("
                                + dateFormat2.format(calendarEvent.endDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.endDate));
                    } else {
                        holder.dateText.setText("("
                                + dateFormat2.format(calendarEvent.endDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.endDate));
                    }
                } else {
                    if (!dateFormat.format(calendarEvent.endDate).equals(dateFormat.format(calendarEvent.startDate))) {
                        holder.dateText.setText("("
                                + dateFormat2.format(calendarEvent.startDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.startDate) + " "
                                + timeFormat.format(calendarEvent.startDate) + " - ("
                                + dateFormat2.format(calendarEvent.endDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.endDate) + " "
                                + timeFormat.format(calendarEvent.endDate));
                    } else {
                        holder.dateText.setText("("
                                + dateFormat2.format(calendarEvent.startDate.getTime()) + ") "
                                + dateFormat.format(calendarEvent.startDate) + " "
                                + timeFormat.format(calendarEvent.startDate) + " - "
                                + timeFormat.format(calendarEvent.endDate));
                    }
                }

                // Listeners are set on every bind, so a reused row view always acts on its current
                // position.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is stored before the dialog opens, so a permission callback
                        // can finish the delete if WRITE_CALENDAR has to be requested first.
                        pendingDeleteIndex = position;

                        AlertDialog.Builder b = new AlertDialog.Builder(CalendarActivity.this);

                        b.setMessage(getString(R.string.edit_property_page_comfirm_delete_dialog_txt));
                        b.setCancelable(true);
                        b.setPositiveButton(getResources().getString(R.string.normal_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {

                                        // Synced events are deleted from the device calendar by
                                        // id, after WRITE_CALENDAR is granted. Unsynced events are
                                        // removed by position from the saved list.
                                        if (isCalSync) {

                                            if (!PermissionHelper.isGranted(
                                                    CalendarActivity.this,
                                                    AppPermission.WRITE_CALENDAR.getPermissionName())) {
                                                PermissionHelper.requestPermissionWithCallback(CalendarActivity.this, 4121, AppPermission.WRITE_CALENDAR, CalendarActivity.this, null);
                                                // Returning leaves pendingDeleteIndex set, so
                                                // onActivityResult or onPermissionsGranted can run
                                                // the delete for request code 4121.
                                                return;
                                            }

                                            CalendarManager
                                                    .getInstance()
                                                    .deleteCalendarEvent(
                                                            getApplicationContext(),
                                                            CalendarManager.getInstance().eventList
                                                                    .get(position).id);
                                        } else {
                                            CalendarManager.getInstance().removeEvent(
                                                    context, position);
                                        }

                                        // Reload, redraw, then clear the pending index once the
                                        // delete is done.
                                        reloadEvents();
                                        eventListAdapter.notifyDataSetChanged();
                                        pendingDeleteIndex = -1;
                                    }
                                }).setNegativeButton(
                                getResources().getString(R.string.normal_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog dialog = b.create();
                        dialog.show();

                    }
                });

                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(CalendarActivity.this, CalendarEventActivity.class);
                        intent.putExtra("date", selectedDateText);
                        // The edit screen gets the list position as eventIndex, while the add
                        // button passes -1; request code 5 reloads on return.
                        intent.putExtra("eventIndex", position);
                        startActivityForResult(intent, 5);
                    }
                });

                holder.detailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CalendarActivity.this, CalendarEventDetailActivity.class);
                        intent.putExtra("date", selectedDateText);
                        // The detail screen is keyed by event id here, as the grid rows are, and
                        // request code 5 reloads on return.
                        intent.putExtra("eventId", "" + CalendarManager.getInstance().eventList.get(position).id);
                        startActivityForResult(intent, 5);
                    }
                });

            }
            return v;
        }

        class EventViewHolder {
            TextView numberText;
            TextView dateText;
            TextView categoryText;

            RelativeLayout deleteButton;
            RelativeLayout editButton;

            LinearLayout detailLayout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug("onResume", "onResume");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
    }

    /**
     * READ_CALENDAR being granted refreshes events and redraws the grid. Any other grant completes
     * a pending delete for request code 4121 once WRITE_CALENDAR is held, matching the branch in
     * onActivityResult.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (perms.contains(AppPermission.READ_CALENDAR.getPermissionName())) {
            CalendarManager.getInstance().refreshEvents(CalendarActivity.this, eventListAdapter);
            setupCalendarView();
        } else {

            if (PermissionHelper.isGranted(CalendarActivity.this, AppPermission.WRITE_CALENDAR.getPermissionName())) {
                if (requestCode == 4121 && pendingDeleteIndex > -1) {
                    CalendarManager.getInstance().deleteCalendarEvent(
                            getApplicationContext(), CalendarManager.getInstance().eventList
                                    .get(pendingDeleteIndex).id);
                    reloadEvents();

                    eventListAdapter.notifyDataSetChanged(); // 重新整理eventList

                    // Reset so the same position is not deleted twice.
                    pendingDeleteIndex = -1;

                }
            }

        }
    }
}
