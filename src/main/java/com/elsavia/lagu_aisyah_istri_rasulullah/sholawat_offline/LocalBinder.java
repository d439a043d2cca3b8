/*
 * Wraps a service object so that a client in the same process can cast the IBinder it receives
 * back to this class and call getService. The reference is fixed at construction.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind: it hands the service itself to a client
 * bound in the same process.
 *
 * @param <T> the service class
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /** @return the bound service */
    public T getService() {
        return service;
    }
}
