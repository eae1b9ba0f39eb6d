/*
 * Holds one subscription's credentials, its start and end dates and two status flags, and decides
 * from them whether the subscription is active right now. Dates are kept as strings in a US
 * month/day/year pattern. The Date setters format into that pattern, and getEndDateAsDate and
 * calcIsActive parse it back, so strings set directly must follow the same pattern to be readable.
 */
package com.torleno.commonandroid.db;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SubscriptionDetails {
	/**
	 * Both setters and both parsers use this pattern with Locale.US, so a string written by
	 * setStartDate(Date) or setEndDate(Date) parses back; a new SimpleDateFormat is built on each
	 * call rather than shared.
	 */
	static final String DATE_FORMAT = "MM/dd/yyyy";
	String username;
	String password;
	String startDate;
	String endDate;
	boolean expired;
	boolean activated;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; the L suffixes keep the product in long
	 * arithmetic.
	 */
	final static long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String userName) {
		this.username = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getStartDate() {
		return startDate; 
	}
	public void setStartDate(Date d)  { 
		startDate= ( new SimpleDateFormat(DATE_FORMAT,Locale.US)).format(d);
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() { return endDate; }
	/**
	 * Returns null rather than throwing when the stored string does not match the pattern; the
	 * failure is only logged, so callers must check for null.
	 */
	public Date getEndDateAsDate() {
		Date d = null;
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		try {
			d = df.parse(endDate); 
		} catch( ParseException pe) { 
			Log.i(getClass().getSimpleName(), "parse exception: " + endDate);
		}
		return d;
	}
	public void setEndDate(Date d) { 
		endDate =  ( new SimpleDateFormat(DATE_FORMAT,Locale.US)).format(d);
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public boolean isExpired() {
		return expired;
	}
	
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	
	public boolean hasBeenActivated() {
		return activated;
	}
	public void setActivated(boolean activated) {
		this.activated = activated;
	}
	
	/**
	 * Active means the expired flag is false, both date strings are set and parse, and the current
	 * time lies between start and end inclusive. Each date parses to midnight at the start of its
	 * day in the default time zone, so the comparison with the end holds only up to that first
	 * instant of the end day.
	 */
	public boolean calcIsActive() {
		if (isExpired()) {
			return false;
		}
		// Missing dates count as inactive instead of reaching the parser.
		if (startDate == null || endDate == null) {
			return false;
		}
		Date startDateAsDate = null;
		Date endDateAsDate = null;
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		try {
			startDateAsDate = df.parse(startDate); 
			endDateAsDate	= df.parse(endDate); 
		} catch( ParseException pe) { 
			Log.i(getClass().getSimpleName(), "startDate= " + this.startDate);
			Log.i(getClass().getSimpleName(), "endDate= " + this.endDate);
			Log.i(getClass().getSimpleName(), "inactive due to date parse error");
			// Any unparseable date makes the subscription inactive; both raw strings are logged
			// first to show which one failed.
			return false;
		}
		Date now = Calendar.getInstance().getTime();
		boolean result = (now.getTime() >= startDateAsDate.getTime() &&
				       now.getTime() <= endDateAsDate.getTime());
		Log.i(getClass().getSimpleName(), "start= " + startDateAsDate);
		Log.i(getClass().getSimpleName(), "end= " + endDateAsDate);
		Log.i(getClass().getSimpleName(), "now= " + now);
		return result; 
	}
}
