package com.mivorio.dev710560.app822050;

import android.app.Service;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioCacheService and AudioService return from onBind. It is a BinderWrapper
 * and an AudioBinder, so each screen unwraps it under the name it uses; {@code service} is one
 * more name of the reference.
 */
public class ServiceBinder<T extends Service> extends AudioBinder {

    public final WeakReference<Service> service;

    public ServiceBinder(T service) {
        super(service);
        this.service = reference;
    }
}
