/*
 * Binder subclass whose only content is a weak reference to the service given at construction.
 */
package com.mivorio.dev5592.app130677;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: the bound screen takes the service itself from
 * serviceReference. The reference is weak so a binder kept by the system does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
