// Stand-in for the support library's LocalBroadcastManager: sends intents to the receivers registered in
// this process whose IntentFilter matches (action, categories, data), delivering them on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Entry> entries = new ArrayList<>();

	private static final class Entry {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Entry(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** One instance per application context. */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.appContext != app) {
			instance = new LocalBroadcastManager(app);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (entries) {
			entries.add(new Entry(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (entries) {
			entries.removeIf(e -> e.receiver == receiver);
		}
	}

	/** Posts the intent to every matching receiver on the main thread; true when any matched. */
	public boolean sendBroadcast(final Intent intent) {
		final List<Entry> matched = new ArrayList<>();
		synchronized (entries) {
			for (Entry e : entries) {
				if (e.filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
					matched.add(e);
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Entry e : matched) {
					boolean registered;
					synchronized (entries) {
						registered = entries.contains(e);
					}
					// a receiver unregistered after the send gets nothing
					if (registered) {
						e.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
