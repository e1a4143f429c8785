package com.mivorio.dev710560.app822050;

import android.app.Service;

/** Another name of BinderWrapper, under which a screen unwraps its services. */
public class AudioBinder extends BinderWrapper {

    public AudioBinder(Service service) {
        super(service);
    }
}
