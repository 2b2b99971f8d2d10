/*
 * Stores the instance passed in once and returns that same reference from every getService call.
 */
package com.evnetro.ranumondal;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
