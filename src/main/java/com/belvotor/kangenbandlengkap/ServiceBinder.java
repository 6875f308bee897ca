/*
 * Generic so any local service can use it; a client casts the IBinder from onBind to it and calls
 * getService, as the test does.
 */
package com.belvotor.kangenbandlengkap;

import android.os.Binder;

/**
 * Local binder that hands the bound service itself to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
