/*
 * Carries a service instance across a local bind. Clients call service.get() and must handle a
 * null result.
 */
package com.mivorio.dev453956.app932755;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients. It holds its service only weakly, so a client that keeps the
 * binder does not keep a destroyed service alive; service.get() is then null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Final, so a binder always refers to the service it was created for.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
