/*
 * Stores one subscription record in shared preferences, encrypting each field separately with the
 * AESCryptor, and reads it back into a SubscriptionDetails. fetchSubscription fills in defaults
 * for missing fields. When calcIsActive() returns false for a subscription not yet expired, it
 * marks it expired and writes it back through persistSubscription. It then copies the username and
 * end date, unencrypted, into a separate preferences file. The context, preferences name and
 * cryptor must be set first.
 */
package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.util.AESCryptor;

public class SubscriptionDaoImpl {
  static final String KEY_SUBSCRIPTION_USERNAME="mdxsub_u";
  static final String KEY_SUBSCRIPTION_PASSWORD="mdxsub_p";
  static final String KEY_SUBSCRIPTION_STARTDATE="mdxsub_start";
  static final String KEY_SUBSCRIPTION_ENDDATE="mdxsub_end";
  static final String KEY_SUBSCRIPTION_EXPIRED="mdxsub_expired";
  static final String KEY_SUBSCRIPTION_ACTIVATED="mdxsub_activated";
  static final String KEY_USERNAME="userName";
  static final String KEY_EXP_DATE ="expDate";
  static final String KEY_PREF_CREATE="prefTemp";
  AESCryptor cryptor;
  Context context;
  String prefsName;
  String externalFilename;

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
  
  /**
   * Fetch current internal database subscription for checkout.
   *
   * @return SubscriptionDetails
   */
  public SubscriptionDetails fetchSubscription() {
    SubscriptionDetails sd = new SubscriptionDetails();
    SharedPreferences prefs =context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    
    // Missing keys default to an encrypted blank or an encrypted "0", so every field is read
    // through decrypt the same way.
    String encryptedBlank=cryptor.encrypt("");
    try {
      sd.setUsername(cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_USERNAME, encryptedBlank)));
      sd.setPassword(cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_PASSWORD, encryptedBlank)));
      sd.setStartDate(cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_STARTDATE,encryptedBlank)));
      sd.setEndDate(cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_ENDDATE, encryptedBlank)));
      String retStr=cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_EXPIRED, cryptor.encrypt("0")));
      // Any decrypted value other than "0" counts as true; persistSubscription writes "1" or "0".
      sd.setExpired(retStr!=null && !retStr.equals("0"));
      retStr=cryptor.decrypt(prefs.getString(KEY_SUBSCRIPTION_ACTIVATED, cryptor.encrypt("0")));
      sd.setActivated(retStr!=null && !retStr.equals("0"));
    } catch (AESCryptor.CryptorException e) {
      Log.i(getClass().getSimpleName(), "cryptor exception: "+e.getMessage(), e);
      // On a decrypt failure the username is cleared, which also skips the forced-expiry check
      // below. Fields read before the failure keep their values.
      sd.setUsername(null);
    }

    // force expired if necessary
    if(sd.getUsername()!=null && !sd.getUsername().equals("") && !sd.isExpired() && sd.getStartDate()!=null && sd.getEndDate()!=null){
      if (!sd.calcIsActive()) {
        Log.i(getClass().getSimpleName(), "marking sub expired");
        sd.setExpired(true);
        persistSubscription(sd);
      }
    }
    Log.i(getClass().getSimpleName(), "subscription username: "+sd.getUsername());
    Log.i(getClass().getSimpleName(), "subscription expired: "+sd.isExpired());
    
// persist username and end date to separate preferences
    SharedPreferences prefTemp;
    SharedPreferences.Editor prefsEdit;
    // A separate preferences file receives the username and end date as plain strings on every
    // fetch.
    prefTemp=context.getSharedPreferences(KEY_PREF_CREATE, Context.MODE_PRIVATE);
    prefsEdit = prefTemp.edit();
    prefsEdit.putString(KEY_USERNAME, sd.getUsername());
    prefsEdit.putString(KEY_EXP_DATE, sd.getEndDate());
    prefsEdit.commit();
    return sd;
  }

  /**
   * Persist subscription in internal storage.
   *
   * @param sd
   */
  public void persistSubscription(SubscriptionDetails sd) {
    SharedPreferences prefs =context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEdit = prefs.edit();
    prefsEdit.putString(KEY_SUBSCRIPTION_USERNAME, cryptor.encrypt(sd.getUsername()));
    prefsEdit.putString(KEY_SUBSCRIPTION_PASSWORD, cryptor.encrypt(sd.getPassword()));
    prefsEdit.putString(KEY_SUBSCRIPTION_STARTDATE, cryptor.encrypt(sd.getStartDate()));
    prefsEdit.putString(KEY_SUBSCRIPTION_ENDDATE, cryptor.encrypt(sd.getEndDate()));
    // Flags are stored as an encrypted "1" or "0", matching the parse in fetchSubscription.
    prefsEdit.putString(KEY_SUBSCRIPTION_EXPIRED, cryptor.encrypt(sd.isExpired() ? "1" : "0"));
    prefsEdit.putString(KEY_SUBSCRIPTION_ACTIVATED, cryptor.encrypt(sd.hasBeenActivated()?"1":"0"));
    // commit() writes all six keys in one synchronous edit.
    prefsEdit.commit();
  }
}
