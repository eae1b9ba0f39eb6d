package com.torleno.commonandroid.db;

/**
 * State the application keeps between launches.
 */
public interface ApplicationStateDao {
  boolean fetchAskedAboutEula();
  void persistAskedAboutEula(boolean eulaAsked);
}
