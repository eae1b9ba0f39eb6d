package com.torleno.commonandroid.db;

import android.content.Context;

import java.util.List;

/**
 * Metadata of the content database: last update marker, version, expiration and what is new.
 */
public interface ContentMetadataDao {
  void setContext(Context context);
  String fetchLastUpdate();
  void persistLastUpdate(String lastUpdate);
  String fetchVersion();
  String fetchExpiration();
  void persistExpiration(String expires);
  List<String> fetchWhatsNewAdded();
  List<String> fetchWhatsNewDeleted();
}
