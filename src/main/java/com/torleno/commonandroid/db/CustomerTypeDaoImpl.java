package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomerTypeDaoImpl {
  static final String KEY_CUSTOMER_TYPE="customer_type";
  Context context;
  String prefsName;

  public void setPreferencesName(String preferencesName) {
    prefsName = preferencesName;
  }

  /**
   * Set context for preferences access.
   *
   * @param context
   */
  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Fetch customer type kept in the named preferences.
   *
   * @return customer type, or null if none was kept
   */
  public String fetchCustomerType() {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    return prefs.getString(KEY_CUSTOMER_TYPE, null);
  }

  /**
   * Persist customer type in the named preferences.
   *
   * @param customerType
   */
  public void persistCustomerType(String customerType) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefsEdit = prefs.edit();
    prefsEdit.putString(KEY_CUSTOMER_TYPE, customerType);
    prefsEdit.commit();
  }
}
