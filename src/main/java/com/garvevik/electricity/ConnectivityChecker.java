package com.garvevik.electricity;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {
  private ConnectivityChecker() {
  }

  /**
   * The running application, for callers that have no context.
   *
   * @return  The application, or null if there is none.
   */
  static Application getApplication() {
    try {
      return (Application) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  private static NetworkInfo getActiveNetworkInfo() {
    Application application = getApplication();
    if (application == null)
      return null;
    ConnectivityManager manager
        = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  /**
   * @return  True if a network is connected or connecting.
   */
  public static boolean isOnline() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  /**
   * @return  True if a network is connected.
   */
  public static boolean isConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
