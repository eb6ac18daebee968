package com.garvevik.electricity;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it through the bound service.
 */
public interface AudioCacheApi {
  boolean download(String fromUri);

  boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay,
                              PendingIntent autoplayIntent);

  boolean delete(String fromUri);

  boolean isKnown(String fromUri);

  boolean isCached(String fromUri);

  CacheItem getItem(String fromUri);

  String getFilePath(String fromUri);

  void setFlag(String fromUri, boolean flag);

  void setState(String fromUri, CacheItem.ItemState state);

  void setValue(String fromUri, int value);
}
