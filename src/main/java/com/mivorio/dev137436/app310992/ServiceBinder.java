/*
 * Gives a bound client the service itself through a weak reference, so the binder alone does not
 * keep the service reachable. get() can return null once the service is collected.
 */
package com.mivorio.dev137436.app310992;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: it hands the bound component the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
