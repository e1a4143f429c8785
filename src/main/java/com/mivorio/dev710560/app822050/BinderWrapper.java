package com.mivorio.dev710560.app822050;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients in this process: a weak reference to the
 * service itself, so calls go straight to the object. The screens read it as {@code reference},
 * {@code serviceRef} or {@code serviceReference}, through this class, AudioBinder or
 * ServiceBinder; services return a ServiceBinder, which is all three.
 */
public class BinderWrapper extends Binder {

    public final WeakReference<Service> reference;
    public final WeakReference<Service> serviceRef;
    public final WeakReference<Service> serviceReference;

    public BinderWrapper(Service service) {
        reference = new WeakReference<Service>(service);
        serviceRef = reference;
        serviceReference = reference;
    }
}
