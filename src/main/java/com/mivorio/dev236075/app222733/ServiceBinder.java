package com.mivorio.dev236075.app222733;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. A bound client reads the service instance from
 * serviceReference; the reference is weak so a leaked binder does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
