/*
 * onStartCommand runs for every intent and records its FROM_URI in the shared downloads map before
 * IntentService queues the intent, so the flags are set even while another download is running.
 * onHandleIntent then takes the requests one at a time on the worker thread. It checks the map
 * before connecting and again before each block read, streams the body into a partial file, and
 * renames that file to TO_PATH. Each step and outcome goes out through LocalBroadcastManager as an
 * intent named BROADCAST plus DOWNLOADING, PROGRESS, CANCELLED, ERROR or DOWNLOADED. That intent
 * carries the request's extras.
 */
package com.garvevik.electricity;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP through a partial file, one request at a time, and broadcasts its
 * progress. A CANCEL request is taken at once, in onStartCommand, not queued behind downloads.
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA = "com.garvevik.electricity.extra.";
  private static final String BROADCAST = "com.garvevik.electricity.FileDownloader.broadcast.";
  private static final String ACTION_CANCEL = "com.garvevik.electricity.FileDownloader.action.CANCEL";

  // Source URIs queued or downloading, each with whether it was cancelled.
  private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // replace changes only an entry that already exists, so a cancel for a URI that is neither
    // queued nor downloading does nothing. A repeated request for the same URI resets its flag to
    // false and clears an earlier cancel.
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    if (fromUri != null) {
      // A cancelled download stops before its next block; one still queued never starts.
      if (ACTION_CANCEL.equals(intent.getAction()))
        downloads.replace(fromUri, true);
      else
        downloads.put(fromUri, false);
    }
    // The cancel is queued too, as a no-op, so the service stops once the queue is done.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A URI with no entry has a null value here and counts as not cancelled.
   */
  private boolean isCancelled(String fromUri) {
    return Boolean.TRUE.equals(downloads.get(fromUri));
  }

  // A broadcast of the given name, echoing the request's extras.
  private static Intent result(String name, Intent request) {
    Intent outputIntent = new Intent(BROADCAST + name);
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtras(request);
    return outputIntent;
  }

  private void send(Intent outputIntent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(outputIntent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;

    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    AudioCacheMap index = AudioCacheService.getCacheIndex(
        intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    // The cache index supplies the partial path when it has one for this URI. Otherwise the path
    // is TO_PATH plus ".part", so "/x/a.mp3" gives "/x/a.mp3.part".
    String partialPath = index == null ? "" : index.getPartialPath(fromUri);
    if (partialPath == null || partialPath.length() == 0)
      partialPath = toPath + ".part";
    File partialFile = new File(partialPath);

    // Checking before connecting means a download cancelled while still queued sends CANCELLED
    // without opening the network or creating the partial file.
    if (isCancelled(fromUri)) {
      downloads.remove(fromUri);
      send(result("CANCELLED", intent));
      return;
    }

    send(result("DOWNLOADING", intent));
    String error = null;
    boolean cancelled = false;
    try {
      HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
        http.setRequestProperty("Accept", accept);
      int code = http.getResponseCode();
      // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" becomes
      // "audio/mpeg". The unacceptable list therefore has to hold bare lowercase types to match.
      String type = http.getContentType() == null ? ""
          : http.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Integer division keeps only the status class: 204/100 is 2 and passes, while 404/100 is 4
      // and gives an error built from the code and the server's message.
      if (code / 100 != 2) {
        error = "HTTP " + code + " " + http.getResponseMessage();
      } else if (unacceptable != null && unacceptable.contains(type)) {
        error = "Unacceptable content type " + type + ": " + fromUri;
      } else {
        // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
        long total = http.getContentLengthLong();
        long progress = 0;
        long lastBroadcast = 0;
        try (InputStream in = http.getInputStream();
             OutputStream out = new FileOutputStream(partialFile)) {
          byte[] buffer = new byte[8192];
          // cancelled is assigned on every pass, so after the loop it is true only if the loop
          // ended on a cancel. A normal end of stream leaves it false.
          while (!(cancelled = isCancelled(fromUri))) {
            int n = in.read(buffer);
            if (n < 0)
              break;
            out.write(buffer, 0, n);
            progress += n;
            long now = System.currentTimeMillis();
            // Because lastBroadcast starts at 0, the first block always sends PROGRESS; after that
            // it is sent at most once per 500 ms.
            if (now - lastBroadcast >= 500) {
              lastBroadcast = now;
              send(result("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                             .putExtra(EXTRA + "TOTAL_BYTES", total));
            }
          }
        }
        if (!cancelled) {
          File toFile = new File(toPath);
          // Any old file at TO_PATH is removed first so the rename can take its place. If the
          // rename still fails, the request ends as ERROR.
          toFile.delete();
          if (!partialFile.renameTo(toFile))
            error = "Unable to write " + toPath;
        }
      }
      http.disconnect();
    } catch (IOException e) {
      // Any I/O failure while connecting, reading or writing becomes the error text, reported
      // through toString.
      error = e.toString();
    }

    // The entry is dropped whatever the outcome, so a later request for this URI starts with no
    // cancel flag.
    downloads.remove(fromUri);
    // Only a completed download leaves a file behind, at TO_PATH; the partial file goes on cancel
    // or error.
    if (cancelled || error != null)
      partialFile.delete();
    // CANCELLED takes precedence, so an error that happens after a cancel is not reported.
    if (cancelled)
      send(result("CANCELLED", intent));
    else if (error != null)
      send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
    else
      send(result("DOWNLOADED", intent));
  }
}
