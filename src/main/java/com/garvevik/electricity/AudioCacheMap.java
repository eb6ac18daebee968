package com.garvevik.electricity;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio cache index: cache items by source URI, at most a given number of them. Adding one beyond
 * that evicts the oldest entry and deletes its file.
 */
public class AudioCacheMap {
  /**
   * Told when an evicted entry's file is removed.
   */
  public interface DeleteListener {
    // alreadyDeleted is true when the file is gone, false when it could not be removed.
    void onDeleted(String fromUri, String path, boolean alreadyDeleted);
  }

  // Marks a service that has no index of its own yet.
  public static final AudioCacheMap emptyCacheIndex = new AudioCacheMap(0, null);

  public StatusListener statusListener;
  public DeleteListener deleteListener;

  private final int capacity;

  // Insertion order, so the first entry is the oldest.
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      if (size() <= capacity)
        return false;
      File file = new File(getDirectory(), eldest.getValue().fileName);
      boolean gone = file.delete() || !file.exists();
      if (deleteListener != null)
        deleteListener.onDeleted(eldest.getKey(), file.getPath(), gone);
      return true;
    }
  };

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * Cache directory: "audio" in the app's external cache folder, else in its cache folder.
   *
   * @return  Path of the directory, or "" without an application.
   */
  public String getDirectory() {
    Application application = ConnectivityChecker.getApplication();
    if (application == null)
      return "";
    File base = application.getExternalCacheDir();
    if (base == null)
      base = application.getCacheDir();
    return new File(base, "audio").getPath();
  }

  // File name for a URI: a hash of it, keeping the extension of its last segment.
  private static String fileNameFor(String fromUri) {
    String extension = "";
    int dot = fromUri.lastIndexOf('.');
    if (dot > fromUri.lastIndexOf('/') && fromUri.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
      extension = fromUri.substring(dot);
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      for (byte b : digest)
        name.append(String.format("%02x", b));
      return name.append(extension).toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // The item for a URI, added if new.
  private CacheItem item(String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = new CacheItem();
      item.fileName = fileNameFor(fromUri);
      items.put(fromUri, item);
    }
    return item;
  }

  private void notifyState(String fromUri, CacheItem.ItemState state) {
    StatusListener listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(fromUri, state);
  }

  public synchronized void setValue(String fromUri, int value) {
    item(fromUri).value = value;
  }

  public void setValueAndState(String fromUri, int value, CacheItem.ItemState state) {
    synchronized (this) {
      CacheItem item = item(fromUri);
      item.value = value;
      item.state = state;
    }
    notifyState(fromUri, state);
  }

  public void setState(String fromUri, CacheItem.ItemState state) {
    synchronized (this) {
      item(fromUri).state = state;
    }
    notifyState(fromUri, state);
  }

  public synchronized CacheItem.ItemState getState(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item == null ? CacheItem.ItemState.NONE : item.state;
  }

  /**
   * Set whether the file is in the cache; its size is recorded as the value.
   */
  public synchronized void setFlag(String fromUri, boolean flag) {
    CacheItem item = item(fromUri);
    item.downloaded = flag;
    item.value = flag ? (int) new File(getDirectory(), item.fileName).length() : 0;
  }

  public synchronized CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item == null ? CacheItem.emptyItem() : item;
  }

  public synchronized boolean isKnown(String fromUri) {
    return items.containsKey(fromUri);
  }

  public synchronized boolean isCached(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item != null && item.downloaded;
  }

  /**
   * @return  Path of the cached file for a URI, whether or not it is there.
   */
  public synchronized String getFilePath(String fromUri) {
    CacheItem item = items.get(fromUri);
    return new File(getDirectory(), item == null ? fileNameFor(fromUri) : item.fileName).getPath();
  }

  public synchronized String getPartialPath(String fromUri) {
    CacheItem item = items.get(fromUri);
    return item == null ? "" : item.partialPath;
  }

  public String createPartialPath(String fromUri) {
    return getFilePath(fromUri) + ".part";
  }

  public synchronized void setPartialPath(String fromUri, String partialPath) {
    item(fromUri).partialPath = partialPath;
  }

  /**
   * Add the entries of another index; its entries replace this one's for the same URI.
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  /**
   * Write the index as JSON to a file in the app's files folder.
   */
  synchronized void save(Context context, String filename) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      array.put(new JSONObject().put("uri", entry.getKey())
                                .put("fileName", item.fileName)
                                .put("partialPath", item.partialPath)
                                .put("downloaded", item.downloaded)
                                .put("state", item.state.name())
                                .put("value", item.value));
    }
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Read an index saved by save.
   *
   * @throws java.io.FileNotFoundException  if there is no such file.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(filename)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        bytes.write(buffer, 0, n);
    }
    JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
    AudioCacheMap index = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      CacheItem item = new CacheItem();
      item.fileName = object.getString("fileName");
      item.partialPath = object.optString("partialPath");
      item.downloaded = object.getBoolean("downloaded");
      item.state = CacheItem.ItemState.valueOf(object.getString("state"));
      item.value = object.getInt("value");
      index.items.put(object.getString("uri"), item);
    }
    return index;
  }
}
