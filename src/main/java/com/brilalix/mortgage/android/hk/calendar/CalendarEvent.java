/*
 * Plain data holder for one calendar entry: title, description, id, date range, all-day flag,
 * colour index, status, month and year.
 */
package com.brilalix.mortgage.android.hk.calendar;

import java.util.Date;

public class CalendarEvent {
	public String title;
	public String description;
	public long id;
	public Date startDate;
	public Date endDate;
	public boolean allDay;
	public int colorIndex;
	public int status;
	public int month;
	public int year;

}
