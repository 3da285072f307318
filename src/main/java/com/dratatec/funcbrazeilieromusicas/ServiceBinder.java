/*
 * Wraps a service object in a Binder so that a client binding in the same process can call the
 * service directly through getService().
 */
package com.dratatec.funcbrazeilieromusicas;

import android.os.Binder;

/**
 * Binder handed to clients of a local service, giving them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
