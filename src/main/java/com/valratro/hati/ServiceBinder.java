package com.valratro.hati;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client the service itself; all clients run in the app's own process. */
final class ServiceBinder extends Binder {

    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Returns the same instance given to the constructor, so in-process callers can call it
     * directly.
     */
    Service getService() {
        return service;
    }
}
