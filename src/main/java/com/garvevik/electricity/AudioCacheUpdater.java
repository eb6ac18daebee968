/*
 * Marks the entry for the KEY extra as downloaded in the index named by AUDIO_CACHE_FILENAME,
 * saves that index, and broadcasts SAVED or ERROR with all of the request's extras copied. It uses
 * the index registered in AudioCacheService if there is one, else the file, else a new empty
 * index, and like AudioCacheSaver it runs in the foreground.
 */
package com.garvevik.electricity;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download done in a cache file other than the open one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startInForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.garvevik.electricity.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.garvevik.electricity.extra.KEY");
    String result = "ERROR";
    // Any other action skips the update and is reported as ERROR.
    if ("com.garvevik.electricity.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      try {
        AudioCacheMap index = AudioCacheService.getCacheIndex(filename);
        if (index == null) {
          try {
            index = AudioCacheMap.load(this, filename);
          } catch (FileNotFoundException e) {
            index = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          }
        }
        // setFlag stores the cached file's length at this moment as the entry's value.
        index.setFlag(key, true);
        index.setState(key, CacheItem.ItemState.DOWNLOADED);
        // For a registered index this also writes its other unsaved changes.
        index.save(this, filename);
        result = "SAVED";
      } catch (IOException | JSONException | IllegalArgumentException e) {
        // reported as ERROR
      }
    }

    // Echoes the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the rest.
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCacheUpdater.broadcast." + result);
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
  }
}
