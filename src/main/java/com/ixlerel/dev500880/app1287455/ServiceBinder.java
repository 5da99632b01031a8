/*
 * Wraps a service in a Binder; because the reference is weak, get() returns null once the service
 * has been collected.
 */
package com.ixlerel.dev500880.app1287455;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service; the bound client reaches the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
