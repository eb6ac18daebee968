/*
 * Loads the index file named by each start intent's FILENAME extra, registers it with
 * AudioCacheService under that name, and broadcasts the outcome locally as LOADED, FILE_NOT_FOUND
 * or ERROR. The broadcast carries the filename and echoes MERGE_AND_DELETE, false when absent.
 */
package com.garvevik.electricity;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache index from its file in the app's files folder and registers it.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");
    String result;
    try {
      // Registration happens only after load returns, so a failed read leaves any index already
      // registered under that name in place.
      AudioCacheService.registerCacheIndex(filename, AudioCacheMap.load(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | JSONException | IllegalArgumentException e) {
      result = "ERROR";
    }

    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCacheLoader.broadcast." + result);
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
    outputIntent.putExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE",
                          intent.getBooleanExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
  }
}
