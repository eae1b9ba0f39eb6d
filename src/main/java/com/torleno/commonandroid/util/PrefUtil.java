/*
 * Static wrappers over the application's default SharedPreferences store string, int, long and
 * boolean values under the key constants declared here. Every setter commits synchronously. Each
 * getter returns a fixed default when the key is absent: null, "", Integer.MIN_VALUE,
 * Long.MIN_VALUE or false.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {

    public static final String UNIQUE_ID = "unique_id";
    public static final String LAST_PUBLISHED_TIMESTAMP_KEY = "last_published_timestamp_key";
    public static final String CONTENT_EXPIRATION_DATE_KEY = "content_expiration_date_key";
    public static final String EXPIRATION_DATE_NEEDS_UPDATE_KEY = "expiration_date_needs_update_key";
    public static final String LAST_SERVER_CONNECTION_DATESTAMP_KEY = "last_server_connection_datestamp_key";
    public static final String IS_NEW_CONTENT_UPDATE_AVAILABLE_KEY = "new_update_available";
    public static final String CONTENT_SHOULD_DOWNLOAD_KEY = "content_should_download_key";
    public static final String EULA_SHOW_NO_NEEDED_KEY = "eula_show_needed_key";
    public static final String HAS_CONTENT_CHECK_ERROR_KEY = "has_content_check_error_key";
    public static final String EULA_DECLINE_KEY = "eula_decline_key";
    public static final String LAST_LOG_ACTIVITY_KEY = "last_log_activity_key";

    public static final String SHOULD_UPDATE_CONTENT = "update_content";
    public static final String SERVER_URL_KEY="server_url_key";
    public static final String SHOULD_UPDATE_IF_DB_KEY_ERROR = "update_content_if_db_key_error";
    public static final String CONTENT_HAS_EXPIRED = "content_has_expired";
    public static final String LAST_SHOWN_EXPIRATION_DIALOG = "isDayCompletedForDialogWarning";


    /**
     * These equal the defaults getIntValue and getLongValue return, so comparing with them detects
     * a key that was never stored. A stored MIN_VALUE looks the same as a missing key.
     */
    public static final int NOT_SET_INT_DATA = Integer.MIN_VALUE;
    public static final long NOT_SET_LONG_DATA = Long.MIN_VALUE;

    /**
     * Values for SERVER_URL_KEY that ContentUpdateManager.setServer maps to a server. Any other
     * stored number selects production.
     */
    public static final int PROD_SERVER_KEY = 1;
    public static final int PRE_SERVER_KEY = 2;
    public static final int INT_SERVER_KEY = 3;
    public static final int QA_SERVER_KEY = 4;
    public static final int MAINT_SERVER_KEY = 5;

    public static void setValue(Context context, String key, String value) {

        // commit writes to disk before returning, blocking the calling thread while it does.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString(key, value);
        editor.commit();

    }

    public static String getStringValue(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, null);

    }

    /**
     * Returns "" instead of null for an absent key.
     */
    public static String getStringValueNotNull(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, "");

    }

    public static void setValue(Context context, String key, int value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt(key, value);
        editor.commit();

    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type, so
     * each key must always be written with the same setValue overload.
     */
    public static int getIntValue(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(key, Integer.MIN_VALUE);

    }

    public static void setValue(Context context, String key, long value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putLong(key, value);
        editor.commit();

    }

    public static long getLongValue(Context context, String key) {

        // With no value stored, Long.MIN_VALUE makes any real timestamp compare greater. This is
        // how ContentUpdateManager's first update check reports an update.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(key, Long.MIN_VALUE);

    }

    public static void setValue(Context context, String key, boolean value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean(key, value);
        editor.commit();

    }

    public static boolean getBooleanValue(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, false);

    }
    /**
     * Writes false rather than removing the key, and getBooleanValue returns false either way.
     */
    public static void clearShouldDownload(Context context) {
        setValue(context, PrefUtil.CONTENT_SHOULD_DOWNLOAD_KEY, false);
    }

}
