package com.telderen.djfullbassnonstop2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
