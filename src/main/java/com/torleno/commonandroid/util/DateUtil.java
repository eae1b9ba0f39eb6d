/*
 * Static helpers give the current day of year and the current time in milliseconds, and format
 * milliseconds as MM/dd/yyyy in the default time zone. An instance method parses expiration
 * strings into milliseconds.
 */
package com.torleno.commonandroid.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static int getDayOfYear() {

		Calendar calendar = Calendar.getInstance();

		return calendar.get(Calendar.DAY_OF_YEAR);

	}

	public static long getTimeInstance() {

		return Calendar.getInstance().getTimeInMillis();
	}

	public long formatExpirationDate(String expDate) {

		// Under Locale.US, MMM expects a three-letter English month name, so the year, month name
		// and two-digit day run together with no separators. The result is midnight in the default
		// time zone.
		DateFormat sdf = new SimpleDateFormat("yyyyMMMdd", Locale.US);
		Date d = null;
		try {
			d = sdf.parse(expDate);

		} catch (ParseException e) {

			Log.i(this.getClass().getSimpleName(), e.getMessage());

		}
		long expirationDate = d.getTime();

		Log.i(this.getClass().getSimpleName(), "expiration date in long= " + expirationDate + " expiration date in string= " + expDate);

		return expirationDate;
	}

	public static String getDate(long milliSeconds) {

		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());

	}
}
