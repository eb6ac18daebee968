package com.garvevik.electricity;

/**
 * One entry of the audio cache index: what is known about a source URI.
 */
public class CacheItem {
  public enum ItemState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
    ERROR
  }

  // True once the file is stored in the cache directory.
  public boolean downloaded;

  // Name of the cached file within the cache directory.
  public String fileName = "";

  // Path of the partial file while downloading.
  public String partialPath = "";

  public ItemState state = ItemState.NONE;

  // Size of the cached file in bytes, 0 when none is recorded.
  public int value;

  /**
   * An item for unknown URIs.
   *
   * @return  A new item with no file, state NONE.
   */
  public static CacheItem emptyItem() {
    return new CacheItem();
  }
}
