/*
 * Reads and stores the customer type as a string.
 */
package com.torleno.commonandroid.db;

public interface CustomerTypeDao {
  String fetchCustomerType();
  void persistCustomerType(String customerType);
}
