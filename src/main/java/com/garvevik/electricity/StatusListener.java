package com.garvevik.electricity;

/**
 * Told when the state of a cache item changes.
 */
public interface StatusListener {
  void onStatusChanged(String fromUri, CacheItem.ItemState newState);
}
