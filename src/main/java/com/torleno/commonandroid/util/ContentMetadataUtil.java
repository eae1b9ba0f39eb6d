/*
 * Tracks whether downloaded content is present and whether it has expired, using values kept in
 * app preferences and an expiration string supplied by a ContentMetadataDao. updateExpirationDate
 * converts the DAO's string into a stored long. inGracePeriod and hasContentExpired(Context)
 * compare that long with the current time, allowing a five-day grace window after expiry that is
 * published through a static flag. Other methods check that the SQLCipher database file exists and
 * is at least 1 MiB, test that it opens with a device-derived passphrase, and record which day the
 * expiration dialog was last shown.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.activity.MarketingActivity;
import com.torleno.commonandroid.db.ContentMetadataDao;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class ContentMetadataUtil {
	private long date;
	private long expirationDate;
	private long lastExpirationDate;
	private static int        MILLI_SEC = 1000;
	private static int        SEC       = 1000;
	private static int        MIN       = SEC * 60;
	private static int        HOUR      = MIN * 60;
	private static int        DAY       = MIN * 60 * 24;
	private static int        GRACE_PERIOD_DAYS = 5;
	/**
	 * HOUR is 1000 × 60 × 60 = 3,600,000 ms, so this is 2 × 3,600,000 × 60 = 432,000,000 ms, which
	 * is 120 hours or five days; the product still fits in int before widening to long.
	 */
	public static long GRACE_PERIOD_TIME  = 2 * HOUR * 60;
	/**
	 * Static, so the last result set by hasContentExpired(Context) is shared by every instance and
	 * readable without one.
	 */
	public static boolean isInGracePeriod = false;
	
	public static void setIsInGracePeriod(boolean activateGracePeriod){
		isInGracePeriod = activateGracePeriod;
	}
	
	/**
	 * Null and the marker "always" both count as expired. Otherwise the string is parsed as a
	 * year, a three-letter English month and a day. Once the current time is past that day's
	 * midnight, "always" is written back, so later calls return true without parsing. An
	 * unparseable string throws instead of returning.
	 */
	public boolean hasContentExpired(ContentMetadataDao metaDataDao) {
		String expDateString = metaDataDao.fetchExpiration();
        if(expDateString != null && !expDateString.equals("always")) {
			try {
				Log.i(getClass().getSimpleName(), "content expiration= " + expDateString);
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMMdd",Locale.US);
				Date now = Calendar.getInstance().getTime();
				Date exp = df.parse(expDateString);
				boolean expireFlag = now.getTime() > exp.getTime();
				if (expireFlag)
					metaDataDao.persistExpiration("always");
				return expireFlag;
			} catch (ParseException pe) {
				throw new RuntimeException("parse expiration date", pe);
			}
		}
        return true;
	}
	
	/**
	 * True when the current time falls between the stored expiration and five days after it, both
	 * ends inclusive. If the stored value is Long.MIN_VALUE, adding the grace time leaves it far
	 * below any current time, so the result is false. It also overwrites this instance's time
	 * fields.
	 */
	public boolean inGracePeriod(Context context) {
		expirationDate = PrefUtil.getLongValue(context, "content_expiration_date_key");
		lastExpirationDate = PrefUtil.getLongValue(context, "content_has_expired");
		date = DateUtil.getTimeInstance();
		long gracePeriodEndDate = expirationDate + GRACE_PERIOD_TIME;
		if(date >= expirationDate && date <= gracePeriodEndDate){
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns true both inside the grace window and after it ends, and false only when no
	 * expiration is stored or it is still ahead. The static grace flag is what lets callers tell
	 * the grace case apart.
	 */
	public boolean hasContentExpired(Context context){

		expirationDate = PrefUtil.getLongValue(context, "content_expiration_date_key");
		lastExpirationDate = PrefUtil.getLongValue(context, "content_has_expired");
		date = DateUtil.getTimeInstance();
		boolean isContentExpired = true;
		Log.i(getClass().getSimpleName(), "expirationDate= " + expirationDate + "lastExpirationDate= " + lastExpirationDate);
		// Grace is checked first, so the time of expiry is recorded under "content_has_expired"
		// only once the grace window has passed.
		if(inGracePeriod(context)){
			setIsInGracePeriod(true);
		} else {
			setIsInGracePeriod(false);
			if (expirationDate != Long.MIN_VALUE && expirationDate <= date ) {
				//if the expiration date has passed, should return true because content has expired.
				PrefUtil.setValue(context, "content_has_expired", date);
			} else {   // no expiration date is stored or it has not passed yet
				isContentExpired = false;
			}
		}
		Log.i(getClass().getSimpleName(), "content has expired= " + isContentExpired);
		return isContentExpired;
	}
	
	

	
	/**
	 * Converts the DAO's expiration string through DateUtil into the long that the expiry checks
	 * read. The needs-update flag is cleared only after that value is stored, so an exception
	 * during conversion leaves the flag set.
	 */
	public void updateExpirationDate(Context context, ContentMetadataDao metaDataDao) {
		String expDateStr = metaDataDao.fetchExpiration();
		DateUtil dateUtils = new DateUtil();
		long expirationDate = dateUtils.formatExpirationDate(expDateStr);
		Log.i(getClass().getSimpleName(), "exp date is updated, exp date= " + expirationDate);
		PrefUtil.setValue(context, "content_expiration_date_key", expirationDate);
		PrefUtil.setValue(context, "expiration_date_needs_update_key", false);
	}
	
	/**
	 * Content counts as present only when a last-published timestamp is stored (not
	 * Long.MIN_VALUE) and the database file exists as a regular file of at least 1,048,576 bytes.
	 */
	public boolean isAppHasContent(Context context) {
		if(PrefUtil.getLongValue(context, "last_published_timestamp_key") != Long.MIN_VALUE) {
			
			Log.i(getClass().getSimpleName(), "last published timestamp = " + PrefUtil.getLongValue(context, "last_published_timestamp_key"));
	        File contentFile = new File(getDbPath(context));
			if (contentFile.exists() && contentFile.isFile()) {
				// a database file below 1 MB is treated as unusable and removed
				if (contentFile.length() < 1048576L) {
					// The timestamp is reset before the file is deleted, so the next check takes
					// the early false branch even if deletion fails.
					PrefUtil.setValue(context, "last_published_timestamp_key", Long.MIN_VALUE);
					contentFile.delete();
					return false;
				}
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isAppHasContentCheckError(Context context) {
		return PrefUtil.getBooleanValue(context, "has_content_check_error_key");
	}

	/**
	 * Compares the stored day string with MarketingActivity.getTodaysDate().
	 * setExpirationDialogShownToday writes that same string, so together they limit the dialog to
	 * once per calendar day.
	 */
	public boolean isExpirationDialogShownToday(Context context) {
		if (PrefUtil.getStringValue(context, "isDayCompletedForDialogWarning") != null) {
			String lastShownExpDateTxt = PrefUtil.getStringValue(context, "isDayCompletedForDialogWarning");
			Log.i(getClass().getSimpleName(), "last shown expiration text= " + lastShownExpDateTxt);
			if (MarketingActivity.getTodaysDate().equals(lastShownExpDateTxt)) {
				return true;
			}
		}
		return false;
	}
	
	public void setExpirationDialogShownToday(Context context) {
		PrefUtil.setValue(context, "isDayCompletedForDialogWarning", MarketingActivity.getTodaysDate());
		Log.i(getClass().getSimpleName(), "done isDayCompletedForDialogWarning");
	}

	
	/**
	 * True when the database at the fixed path opens with a passphrase made of the device id
	 * followed by the package name; any SQLiteException gives false.
	 */
	public boolean isDbWorkingWithNewKey(Context context) {
		final String path = getDbPath(context);
		return checkDbWithNewKey(context, path);
	}
	
	private boolean checkDbWithNewKey(Context context, String path) {
		SQLiteDatabase db = null;
		boolean isDbWorkingWithNewKey = false;
        try {
			// the native libraries must be loaded before the database is opened
			SQLiteDatabase.loadLibs(context);
            db = SQLiteDatabase.openOrCreateDatabase(path, DeviceUtil.getDeviceId(context) + context.getPackageName(), null);
            isDbWorkingWithNewKey = true;
        } catch (SQLiteException sqle) {
            Log.e("new db key failed: " + path, sqle.getStackTrace().toString());
        } finally {
			// The database is closed on every path, so the check keeps no open handle.
			if(db != null) {
				db.close();
			}
		}
        return isDbWorkingWithNewKey;
	}
	
	/**
	 * Fixed location under the app's private databases directory; isAppHasContent and the key
	 * check both use it.
	 */
	private String getDbPath(Context context) {
		final String dbDir = String.format("/data/data/%s/databases/", context.getPackageName());
		final String dbFile = "iMDX.sqlite";
		return dbDir + dbFile;
	}
}
