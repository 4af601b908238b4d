/*
 * Draws one month as a grid of six weeks under a weekday header and lets the user pick a day by
 * touch. setAvailableDates supplies the month as "yyyy/MM"; every onDraw rebuilds the 42 day
 * numbers from that string and paints backgrounds, event dots and numbers cell by cell. Event dots
 * come from inclusive yyyyMMdd ranges given to setEventListDates, so both that list and
 * currentDate must be set before the first draw. A touch-down turns a cell into a pending date and
 * highlights it. The matching touch-up hands that date to the DateClickListener, which must be
 * registered before the first touch.
 */
package com.brilalix.mortgage.android.hk.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.ncbhk.mortgage.android.hk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UICalendarView extends View implements View.OnTouchListener {

    private static final String TAG = "anCalendar";


    /**
     * Rebuilt by populateDays on every draw and left inside the shown month, so handleCellPress
     * can shift it by exactly one month for leading or trailing cells.
     */
    private Calendar calendar;

    /**
     * Day-of-month printed in each of the 42 cells (6 rows of 7), read left to right and top to
     * bottom.
     */
    private int[] dayNumbers = new int[42];

    /**
     * Number of previous-month cells before day 1, which is also the cell index of day 1 (0 when
     * the month starts on Sunday).
     */
    private int leadingDays;
    /**
     * Index of the first cell after the month's last day; cells from here to 41 show the next
     * month.
     */
    private int monthEndIndex;
    /**
     * Cell index to draw as selected, or -1 for none; set by a touch or by matching selectedDay
     * during onDraw.
     */
    private int selectedIndex;
    private Date selectedEndDate;
    private Date selectedStartDate;
    private DateClickListener onItemClickListener;

    private CalendarLayout layout;
    private String[] weekTexts = null;

    private String availableDates = "2015/01/01";

    /**
     * Date under the finger between touch-down and touch-up; non-null only while a press is in
     * progress.
     */
    private Date pendingDate;
    /**
     * Day of month that setDay asked to highlight, or -1 once the user touches a cell or changes
     * month.
     */
    private int selectedDay;
    /**
     * First day of the month parsed from availableDates; month navigation and event lookups read
     * it.
     */
    private Date currentDate;
    private Context context;
    private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM", Locale.US);
    /**
     * Yields the year and month prefix of the yyyyMMdd numbers that hasEventOn compares against
     * event ranges.
     */
    private SimpleDateFormat dfs = new SimpleDateFormat("yyyyMM", Locale.US);

    /**
     * Holds the view size, the colours and the paints and grid path derived from them; buildLayout
     * must run after viewWidth, viewHeight and density are set.
     */
    private class CalendarLayout {
        public float density;
        public int viewWidth;
        public int viewHeight;
        public int backgroundColor = 0xFFFFFFFF;

        private int grayTextColor = Color.parseColor("#AAAAAA");

        private int lightGridColor = Color.parseColor("#CCCCCC");

        public int weekBackgroundColor = Color.parseColor("#EFEFF4");


        public int selectedColor = Color.parseColor("#AB312E");

        private int todayColor = Color.parseColor("#00BFFF");

        public int highlightColor = Color.parseColor("#99CCFF");

        public float gridTop;
        public float headerHeight;
        public float cellWidth;
        public float cellHeight;
        public float gridStrokeWidth;
        public int dotRadius = 5;

        public Paint gridPaint;
        public Path gridPath;
        public Paint textPaint;
        public Paint weekTextPaint;
        public Paint dayNumberPaint;
        public Paint selectionPaint;

        /**
         * Splits the view into seven equal rows, one header plus six weeks, and seven equal
         * columns, then builds the paints and the grid path used on every draw.
         */
        public void buildLayout() {

            this.gridTop = 0;

            // Example: a 1080 px wide view measures 960 px high, giving cells of about 154.3 by
            // 137.1 px.
            this.cellHeight = (float) this.viewHeight / 7F;
            this.headerHeight = cellHeight;
            this.cellWidth = (float) this.viewWidth / 7F;

            // grid paint
            this.gridPaint = new Paint();
            this.gridPaint.setColor(this.lightGridColor);
            this.gridPaint.setStyle(Paint.Style.STROKE);
            // Half a density-independent pixel, never under 1 px; at density 3 the lines are 1.5
            // px wide.
            this.gridStrokeWidth = (float) (this.density * 0.5);
            if (this.gridStrokeWidth < 1) {
                this.gridStrokeWidth = 1;
            }
            this.gridPaint.setStrokeWidth(this.gridStrokeWidth);

            // text paint
            this.textPaint = new Paint();
            this.textPaint.setColor(this.grayTextColor);
            this.textPaint.setAntiAlias(true);
            // Text is 40% of the row height, so it scales with the screen width.
            this.textPaint.setTextSize(this.cellHeight * 0.4f);

            // week text paint
            this.weekTextPaint = new Paint();
            this.weekTextPaint.setColor(this.grayTextColor);
            this.weekTextPaint.setAntiAlias(true);
            this.weekTextPaint.setTextSize(this.headerHeight * 0.4F);

            // draw day text paint
            this.dayNumberPaint = new Paint();
            this.dayNumberPaint.setColor(this.grayTextColor);
            this.dayNumberPaint.setAntiAlias(true);
            this.dayNumberPaint.setTextSize(this.cellHeight * 0.4F);

            // grid path
            this.gridPath = new Path();
            // Each pass adds the horizontal line at the top of one week row and the vertical line
            // at the left of one column.
            for (int i = 0; i < 7; i++) {
                this.gridPath.moveTo(0, this.gridTop + this.headerHeight
                        + (this.cellHeight * i));
                this.gridPath.rLineTo(this.viewWidth, 0);
                this.gridPath.moveTo(this.cellWidth * i, this.gridTop
                        + this.headerHeight);
                this.gridPath.rLineTo(0, this.viewHeight - this.gridTop);
            }
            // The closing right and bottom lines sit one pixel inside the edge so they stay within
            // the view.
            this.gridPath.moveTo((this.cellWidth * 7) - 1, this.gridTop
                    + this.headerHeight);
            this.gridPath.rLineTo(0, this.viewHeight - this.gridTop);
            this.gridPath.moveTo(0, this.gridTop + this.headerHeight
                    + (this.cellHeight * 6) - 1);
            this.gridPath.rLineTo(this.viewWidth, 0);

            // selection paint
            this.selectionPaint = new Paint();
            // Its colour is reset by every caller before drawing, so this highlight colour is only
            // the initial value.
            this.selectionPaint.setAntiAlias(true);
            this.selectionPaint.setStyle(Paint.Style.FILL);
            this.selectionPaint.setColor(this.highlightColor);

        }
    }


    public void setOnItemClickListener(DateClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Called with the day released at the end of a touch; leading and trailing cells give a date
     * in the neighbouring month.
     */
    public interface DateClickListener {
        public void onDateSelected(Date date);
    }

    public UICalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Expects "yyyy/MM". Fills dayNumbers with the previous month's tail, the month itself and the
     * next month's head, and sets leadingDays and monthEndIndex.
     */
    private void populateDays(String dateField) {
        Logger.logInfo("dateField", dateField);
        String[] dateFields = dateField.split("/");
        int yearField = Integer.valueOf(dateFields[0]);
        int monthField = Integer.valueOf(dateFields[1]);


        calendar = Calendar.getInstance();
        calendar.set(yearField, monthField - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int daysInCurrentMonth = daysInMonth(yearField, monthField);

        // January borrows December of the previous year for the leading cells.
        int previousMonth = monthField - 1;
        if(monthField <= 1){
            previousMonth = 12;
            yearField --;
        }
        int daysInPreviousMonth = daysInMonth(yearField, previousMonth);

        if (monthField == 0) {
            daysInPreviousMonth = 30;
        }

        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        Logger.logVerbose(TAG, "day in week:" + firstDay);
        // DAY_OF_WEEK runs from Sunday = 1, so a month starting on Wednesday (4) gets 3 leading
        // cells.
        leadingDays = firstDay - 1;
        dayNumbers[leadingDays] = 1;

        // Counts backwards from the previous month's last day; after 31 days that month's cells 0
        // to 2 read 29, 30, 31.
        for (int i = leadingDays - 1; i >= 0; i--) {
            dayNumbers[i] = daysInPreviousMonth;
            daysInPreviousMonth--;
        }

        for (int i = 1; i < daysInCurrentMonth; i++) {
            dayNumbers[leadingDays + i] = i + 1;
        }

        // Example: 3 leading cells plus 30 days gives 33, so cells 33 to 41 show 1 to 9 of the
        // next month.
        monthEndIndex = leadingDays + daysInCurrentMonth;

        for (int i = monthEndIndex; i < 42; i++) {
            dayNumbers[i] = i - monthEndIndex + 1;
        }

        if (monthEndIndex < 42) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Moves the calendar off the 1st but keeps it in the shown month, since dayNumbers[41] is
        // at most 14.
        calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[41]);
    }

    /**
     * One-based column and row of a cell index; cell 9 is column 3, row 2.
     */
    private int columnOf(int cellIndex) {
        return cellIndex % 7 + 1;
    }

    private int rowOf(int cellIndex) {
        return cellIndex / 7 + 1;
    }

    /**
     * Horizontal offset of an event dot, chosen by the screen's exact density bucket and whether
     * the argument is below 10; any other density gets 20 px.
     */
    private float markerOffset(int num) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        float result = 20f;
        switch (density) {
            case DisplayMetrics.DENSITY_XXHIGH:
                if (num < 10) {
                    result = 35f;
                } else {
                    result = 30f;
                }
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                if (num < 10) {
                    result = 45f;
                } else {
                    result = 40f;
                }
                break;
            default:
                result = 20f;
                break;
        }
        return result;
    }

    /**
     * Fills one cell inset by the grid stroke plus half a pixel on each side so the fill stays
     * inside the grid lines. Changes the shared selectionPaint colour.
     */
    private void drawCellBackground(Canvas canvas, int dayIndex, int color) {
        int column = columnOf(dayIndex);
        int row = rowOf(dayIndex);

        this.layout.selectionPaint.setColor(color);
        float cellWidth = this.layout.cellWidth;
        float gridStrokeWidth = this.layout.gridStrokeWidth;
        float gridTop = this.layout.gridTop + this.layout.headerHeight;
        float cellHeight = this.layout.cellHeight;
        float x = ((column - 1) * cellWidth) + gridStrokeWidth;
        float y = gridTop + ((row - 1) * cellHeight) + gridStrokeWidth;

        canvas.drawRect((float) (x + 0.5), (float) (y + 0.5), x + cellWidth
                - gridStrokeWidth - 0.5F, y + cellHeight - gridStrokeWidth
                - 0.5F, this.layout.selectionPaint);
    }

    /**
     * Covers the header row down to just above the first grid line.
     */
    private void drawWeekHeaderBackground(Canvas canvas, int color) {
        this.layout.selectionPaint.setColor(color);
        canvas.drawRect(-1, 1, this.layout.viewWidth, 1
                + this.layout.headerHeight - this.layout.gridStrokeWidth,
                this.layout.selectionPaint);
    }

    /**
     * Centres the text horizontally in the cell and puts its baseline at three fifths of the cell
     * height.
     */
    private void drawDayText(Canvas canvas, int dayIndex, String text, int color) {
        int column = columnOf(dayIndex);
        int row = rowOf(dayIndex);
        float f = 1;
        this.layout.dayNumberPaint.setColor(color);
        float y = this.layout.gridTop + this.layout.headerHeight;
        float ch = this.layout.cellHeight;
        float cw = this.layout.cellWidth;
        canvas.drawText(text, ((column - 1) * cw)
                        + ((cw - this.layout.dayNumberPaint.measureText(text)) * f / 2.0F),
                y + ((row - 1) * ch) + (ch * 3.0f / 5.0f),
                this.layout.dayNumberPaint);
    }

    /**
     * Draws a dot of dotRadius 15 px below the day number's baseline and to its right. The text
     * must parse as an integer. Leaves dayNumberPaint in the dot colour until the next drawDayText
     * resets it.
     */
    private void drawEventMarker(Canvas canvas, int dayIndex, String text, int textColor) {

        int column = columnOf(dayIndex);
        int row = rowOf(dayIndex);
        float f = 1;
        this.layout.dayNumberPaint.setColor(textColor);
        float y = this.layout.gridTop + this.layout.headerHeight;
        float ch = this.layout.cellHeight;
        float cw = this.layout.cellWidth;
        float y4 = y + ((row - 1) * ch) + (ch * 3.0f / 5.0f) + 15;
        float x = ((column - 1) * cw)
                + ((cw - this.layout.dayNumberPaint.measureText(text)) * f / 2.0F);
        // Single digits are narrower, so the dot moves a fixed 15 px; wider numbers use the
        // density-dependent offset.
        if (Integer.parseInt(text) < 10) {
            x += 15;
        } else {
            x += markerOffset(dayIndex);
        }
        canvas.drawCircle(x, y4, this.layout.dotRadius, this.layout.dayNumberPaint);

    }

    /**
     * Highlights the pressed cell while the finger is still down.
     */
    private void drawPendingSelection(Canvas canvas) {
        if (pendingDate != null) {
            drawCellBackground(canvas, this.selectedIndex, this.layout.selectedColor);
        }
    }

    /**
     * Month is 1-based. Rolling the 1st back one day wraps to the same month's last day without
     * changing month, so February 2016 gives 29.
     */
    public static int daysInMonth(int year, int month) {
        Calendar ca = Calendar.getInstance();
        ca.set(Calendar.YEAR, year);
        ca.set(Calendar.MONTH, month - 1);
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.roll(Calendar.DAY_OF_MONTH, -1);
        int maxDate = ca.get(Calendar.DAY_OF_MONTH);
        return maxDate;
    }

    /**
     * Chooses English weekday labels only for the exact language "en_US", otherwise Chinese ones.
     */
    private void initView() {
        if (LanguageManager.getLanguage(context).equals("en_US")) {
            weekTexts = getResources().getStringArray(R.array.weekTextEng);
        } else {
            weekTexts = getResources().getStringArray(R.array.weekTextChi);
        }
        this.layout = new CalendarLayout();
        // Stored before any layout pass, because buildLayout derives the grid stroke width from
        // it.
        this.layout.density = getResources().getDisplayMetrics().density;
        this.setBackgroundColor(this.layout.backgroundColor);
        this.setOnTouchListener(this);

    }

    /**
     * These three tests split cell indexes 0 to 41 into leading, current-month and trailing cells.
     */
    private boolean isCurrentMonth(int index) {
        return (index >= leadingDays && index < monthEndIndex);
    }

    private boolean isBeforeMonth(int index) {
        return (index < leadingDays);
    }

    private boolean isAfterMonth(int index) {
        return index >= monthEndIndex;
    }

    /**
     * Joins the month of the given date with the cell's day number into yyyyMMdd and checks it
     * against each inclusive [from, to] pair. For March 2015 and day 7 this gives 20150307. Each
     * inner list needs at least two entries.
     */
    private boolean hasEventOn(int index, Date day) {
        int date = 0;
        // Pads single-digit days to two places so the number stays eight digits long.
        if (dayNumbers[index] >= 0 && dayNumbers[index] < 10) {
            date = Integer.parseInt(dfs.format(day) + "0" + dayNumbers[index]);
        } else {
            date = Integer.parseInt(dfs.format(day) + dayNumbers[index]);
        }
        for (int i = 0; i < this.eventListDates.size(); i++) {
            int from = this.eventListDates.get(i).get(0);
            int to = this.eventListDates.get(i).get(1);
            if (date >= from && date <= to) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a touch position to a cell and makes that day the pending date; touches on the
     * header row are ignored.
     */
    private void handleCellPress(float x, float y) {
        if (y > this.layout.gridTop + this.layout.headerHeight) {
            // Example: with 100 px cells, x = 250 and y = 130 px below the header give column 3,
            // row 2, cell 9.
            int col = (int) (Math.floor((x / this.layout.cellWidth)) + 1);
            int row = (int) (Math
                    .floor((y - (this.layout.gridTop + this.layout.headerHeight))
                            / this.layout.cellHeight) + 1);
            selectedIndex = ((row - 1) * 7) + col - 1;
            Logger.logVerbose(TAG, "downIndex:" + selectedIndex);
            // Leading and trailing cells belong to the neighbouring month, so the calendar shifts
            // before the day is set.
            if (isBeforeMonth(selectedIndex)) {
                calendar.add(Calendar.MONTH, -1);
            } else if (isAfterMonth(selectedIndex)) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH,
                    this.dayNumbers[this.selectedIndex]);
            pendingDate = calendar.getTime();
            // Stops onDraw from moving the selection back to the day given by setDay.
            selectedDay = -1;
            invalidate();
        }
    }


    /**
     * Clears the selection and leaves currentDate on the same month. It returns the previous
     * month's "yyyy/MM" because getYearAndmonth reads the 0-based month. The grid itself follows
     * availableDates and changes only when setAvailableDates receives a new string.
     */
    public String showPreviousMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        Logger.logInfo("curDate", "month " + cal.get(Calendar.MONTH) + "Year:" + cal.get(Calendar.YEAR));
        selectedIndex = -1;
        selectedDay = -1;
        calendar.setTime(currentDate);
        // Adding 0 leaves the calendar unchanged whatever field index is passed.
        calendar.add(cal.get(Calendar.MONTH), 0);
        currentDate = calendar.getTime();
        Logger.logInfo("after curDate", "month" + cal.get(Calendar.MONTH) + "Year:" + cal.get(Calendar.YEAR));
        invalidate();
        return getYearAndmonth();
    }

    /**
     * Moves currentDate forward two months in place and returns getYearAndmonth, which reads one
     * month lower. From March the date becomes May and the result is April, the month after March.
     */
    public String showNextMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        Logger.logInfo("curDate", "month " + cal.get(Calendar.MONTH) + "Year:" + cal.get(Calendar.YEAR));
        selectedIndex = -1;
        selectedDay = -1;
        currentDate.setMonth(currentDate.getMonth() + 2);
        calendar.setTime(currentDate);
        calendar.add(cal.get(Calendar.MONTH), 0);
        currentDate = calendar.getTime();
        Logger.logInfo("after curDate", "month" + cal.get(Calendar.MONTH) + "Year:" + cal.get(Calendar.YEAR));
        invalidate();
        return getYearAndmonth();
    }


    public Date getSelectedEndDate() {
        return selectedEndDate;
    }

    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    /**
     * Calendar.MONTH is 0-based, so the string names the month before currentDate's month; for a
     * March date it is "2015/02".
     */
    public String getYearAndmonth() {
        calendar.setTime(currentDate);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        if (month == 10 || month == 11) {
            return year + "/" + month;
        } else {
            return year + "/0" + month;
        }
    }


    /**
     * Paints grid, header and labels, then rebuilds the day numbers and draws cells in order:
     * background, then dot, then number. The number is drawn last so it stays visible on a filled
     * cell.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Logger.logVerbose(TAG, "onDraw");
        canvas.drawPath(this.layout.gridPath, this.layout.gridPaint);

        float headerTextTop = this.layout.gridTop
                + (this.layout.headerHeight * 3.0F / 5);

        this.drawWeekHeaderBackground(canvas, 0xFFFFFFFF);
        for (int i = 0; i < weekTexts.length; i++) {
            float textX = i * this.layout.cellWidth
                    + (this.layout.cellWidth - this.layout.weekTextPaint
                    .measureText(weekTexts[i]))
                    / 2.0F;
            canvas.drawText(weekTexts[i], textX, headerTextTop,
                    this.layout.weekTextPaint);
        }
        // Rebuilt on each draw so the grid always follows the latest availableDates.
        populateDays(availableDates);
        this.drawPendingSelection(canvas);
        for (int i = 0; i < 42; i++) {

            int textColor = this.layout.grayTextColor;
            if (isCurrentMonth(i)) {
                // Only current-month cells can match the day from setDay.
                if (dayNumbers[i] == this.selectedDay) {
                    this.selectedIndex = i;
                }
                if (this.selectedIndex != -1 && i == this.selectedIndex) {
                    drawCellBackground(canvas, i, this.layout.selectedColor);
                    // draw the event marker
                    if (hasEventOn(i, currentDate)) {
                        // The dot is white so it shows on the selected cell's dark fill.
                        drawEventMarker(canvas, i, ("" + dayNumbers[i]), Color.parseColor("#FFFFFF"));
                    }
                }
            } else {
                /***
                 * draw the previous month or next month background color
                 ***/
                drawCellBackground(canvas, i, this.layout.weekBackgroundColor);
            }
            // Outside cells look up events in the month before or after currentDate.
            if (isBeforeMonth(i) || isAfterMonth(i)) {
                textColor = Color.parseColor("#AAAAAA");
                Calendar chooseDate = Calendar.getInstance();
                chooseDate.setTime(currentDate);
                if (isAfterMonth(i)) {
                    chooseDate.add(Calendar.MONTH, 1);
                } else {
                    chooseDate.add(Calendar.MONTH, -1);
                }
                if (hasEventOn(i, chooseDate.getTime())) {
                    // The selected cell already got its white dot above.
                    if ((this.selectedIndex == -1 || i != this.selectedIndex)) {
                        drawEventMarker(canvas, i, (dayNumbers[i] + ""), Color.parseColor("#AB312E"));
                    }
                }

            } else {
                if (hasEventOn(i, currentDate)) {
                    if ((this.selectedIndex == -1 || i != this.selectedIndex)) {
                        drawEventMarker(canvas, i, (dayNumbers[i] + ""), Color.parseColor("#AB312E"));
                    }
                }
            }
            // The selected cell gets white text over its highlight.
            if (this.selectedIndex != -1 && i == this.selectedIndex) {
                drawDayText(canvas, i, ("" + dayNumbers[i]),
                        Color.parseColor("#FFFFFF"));
            } else {
                drawDayText(canvas, i, ("" + dayNumbers[i]), textColor);
            }


        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        Logger.logVerbose(TAG,
                "[onLayout] changed:" + (changed ? "new size" : "not change")
                        + " left:" + left + " top:" + top + " right:" + right
                        + " bottom:" + bottom);
        // if layout was changed
        if (changed) {
            // Sizes come from onMeasure, so the grid is rebuilt only when they change.
            this.layout.buildLayout();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Ignores the parent's constraints: the width is the full screen width in pixels and the
     * height is 120 px less.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.layout.viewWidth = getResources().getDisplayMetrics().widthPixels;
        this.layout.viewHeight = this.layout.viewWidth - 120;

        int finalWidth = MeasureSpec.makeMeasureSpec(this.layout.viewWidth,
                MeasureSpec.EXACTLY);
        int finalHeight = MeasureSpec.makeMeasureSpec(this.layout.viewHeight,
                MeasureSpec.EXACTLY);
        setMeasuredDimension(finalWidth, finalHeight);
        super.onMeasure(finalWidth, finalHeight);
    }

    /**
     * Returns true for every event so the view keeps receiving the touch sequence, including the
     * ACTION_UP after a down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleCellPress(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Commits the pressed day as both start and end of the selection, notifies the
                // listener and then clears the temporary highlight.
                if (pendingDate != null) {
                    selectedEndDate = pendingDate;
                    selectedStartDate = pendingDate;
                    this.onItemClickListener.onDateSelected(pendingDate);
                    pendingDate = null;
                    invalidate();
                }
                break;
        }
        return true;
    }


    /**
     * Each inner list holds an inclusive range as yyyyMMdd integers, start first and end second.
     */
    public void setEventListDates(ArrayList<ArrayList<Integer>> eventListDates) {
        this.eventListDates = eventListDates;
    }

    private ArrayList<ArrayList<Integer>> eventListDates;

    /**
     * Expects "yyyy/MM" and sets currentDate to the 1st of that month. If parsing fails,
     * currentDate keeps its old value while the string is still replaced.
     */
    public void setAvailableDates(String availableDates) {
        this.availableDates = availableDates;
        SimpleDateFormat bndf = new SimpleDateFormat("yyyy/MM", Locale.US);
        try {
            currentDate = bndf.parse(this.availableDates);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps only the day of month. It takes effect at the next draw and highlights the
     * current-month cell with that number.
     */
    public void setDay(Date date) {
        SimpleDateFormat s1 = new SimpleDateFormat("dd", Locale.US);
        selectedDay = Integer.parseInt(s1.format(date.getTime()));

    }


}
