/*
 * Keeps an in-memory AudioCacheMap index from source URIs to cached audio files and hands the slow
 * work to separate services (AudioCacheSaver, AudioCacheLoader, FileDownloader, AudioCacheUpdater)
 * by starting them with intents. It then reacts to their local broadcasts through four inner
 * receivers and re-announces the results under AudioCache actions. The name fields savingFilename,
 * loadingFilename and queuedFilename keep the same save or load from being started twice.
 * activeDownloads and pendingUris decide when the foreground notification can be dropped, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run first,
 * since it sets localBroadcastManager and registers the receivers that every later step relies on.
 */
package com.garvevik.electricity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that performs audio caching
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it, so
   * no method that broadcasts may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Fetched in onCreate and used to create the channel and to refresh the download notification in
   * place.
   */
  private NotificationManager notificationManager;
  /**
   * Built lazily by getNotificationBuilder and then reused, so values set on it for one
   * notification carry over into every later build.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Capacity argument passed to every AudioCacheMap this service creates itself.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Static, so it outlives any one service instance. It is created lazily by registerCacheIndex.
   * Being a ConcurrentHashMap it accepts no null keys or values, which is why registerCacheIndex
   * checks the name and turns a null index into a removal.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  /**
   * Name of the cache file the current index belongs to. It is the fallback for SAVE_CACHE and
   * LOAD_CACHE and the name used by saveCacheIfChanged. Each download is stamped with it, so the
   * downloader receiver can tell whether a result belongs to this index.
   */
  String currentFilename = "";

  // Currently saving audio to or loading audio from disk.
  private String savingFilename;
  /**
   * Empty while no load is running. loadCache refuses a second load of the name held here, and the
   * loader receiver acts only on results for this name.
   */
  private String loadingFilename;

  // File to switch to after new file finishes loading
  private String queuedFilename = "";

  // Number of files in the process of downloading
  private int activeDownloads;

  // Source URIs of files in the process of downloading
  private Set<String> pendingUris;

  // Time at which cache was last changed.
  private long lastChangeTime;

  // Time at which cache was last saved.
  private long lastSaveTime;

  // Listener notified of item status changes
  private StatusListener statusListener;

  /**
   * Handles the saver's three outcomes. Only a result whose filename equals savingFilename is
   * acted on. Each handled outcome clears savingFilename and then starts any queued load, so a
   * load waits until the save in progress has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvevik.electricity.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String saveFilename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        // Only SAVED moves lastSaveTime forward. After a cancel or an error, isChangedSinceSave
        // stays true and the next save-if-changed tries again.
        if (saveFilename != null && saveFilename.equals(savingFilename)) {
          updateSaveTime();

          Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.SAVED");
          outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
          outputIntent.putExtra("com.garvevik.electricity.extra.FILENAME", saveFilename);
          localBroadcastManager.sendBroadcast(outputIntent);

          // Cleared so that a later save of the same name gets past the duplicate check in
          // startSaver.
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            // loadCache clears queuedFilename when it starts that name. The assignment below also
            // clears it when loadCache declines because the same name is already loading.
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.garvevik.electricity.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String saveFilename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        if (saveFilename != null && saveFilename.equals(savingFilename)) {
          // Reports the cancel with the filename, unlike the error branch below.
          broadcastCancelled(saveFilename);
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.garvevik.electricity.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String saveFilename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        if (saveFilename != null && saveFilename.equals(savingFilename)) {
          // broadcastError carries an empty FILE extra, so listeners learn only that some save
          // failed.
          broadcastError();
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  // Keep track of cache changes
  private StatusListener statusChangeListener = new StatusListener() {
    // Installed on every index this service adopts, in onCreate, openCache and the merge path.
    // Stamping lastChangeTime here means any item state change makes the next save-if-changed
    // write the index.
    @Override
    public void onStatusChanged(String fromUri, CacheItem.ItemState newState) {
      lastChangeTime = System.currentTimeMillis();

      Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.STATUS_CHANGE");
      outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The enum travels as its name string, so it fits in a plain string extra.
      outputIntent.putExtra("com.garvevik.electricity.extra.STATUS", newState.name());
      outputIntent.putExtra("com.garvevik.electricity.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(outputIntent);

      // The optional outside listener is told after the broadcast, and only when one has been set.
      if (statusListener != null)
        statusListener.onStatusChanged(fromUri, newState);
    }
  };

  // Report the result of removing a file from storage when its key-value pair is removed.
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    // Turns the index's report on a removed entry into a DELETED broadcast when the file is gone,
    // or an error message naming the path when it could not be removed.
    @Override
    public void onDeleted(final String fromUri, String path, boolean alreadyDeleted) {
      if (alreadyDeleted)
        broadcastDeleted(fromUri, path);
      else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  // Audio cache maintained by this service
  AudioCacheMap cacheIndex = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  // Register a cache name and cache index with the registry
  public static void registerCacheIndex(String filename, AudioCacheMap cacheIndex) {
    // An empty or null name is ignored. A null index removes the name. For example,
    // registerCacheIndex("a", null) drops the entry for "a", and a later getCacheIndex("a")
    // returns null.
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<>();
      if (cacheRegistry != null) {
        if (cacheIndex != null)
          cacheRegistry.put(filename, cacheIndex);
        else
          cacheRegistry.remove(filename);
      }
    }
  }

  /**
   * Reads the flag stored by markNotFound under "notfound_" plus the name, so "x.cache" is looked
   * up as "notfound_x.cache". An empty name returns false without touching preferences. The name
   * must not be null, because length() is called on it first.
   */
  static boolean isNotFound(Context context, final String filename) {
    boolean result = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                             Context.MODE_PRIVATE);
      if (prefs != null)
        result = prefs.getBoolean("notfound_" + filename,
                                  false);
    }
    return result;
  }

  /**
   * Sets the flag to true with apply(), which writes in the background. Nothing in this class
   * clears the flag, so the name stays marked.
   */
  private static void markNotFound(Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                             Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  // Get cache index by name from the registry
  public static AudioCacheMap getCacheIndex(String filename) {
    // Returns null for an empty name, before anything has been registered, or when the name has no
    // entry.
    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }
    return null;
  }

  /**
   * Create a service binder to return when bound
   *
   * @param intent           Intent with which service was bound.
   * @return  Service binder.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder around this instance. Callers reach the service through
    // it, not through intents.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind
    // again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Create notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "audio_cache" must match the one in getNotificationBuilder. The channel is low
      // importance, hidden on the lock screen, and has no badge, lights or vibration. Channels
      // exist only from Android O, hence the version check.
      NotificationChannel channel = new NotificationChannel("audio_cache",
                                                            getString(R.string.audio_manager_notification_channel),
                                                            NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Set up cache index.
    if (cacheIndex == null || cacheIndex == AudioCacheMap.emptyCacheIndex)
      cacheIndex = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    // The listener is attached here because the field initializer builds the index with only a
    // delete listener.
    cacheIndex.statusListener = statusChangeListener;

    // Register FileDownloader receiver
    if (downloaderReceiver == null) {
      // Each receiver is registered only while its field is null, so a second onCreate on the same
      // instance does not register it twice. This one covers all five FileDownloader outcomes.
      IntentFilter receiverFilter = new IntentFilter("com.garvevik.electricity.FileDownloader.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.garvevik.electricity.FileDownloader.broadcast.DOWNLOADING");
      receiverFilter.addAction("com.garvevik.electricity.FileDownloader.broadcast.PROGRESS");
      receiverFilter.addAction("com.garvevik.electricity.FileDownloader.broadcast.CANCELLED");
      receiverFilter.addAction("com.garvevik.electricity.FileDownloader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
      }
    }

    // Register AudioCacheSaver receiver
    if (saverReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.garvevik.electricity.AudioCacheSaver.broadcast.SAVED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheSaver.broadcast.CANCELLED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheSaver.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
        // Starting with an empty name lets the first save of any file pass the duplicate check in
        // startSaver.
        savingFilename = "";
      }
    }

    // Register AudioCacheLoader receiver
    if (loaderReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.garvevik.electricity.AudioCacheLoader.broadcast.LOADED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheLoader.broadcast.CANCELLED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheLoader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
        // The same reset for loads, so the first loadCache call is not blocked.
        loadingFilename = "";
      }
    }

    // Register AudioCacheUpdater receiver
    if (updaterReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.garvevik.electricity.AudioCacheUpdater.broadcast.SAVED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheUpdater.broadcast.CANCELLED");
      receiverFilter.addAction("com.garvevik.electricity.AudioCacheUpdater.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Updater results complete downloads that were handed off because they belonged to another
      // cache file.
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so no broadcast can reach the index while it is being
    // detached below.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs while cacheIndex is still set. startSaver puts the index in the static registry under
    // currentFilename, so that entry stays reachable after the field is nulled below.
    saveCacheIfChanged();

    if (cacheIndex != null) {
      // The listeners are detached because the index may stay in the static registry after this
      // service is gone, and must not call back into it.
      cacheIndex.statusListener = null;
      cacheIndex.deleteListener = null;
    }
    cacheIndex = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Handle start command
   *
   * @param intent  Intent to handle.
   * @return  Start command result code.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. Unknown actions fall through to the return and do nothing.
    String action = intent.getAction();

    // START and SET_ITEM do nothing beyond getting the service created and started.
    if (action.equals("com.garvevik.electricity.AudioCache.action.START")) {

    } else if (action.equals("com.garvevik.electricity.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFilename. If both are empty, startSaver
      // ignores the call.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;

      // With ONLY_IF_CHANGED true, nothing is written unless a change has been stamped after the
      // last successful save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.electricity.extra.ONLY_IF_CHANGED",
                                                     false);
      if (!onlyIfChanged || isChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals("com.garvevik.electricity.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;

      // Uses the same fallback as SAVE_CACHE. An empty result is ignored by loadCache.
      loadCache(filename);
    } else if (action.equals("com.garvevik.electricity.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.garvevik.electricity.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.garvevik.electricity.extra.OVERWRITE",
                                                 false);
      boolean autoPlay = intent.getBooleanExtra("com.garvevik.electricity.extra.AUTOPLAY",
                                                false);
      PendingIntent playIntent = intent.getParcelableExtra("com.garvevik.electricity.extra.AUTOPLAY_INTENT");

      // The boolean result is dropped. A refused download shows up only as the absence of later
      // broadcasts.
      downloadWithOptions(fromUri, overwrite, autoPlay, playIntent);
    } else if (action.equals("com.garvevik.electricity.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
      delete(fromUri);
    }

    // START_NOT_STICKY: if the process is killed, the system does not restart the service to
    // redeliver commands.
    return START_NOT_STICKY;
  }

  /**
   * Get the directory of the current cache index.
   *
   * @return  Cache directory, or an empty string if there is no cache index.
   */
  public final String getCacheDirectory() {
    // After onDestroy nulls the index, this returns "" rather than failing.
    String result = "";
    if (cacheIndex != null)
      result = cacheIndex.getDirectory();
    return result;
  }

  /**
   * Set time of last change to now.
   */
  private void updateChangeTime() {
    lastChangeTime = System.currentTimeMillis();
  }

  /**
   * Set time of last save to now.
   */
  private void updateSaveTime() {
    lastSaveTime = System.currentTimeMillis();
  }

  // Tells whether the cache is different on disk than in memory.
  private boolean isChangedSinceSave() {
    // Both times start at 0, so a new instance counts as unchanged until a change is stamped. A
    // change and a save in the same millisecond also count as unchanged, because the test is
    // strict.
    return lastChangeTime > lastSaveTime;
  }

  // Save the cache index to disk
  final void saveCache(String filename) {
    // Always saves the current index, under whatever name is given.
    startSaver(filename, cacheIndex);
  }

  // Save the cache index to disk if it changed since last save
  private void saveCacheIfChanged() {
    if (isChangedSinceSave()) {
      // Uses the current name. When currentFilename is empty, startSaver declines the call.
      saveCache(currentFilename);
    }
  }

  /**
   * Start saving cache index to disk.
   *
   * @param filename     Filename to save as.
   * @param cacheIndex    Audio cache index to save.
   */
  private void startSaver(String filename, AudioCacheMap cacheIndex) {
    // Skips an empty name, a null index, or a save of the same name that is already running. The
    // intent carries only the name. The index itself goes into the static registry under that
    // name, which is where getCacheIndex finds it.
    if (filename != null && filename.length() > 0 && cacheIndex != null &&
        !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheIndex(filename, cacheIndex);
      intent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
      savingFilename = filename;
      // On Android O and later, a service started this way must call startForeground shortly after
      // it starts, or the system stops it.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Change to another cache file.
   *
   * @param filename         New filename to open.
   * @param alreadyOpen    If true, merge the current cache index into the registered one.
   */
  final void openCache(String filename, boolean alreadyOpen) {
    // When nothing is registered under the name, a fresh empty index is registered and a load of
    // that file is requested. Otherwise the registered index is adopted, the listeners are
    // rewired, and with alreadyOpen the current entries are merged into it. In both cases
    // currentFilename becomes the new name.
    AudioCacheMap newIndex = getCacheIndex(filename);
    if (newIndex == null) {
      cacheIndex = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      cacheIndex.statusListener = statusChangeListener;
      registerCacheIndex(filename, cacheIndex);
      loadCache(filename);
    } else {
      // Switch to the new cache index.
      newIndex.deleteListener = deleteListener;
      newIndex.statusListener = statusChangeListener;

      if (alreadyOpen && cacheIndex != null && newIndex != cacheIndex) {
        // The merge runs from the current index into the adopted one, and is skipped when both are
        // the same object.
        newIndex.mergeFrom(cacheIndex);
      }
      cacheIndex = newIndex;
    }

    currentFilename = filename;
  }

  /**
   * Load the new cache file for the current cache index.
   *
   * @param filename File to load.
   */
  final void loadCache(String filename) {
    // Only one load per name may be running. Unlike the saver, the loader is started as an
    // ordinary service.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      // Start loader task to load named file
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);

      // No longer queued
      if (filename.equals(queuedFilename))
        queuedFilename = "";
    }
  }

  /**
   * The small icon is the platform download icon, and setOnlyAlertOnce keeps progress refreshes
   * from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder
          = new NotificationCompat.Builder(getApplicationContext(),
                                           "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Every call adds one to activeDownloads. Every download uses the same notification id, so they
   * share one notification.
   */
  private void startDownloadForeground(Notification downloaderNotification) {
    activeDownloads ++;
    startForeground(R.id.audio_download_notification, downloaderNotification);
  }

  /**
   * Created on first use. The receivers set it back to null when it empties, so null means nothing
   * is pending.
   */
  private void addPendingUri(final String fromUri) {
    if (pendingUris == null)
      pendingUris = new ArraySet<>();
    pendingUris.add(fromUri);
  }

  /**
   * Safe with a null set or a null URI, and returns false for both.
   */
  final boolean isDownloading(final String fromUri) {
    return (pendingUris != null
            && fromUri != null
            && pendingUris.contains(fromUri));
  }

  /**
   * The setters from here down pass straight to the current index and do nothing once onDestroy
   * has nulled it.
   */
  public final void setValue(String fromUri, int value) {
    if (cacheIndex != null)
      cacheIndex.setValue(fromUri, value);
  }

  public final void setValueAndState(String fromUri, int value, CacheItem.ItemState state) {
    if (cacheIndex != null)
      cacheIndex.setValueAndState(fromUri, value, state);
  }

  public final void setState(String fromUri, CacheItem.ItemState state) {
    if (cacheIndex != null)
      cacheIndex.setState(fromUri, state);
  }

  public final void setFlag(String fromUri, boolean flag) {
    if (cacheIndex != null)
      cacheIndex.setFlag(fromUri, flag);
  }

  /**
   * With no index, returns CacheItem.emptyItem() instead of null. The other getters below return
   * false or "" in that case.
   */
  public final CacheItem getItem(String fromUri) {
    if (cacheIndex != null)
      return cacheIndex.getItem(fromUri);
    return CacheItem.emptyItem();
  }

  public final boolean isKnown(String fromUri) {
    if (cacheIndex != null)
      return cacheIndex.isKnown(fromUri);
    return false;
  }

  public final boolean isCached(String fromUri) {
    if (cacheIndex != null)
      return cacheIndex.isCached(fromUri);
    return false;
  }

  public final String getFilePath(String fromUri) {
    if (cacheIndex != null)
      return cacheIndex.getFilePath(fromUri);
    return "";
  }

  public final String getPartialPath(String fromUri) {
    if (cacheIndex != null)
      return cacheIndex.getPartialPath(fromUri);
    return "";
  }

  /**
   * Start downloading the file at a URI.
   *
   * @param fromUri         Where to download from.
   * @param overwrite     True to overwrite file if already downloaded.
   * @param autoplay      True to autoplay after downloading completes.
   * @param autoplayIntent   Pending intent to send for autoplay
   */
  public final boolean downloadWithOptions(final String fromUri,
                                           final boolean overwrite,
                                           final boolean autoplay,
                                           final PendingIntent autoplayIntent) {
    // An URI that is already pending returns true without starting anything. A cached entry whose
    // file exists, when overwrite is false, is marked READY and announced as ALREADY_IN_CACHE.
    // Otherwise, when online, a new download is started. A null or empty URI, or a missing index,
    // returns false.
    boolean result = false;
    if (isDownloading(fromUri))
      result = true;
    else {
      if (cacheIndex != null &&
          fromUri != null &&
          fromUri.length() > 0) {
        if (!overwrite && cacheIndex.isCached(fromUri)) {

          // Already cached and present on disk
          String path = cacheIndex.getFilePath(fromUri);
          // A cached entry whose file has disappeared falls through, and the file is downloaded
          // again.
          if (new File(path).exists()) {
            cacheIndex.setState(fromUri, CacheItem.ItemState.READY);
            broadcastAlreadyInCache(fromUri, path);
            result = true;
          }
        }

        // Not in cache
        if (!result) {
          // Offline, the method returns false and leaves the item state unchanged.
          if (ConnectivityChecker.isOnline()) {
            cacheIndex.setState(fromUri, CacheItem.ItemState.QUEUED);

            // Make sure cache directory exists
            new File(cacheIndex.getDirectory()).mkdirs();

            // The partial path is created and stored before the downloader starts. TO_PATH is the
            // final path from getFilePath.
            String partialPath = cacheIndex.createPartialPath(fromUri);
            cacheIndex.setPartialPath(fromUri, partialPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garvevik.electricity.extra.FROM_URI", fromUri);
            intent.putExtra("com.garvevik.electricity.extra.TO_PATH", cacheIndex.getFilePath(fromUri));
            intent.putExtra("com.garvevik.electricity.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garvevik.electricity.extra.AUTOPLAY", autoplay);
            // Cache file to which the download belongs
            intent.putExtra("com.garvevik.electricity.extra.AUDIO_CACHE_FILENAME", currentFilename);
            // The start time is passed along with the request.
            intent.putExtra("com.garvevik.electricity.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
              intent.putExtra("com.garvevik.electricity.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The downloader always gets false here. The overwrite argument only decides whether
            // the cached check above is skipped.
            intent.putExtra("com.garvevik.electricity.extra.OVERWRITE", false);
            // text/html is passed as the one unacceptable type for this download.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                "com.garvevik.electricity.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a started download enters the foreground and adds one to activeDownloads; the
            // downloader's broadcasts count it down. All downloads share one notification id.
            Notification downloaderNotification = getNotificationBuilder()
                                                      .setContentText("")
                                                      .build();
            // Foreground is entered before the downloader starts, so the count already includes
            // this download when its first broadcast arrives.
            startDownloadForeground(downloaderNotification);
            startService(intent);

            // Marks the URI as pending, so a repeated request for it returns true at the top
            // without a second download.
            addPendingUri(fromUri);

            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Start downloading the audio file at the given URI.
   *
   * @param fromUri        URI from which to download file.
   * @return  True in case of success and false otherwise.
   */
  public final boolean download(final String fromUri) {
    // The plain form: no overwrite, no autoplay.
    return downloadWithOptions(fromUri, false, false, null);
  }

  /**
   * Delete the cached file for the given URI.
   *
   * @param fromUri        URI whose cached file is deleted.
   * @return  True if the URI is cached and deletion was handled, false otherwise.
   */
  public final boolean delete(final String fromUri) {
    // Acts only when online and when the URI is cached. It returns true in that case even if the
    // path is empty and nothing is done.
    if (cacheIndex != null && fromUri != null && fromUri.length() > 0 &&
        ConnectivityChecker.isOnline() && cacheIndex.isCached(fromUri)) {
      final String path = cacheIndex.getFilePath(fromUri);
      // Kept for the callback, since onDestroy clears cacheIndex while the delete may still run.
      final AudioCacheMap index = cacheIndex;
      if (path != null && path.length() > 0) {
        // A cached entry whose file is already gone is simply reset below, with no broadcast.
        if (new File(path).exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onFinished(boolean result) {
              if (result) {
                // On success the cached flag is cleared and the state set to READY, which stamps a
                // change through the status listener.
                index.setFlag(fromUri, false);
                index.setState(fromUri, CacheItem.ItemState.READY);
                broadcastDeleted(fromUri, path);
                return;
              }
              broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
          });
          // The path goes to a FileDeleteTask, which reports its result through the listener
          // above.
          task.execute(path);
        } else {
          cacheIndex.setFlag(fromUri, false);
          cacheIndex.setState(fromUri, CacheItem.ItemState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Broadcast that file is already downloaded.
   *
   * @param fromUri         Where to download from.
   * @param toPath        Filesystem path to which it was downloaded.
   */
  private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
    // Sent when a download was skipped because the file is already on disk.
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.ALREADY_IN_CACHE");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", fromUri);
    outputIntent.putExtra("com.garvevik.electricity.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  /**
   * Broadcast that file is downloaded.
   *
   * @param fromUri         Where to download from.
   * @param toPath        Filesystem path to which it was downloaded.
   */
  final void broadcastDownloaded(final String fromUri, final String toPath) {
    // Also used by the updater receiver once another cache file has recorded the download.
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.DOWNLOADED");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", fromUri);
    outputIntent.putExtra("com.garvevik.electricity.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  // Respond to FileDownloader broadcasts
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * matchesCurrent is true for downloads started under the current cache file. Other results are
   * handled only if the current index knows the URI. cacheIndex is used without a null check,
   * which holds because onDestroy unregisters this receiver before nulling it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String filename = intent.getStringExtra("com.garvevik.electricity.extra.AUDIO_CACHE_FILENAME");
      boolean matchesCurrent = filename != null && filename.equals(currentFilename);

      if ("com.garvevik.electricity.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (matchesCurrent || cacheIndex.isKnown(fromUri))) {
          String toPath = intent.getStringExtra("com.garvevik.electricity.extra.TO_PATH");

          cacheIndex.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
          // Adds the URI even for downloads this service did not start, so later outcomes for it
          // run the foreground bookkeeping too.
          addPendingUri(fromUri);

          Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.DOWNLOADING");
          outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
          outputIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", fromUri);
          outputIntent.putExtra("com.garvevik.electricity.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(outputIntent);
        }
      }
      // A plain if rather than else-if. The actions exclude each other, so at most one branch
      // runs.
      if ("com.garvevik.electricity.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (matchesCurrent || cacheIndex.isKnown(fromUri)) {
            String toPath = intent.getStringExtra("com.garvevik.electricity.extra.TO_PATH");

            // The flag is set before the state change, so the index is already marked cached when
            // the DOWNLOADED status is broadcast.
            cacheIndex.setFlag(fromUri, true);
            cacheIndex.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
            boolean autoPlayNow = intent.getBooleanExtra("com.garvevik.electricity.extra.AUTOPLAY",
                                                         false);
            // The autoplay PendingIntent is sent only when asked for. If it has been cancelled, it
            // is skipped silently.
            if (autoPlayNow) {
              PendingIntent autoPlayIntent
                  = intent.getParcelableExtra("com.garvevik.electricity.extra.AUTOPLAY_INTENT");
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) { }
              }
            }
            // Read before the URI is removed, because removal would make isDownloading false.
            boolean foregroundDownload = matchesCurrent || isDownloading(fromUri);
            if (pendingUris != null) {
              pendingUris.remove(fromUri);
              if (pendingUris.isEmpty())
                pendingUris = null;
            }
            broadcastDownloaded(fromUri, toPath);

            // When the last download finishes, the count is clamped at zero, the index is saved if
            // changed, and foreground ends with the notification removed.
            if (foregroundDownload) {
              activeDownloads --;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }

          // Update key-value pairs that are not for the current file
          if (!matchesCurrent) {
            String toPath = intent.getStringExtra("com.garvevik.electricity.extra.TO_PATH");
            if (filename != null && filename.length() > 0
                && fromUri != null && fromUri.length() > 0
                && toPath != null && toPath.length() > 0) {
              Intent updateIntent = new Intent("com.garvevik.electricity.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheUpdater.class);
              if (intent != null)
                updateIntent.putExtras(intent.getExtras());

              updateIntent.putExtra("com.garvevik.electricity.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.garvevik.electricity.extra.KEY", fromUri);
              updateIntent.putExtra("com.garvevik.electricity.extra.PATH", toPath);

              ContextCompat.startForegroundService(AudioCacheService.this,
                                                   updateIntent);
            }
          }
        }
      } else if ("com.garvevik.electricity.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress refreshes the shared notification. The file name is cut after the last '/', or
        // after the last '\' if there is none, so "/data/a/b.mp3" shows as "b.mp3". A total of 0
        // gives setProgress(0, 0, false), which shows no bar.
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (matchesCurrent || cacheIndex.isKnown(fromUri))) {
          long progressBytes = intent.getLongExtra("com.garvevik.electricity.extra.PROGRESS_BYTES",
                                                   0);
          long totalBytes = intent.getLongExtra("com.garvevik.electricity.extra.TOTAL_BYTES",
                                                0);
          String toPath = intent.getStringExtra("com.garvevik.electricity.extra.TO_PATH");
          String filenameNoPath = "";
          if (toPath != null) {
            filenameNoPath = toPath;

            // Strip path
            int findIndex = filenameNoPath.lastIndexOf('/');
            if (findIndex < 0)
              findIndex = filenameNoPath.lastIndexOf('\\');
            if (findIndex >= 0)
              filenameNoPath = filenameNoPath.substring(findIndex + 1);
          }

          Notification notification
              = getNotificationBuilder()
                    .setContentText(filenameNoPath)
                    .setProgress((int) totalBytes,
                                 (int) progressBytes,
                                 false)
                    .build();
          // The same id as startForeground, so the foreground notification is updated in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.garvevik.electricity.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (matchesCurrent || cacheIndex.isKnown(fromUri))) {
          // Apart from the state change, which the status listener broadcasts, no separate cancel
          // broadcast is sent for downloads.
          cacheIndex.setState(fromUri, CacheItem.ItemState.CANCELLED);

          boolean foregroundDownload = matchesCurrent || isDownloading(fromUri);
          if (foregroundDownload) {
            if (pendingUris != null) {
              pendingUris.remove(fromUri);
              if (pendingUris.isEmpty())
                pendingUris = null;
            }
            activeDownloads --;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.garvevik.electricity.FileDownloader.broadcast.ERROR".equals(action)) {
        // A non-empty downloader message is passed on with the URI. Without one, a generic error
        // with an empty FILE is sent.
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (matchesCurrent || cacheIndex.isKnown(fromUri))) {
          cacheIndex.setState(fromUri, CacheItem.ItemState.ERROR);

          String errorMessage = intent.getStringExtra("com.garvevik.electricity.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.ERROR");
            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outputIntent.putExtra("com.garvevik.electricity.extra.ERROR_MESSAGE", errorMessage);
            outputIntent.putExtra("com.garvevik.electricity.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(outputIntent);
          } else
            broadcastError();

          // The same foreground bookkeeping as for cancels and completed downloads.
          boolean foregroundDownload = matchesCurrent || isDownloading(fromUri);
          if (foregroundDownload) {
            if (pendingUris != null) {
              pendingUris.remove(fromUri);
              if (pendingUris.isEmpty())
                pendingUris = null;
            }
            activeDownloads --;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // Respond to AudioCacheUpdater broadcasts
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Finishes downloads that were handed to the updater. Only URIs still pending here adjust the
   * count and the foreground state. In both cases the download is announced.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvevik.electricity.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // Update complete.
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.garvevik.electricity.extra.PATH");

          boolean autoPlay = intent.getBooleanExtra("com.garvevik.electricity.extra.AUTOPLAY",
                                                    false);
          if (autoPlay) {
            PendingIntent autoPlayIntent
                = intent.getParcelableExtra("com.garvevik.electricity.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) { }
            }
          }

          // The autoplay intent has already been sent above, whether or not the URI was pending
          // here.
          boolean foregroundDownload = isDownloading(fromUri);
          if (foregroundDownload) {
            if (pendingUris != null) {
              pendingUris.remove(fromUri);
              if (pendingUris.isEmpty())
                pendingUris = null;
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloads --;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.garvevik.electricity.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancel for an URI that is not pending is ignored.
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 &&
            isDownloading(fromUri)) {
          if (pendingUris != null) {
            pendingUris.remove(fromUri);
            if (pendingUris.isEmpty())
              pendingUris = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.garvevik.electricity.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // An error here is not broadcast; only the pending bookkeeping is undone.
        String fromUri = intent.getStringExtra("com.garvevik.electricity.extra.KEY");
        if (fromUri != null && fromUri.length() > 0 &&
            isDownloading(fromUri)) {
          if (pendingUris != null) {
            pendingUris.remove(fromUri);
            if (pendingUris.isEmpty())
              pendingUris = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  // Respond to AudioCacheLoader broadcasts
  private AudioCacheLoaderReceiver loaderReceiver;

  // Respond to AudioCacheSaver broadcasts
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Sent after a plain load and after a merge.
   */
  final void broadcastLoaded(final String filename) {
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.LOADED");

    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  final void broadcastCancelled(final String filename) {
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.CANCELLED");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  /**
   * The FILE extra is empty, so listeners cannot tell which item failed.
   */
  final void broadcastError() {
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.ERROR");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILE", "");
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  final void broadcastErrorMessage(final String fromUri,
                                   final String errorMessage) {
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.ERROR");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.ERROR_MESSAGE", errorMessage);
    outputIntent.putExtra("com.garvevik.electricity.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  // For when a remote file is deleted from the cache
  final void broadcastDeleted(final String fromUri, final String toPath) {
    Intent outputIntent = new Intent("com.garvevik.electricity.AudioCache.broadcast.DELETED");
    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
    outputIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", fromUri);
    outputIntent.putExtra("com.garvevik.electricity.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(outputIntent);
  }

  /**
   * A LOADED result works in one of two modes. With MERGE_AND_DELETE, a different file's index is
   * absorbed and the file removed. Otherwise the loaded file becomes the current cache. The
   * cancel, not-found and error results use the same mode flag.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garvevik.electricity.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE", false)) {
            boolean loadedNewCache = false;
            if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {

              // In merge mode the loaded index is looked up in the registry by its own name. With
              // no entry, nothing happens and no LOADED is sent.
              AudioCacheMap newIndex = AudioCacheService.getCacheIndex(filename);
              if (newIndex != null) {
                loadedNewCache = true;

                // Merge the current cache index into the loaded one and switch to it.
                if (newIndex != null) {
                  newIndex.deleteListener = deleteListener;
                  newIndex.statusListener = statusChangeListener;

                  if (newIndex != cacheIndex && cacheIndex != null)
                    newIndex.mergeFrom(cacheIndex);
                  cacheIndex = newIndex;
                  // The merged index is registered under the current name, not the loaded one. For
                  // example, loading "old" while "main" is current leaves the combined entries
                  // under "main".
                  registerCacheIndex(currentFilename, cacheIndex);
                }

                // Delete the cache file that was merged.
                File cacheFile = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final String path = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                  // The delete result is not used. The file is marked not found below either way.
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onFinished(boolean result) {

                    }
                  });
                  task.execute(path);
                }

                // Don't try to load this filename ever again
                markNotFound(AudioCacheService.this, filename);
                // The merged name is also dropped from the registry, so getCacheIndex returns null
                // for it.
                if (filename != null && filename.length() > 0) {
                  if (cacheRegistry != null)
                    cacheRegistry.remove(filename);
                }
              }
            }

            // The change stamp makes the next save-if-changed write the merged index.
            if (loadedNewCache) {
              updateChangeTime();
              broadcastLoaded(filename);
            }

          } else {
            // A plain load result is applied only if it is for the file being loaded. Results for
            // any other file are ignored.
            if (filename.equals(loadingFilename)) {
              // alreadyOpen is true, so entries already in memory are merged into the registered
              // index for this file.
              openCache(filename, true);

              // No longer queued
              if (filename.equals(queuedFilename))
                queuedFilename = "";

              updateChangeTime();
              broadcastLoaded(filename);

              // Cleared last, after the switch and the broadcast, so a repeated LOADED arriving
              // meanwhile is still matched to this load.
              loadingFilename = "";
            }
          }
        }
      } else if ("com.garvevik.electricity.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");
        // Only the load in progress is reported as cancelled. Results for other names are ignored.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.garvevik.electricity.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        // In merge mode a missing file is marked so it will not be tried again. loadingFilename is
        // left unchanged there.
        if (intent.getBooleanExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.garvevik.electricity.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garvevik.electricity.extra.FILENAME");

        // In merge mode an error changes nothing here. Otherwise it is reported like a missing
        // file.
        if (intent.getBooleanExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE", false)) {

        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }
}
