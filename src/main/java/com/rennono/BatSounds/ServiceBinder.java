/*
 * Because the reference is weak, the service can still be collected while a client holds the
 * binder. Clients must check get() for null.
 */
package com.rennono.BatSounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
