/*
 * Customer password access: the current password, per-customer details and expiry, and a flag for
 * showing the expiration text once a day.
 */
package com.torleno.commonandroid.db;

import android.content.Context;

public interface CustomerAccessDao {
  void setContext(Context context);
  String fetchCurrentPassword();
  void persistCurrentPassword(String password);
  CustomerPassword fetchPasswordDetail(String customerId);
  void persistPasswordExpiration(String customerId);
  boolean wasExpirationTextShownToday(Context context);
  void markExpirationTextShownToday(Context context);
}
