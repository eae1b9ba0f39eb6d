package com.torleno.commonandroid.db;

import java.util.Calendar;

/**
 * A row of enterprise_users. calcIsActive is the subscription rule: the end date is read at
 * midnight, so a password ending today is no longer active and has 0 days left.
 */
public class CustomerPassword extends SubscriptionDetails {

	public int calcDaysUntilExpiration() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) Math.round((getEndDateAsDate().getTime() - today.getTimeInMillis()) / (double) MILLIS_PER_DAY);
	}
}
