package com.torravex.iamyoustraykids.musickpop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so a client that keeps the
 * binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
