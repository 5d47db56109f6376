/*
 * Wraps a service in a binder so bound clients can reach it without the binder keeping it alive.
 */
package com.brameto.lagujikustikoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. Clients take the service itself from serviceRef;
 * the weak reference lets a destroyed service be collected while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
