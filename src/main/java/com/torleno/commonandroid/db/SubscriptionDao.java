/*
 * Reads and stores the subscription as one SubscriptionDetails value.
 */
package com.torleno.commonandroid.db;

public interface SubscriptionDao {
  SubscriptionDetails fetchSubscription();
  void persistSubscription(SubscriptionDetails subscription);
}
