/*
 * Clients reach the service through serviceReference.get(), which returns null once the service
 * has been collected, so every use has to check for null.
 */
package com.fenvetor.maryland;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
