/*
 * Reads and writes enterprise user password records through a database handle owned by the caller,
 * and keeps two values in shared preferences: the last used password and the date the expiration
 * text was last shown. The database methods neither open nor close the handle, and they let
 * SQLiteException propagate. Preference values are stored encrypted with the AESCryptor in the
 * file named by setPreferencesName, so the cryptor and name must be set first. The password
 * preference methods also need setContext, while the expiration-text methods take their own
 * context. A decryption failure is logged and treated as no stored value.
 */
package com.torleno.commonandroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.activity.MarketingActivity;
import com.torleno.commonandroid.util.AESCryptor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class CustomerAccessDaoImpl {
  /**
   * Preference key for the encrypted date string on which the expiration text was last shown.
   */
  private static final String KEY_LAST_SHOWN_EXPIRATION_TEXT = "isDayCompletedForWarning";
  static final String TABLE_PASSWORD="enterprise_users";
  static final String COL_EXPIRED="is_expired";
  static final String KEY_PASSWORD="last_used_password";
  String prefsName;
  Context context;
  AESCryptor cryptor;
  /**
   * The column order here fixes the cursor indices read in fetchPasswordDetail: 0 start date, 1
   * end date, 2 expired flag.
   */
  static final String SQL_PASSWORD_DETAIL="select start_date, end_date, is_expired from enterprise_users where  password = ?";
  static final String SQL_WHERE_PASSWORD=" password = ?";
  
  public void setPreferencesName(String preferencesName) {
    prefsName = preferencesName;
  }

  /**
   * Set context for database access.
   *
   * @param context
   */
  public void setContext(Context context) {
    this.context = context;
  }
  
  public void setCryptor(AESCryptor cryptor) {
    this.cryptor = cryptor;
  }
  
  /*
   * Fetch current password from shared preference.
   * 
   */
  public String fetchCurrentPassword() {
    SharedPreferences prefs;
    String pass=null;
    prefs=context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // A missing key returns null without calling the cryptor, and a value that fails to decrypt
    // also gives null.
    if(prefs.getString(KEY_PASSWORD, null)!=null){
      try {
		pass = cryptor.decrypt(prefs.getString(KEY_PASSWORD, null));
	} catch (AESCryptor.CryptorException e) {
		Log.i(getClass().getSimpleName(), "cryptor exception");
	}
      
    }
    return pass;
  }
  
  /*
   * Persist current password to shared preference.
   * 
   */
  public void persistCurrentPassword(String password) {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEdit;
    String encryptedPwd="";
    prefs=context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    prefsEdit = prefs.edit();
    // commit() writes synchronously before returning.
    encryptedPwd = cryptor.encrypt(password);
    prefsEdit.putString(KEY_PASSWORD, encryptedPwd);
    prefsEdit.commit();
  }
  
/**
   * Fetch password detail.
   *
   * @param password value
   * @return CustomerPassword instance for password
   * @throws SQLiteException
   */
  public CustomerPassword fetchPasswordDetail(SQLiteDatabase db, String password) throws SQLiteException {
    CustomerPassword customerPassword=null;
    if(password==null){
      return null;
    }
    // Only the first matching row is used. With no match the method returns null, the same as for
    // a null password.
    Cursor cursor=db.rawQuery(SQL_PASSWORD_DETAIL, new String[] { password });
    if (cursor.moveToNext()) {
      customerPassword=new CustomerPassword();
      customerPassword.setPassword(password);
      customerPassword.setStartDate(cursor.getString(0));
      customerPassword.setEndDate(cursor.getString(1));
      // Any non-zero is_expired value counts as expired.
      customerPassword.setExpired((cursor.getInt(2)==0 ? false : true));
    }
    cursor.close();
    return customerPassword;
  }
  
  /**
   * Fetch password and date detail for all enterprise users.
   *
   * @param db
   * @return list of CustomerPassword
   * @throws SQLiteException
   */
  public List<CustomerPassword> fetchEnterpriseUserDetails(SQLiteDatabase db) throws SQLiteException  {    
	// select * makes the indices below depend on the table's own column order: start date, end
	// date, password and expired flag at 0 to 3. An empty table gives an empty list.
	Cursor cursor = db.rawQuery("select * from " + TABLE_PASSWORD, null);
    CustomerPassword customerPassword = null;
    List<CustomerPassword> returnPasswords = new ArrayList<CustomerPassword>();
    while (cursor.moveToNext()) {
      customerPassword = new CustomerPassword();
      customerPassword.setStartDate(cursor.getString(0));
      customerPassword.setEndDate(cursor.getString(1));
      customerPassword.setPassword(cursor.getString(2));
      customerPassword.setExpired((cursor.getInt(3) ==0 ? false : true));
      returnPasswords.add(customerPassword);
    }
    cursor.close();
    return returnPasswords;
  }
  
  /**
   * Update the password of the row with the same end date, or insert
   * a new enterprise user row.
   *
   * @param db
   * @param customerPassword
   * @param existing true to update an existing row, false to insert
   * @throws SQLiteException
   */
  public void updateEnterpriseUserDetails(SQLiteDatabase db, CustomerPassword customerPassword, boolean existing) throws SQLiteException  {
    if (existing){
      ContentValues cv=new ContentValues();
      cv.put("password", customerPassword.getPassword());
      // Rows are matched by end date, so every row sharing that end date receives the new
      // password.
      db.update(TABLE_PASSWORD, cv, " end_date = ?", new String[] { customerPassword.getEndDate()});
      return;
    } else {
      // The insert sets only start date, end date and password. is_expired is not supplied, so it
      // takes whatever the table definition gives it.
      ContentValues cv=new ContentValues();
      cv.put("start_date", customerPassword.getStartDate());
      cv.put("end_date", customerPassword.getEndDate());
      cv.put("password", customerPassword.getPassword());
      db.insert(TABLE_PASSWORD, null, cv);
    }
  }
  
  /**
   * Persist status of enterprise password to expired. 
   * @param db
   * @param password
   * @throws SQLiteException
   */
  public void persistPasswordExpiration(SQLiteDatabase db, String password) throws SQLiteException {
    // A null password returns at once instead of running an update.
    if (password == null) {
      return;
    }
    ContentValues cv=new ContentValues();
    // Marks every row with this password as expired, which fetchPasswordDetail then reads back as
    // true.
    cv.put(COL_EXPIRED, 1);
    db.update(TABLE_PASSWORD, cv, SQL_WHERE_PASSWORD, new String[] { password });
  }
  
  /**
   * Returns whether expiration text is shown on current day.  
   * @param context
   * @return boolean
   */
  public boolean wasExpirationTextShownToday(Context context) {
    SharedPreferences prefs;
    Boolean result=false;
    // Uses the context passed in, not the field set by setContext.
    prefs=context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    
    if(prefs.getString(KEY_LAST_SHOWN_EXPIRATION_TEXT, null)!=null){
      try {
		String freqDate = cryptor.decrypt(prefs.getString(KEY_LAST_SHOWN_EXPIRATION_TEXT, ""));
		Log.i(getClass().getSimpleName(), "last shown expiration text= "+freqDate);
		String currentDate=MarketingActivity.getTodaysDate();
		// Exact string comparison with today's date from MarketingActivity.getTodaysDate(), the
		// same call markExpirationTextShownToday stores from. A missing or undecryptable value
		// leaves the result false.
		if(currentDate.equals(freqDate)){
		  result=true;
		}
	} catch (AESCryptor.CryptorException e) {
	  Log.i(getClass().getSimpleName(), "cryptor exception for last shown expiration text");
	}
    }
    return result;
  }
  
  /**
   * Updates shared preference with last shown expiration text date.   
   * @param context
   */
  public void markExpirationTextShownToday(Context context) {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEdit;
    prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String encryptedTxt ="";
    prefsEdit = prefs.edit();
    // Stores today's date encrypted. wasExpirationTextShownToday then returns true until
    // getTodaysDate() returns a different string.
    encryptedTxt = cryptor.encrypt(MarketingActivity.getTodaysDate());
    prefsEdit.putString(KEY_LAST_SHOWN_EXPIRATION_TEXT, encryptedTxt);
    prefsEdit.commit();
    Log.i(getClass().getSimpleName(), "done markExpirationTextShownToday");
  }
}
