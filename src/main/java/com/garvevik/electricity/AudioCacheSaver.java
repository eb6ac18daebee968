/*
 * Saves the index that AudioCacheService has registered under each start intent's FILENAME extra
 * to the file of that name, then broadcasts SAVED or ERROR with the filename. It runs as a
 * foreground service from creation, and startInForeground is shared with AudioCacheUpdater.
 */
package com.garvevik.electricity;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves a registered audio cache index to its file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Both services use this id, so their foreground notifications replace each other instead of
   * adding up.
   */
  static final int NOTIFICATION_ID = 93281;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  // Services started with startForegroundService must call startForeground.
  static void startInForeground(Service service) {
    service.startForeground(NOTIFICATION_ID,
                            new NotificationCompat.Builder(service, "audio_cache")
                                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setShowWhen(false)
                                .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startInForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");
    // Stays ERROR both when no index is registered under the name and when the write fails.
    String result = "ERROR";
    AudioCacheMap index = AudioCacheService.getCacheIndex(filename);
    if (index != null) {
      try {
        // save is synchronized on the index, so updates from other threads wait until the file is
        // written.
        index.save(this, filename);
        result = "SAVED";
      } catch (IOException | JSONException e) {
        // reported as ERROR
      }
    }

    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCacheSaver.broadcast." + result);
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
  }
}
