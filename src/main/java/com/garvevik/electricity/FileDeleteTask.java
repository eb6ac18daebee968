/*
 * Runs the deletions on AsyncTask's worker thread, then hands the combined result to the optional
 * listener in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.garvevik.electricity;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteResultListener {
    void onFinished(boolean result);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      File file = new File(path);
      // A failed delete counts only if the file is still there, so a path that was already missing
      // leaves the result true.
      if (!file.delete() && file.exists())
        result = false;
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (listener != null)
      listener.onFinished(result);
  }
}
