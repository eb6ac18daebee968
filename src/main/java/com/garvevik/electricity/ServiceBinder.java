package com.garvevik.electricity;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * outlives the service gets null from the reference.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
