package com.torleno.commonandroid.db;

/**
 * Source of content updates kept in the cloud.
 */
public interface CloudContentProvider {
  /**
   * @return true if updated content is available
   */
  boolean isUpdatedContentAvailable();
}
