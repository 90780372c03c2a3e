/*
 * Stand-in for the sandbox engine's job service implementation ("stub_ProxyJob"): it answers
 * binds to the proxy service with a binder named after that service.
 */
package com.calderex.sandbox.engine;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;

public final class JobStub {

    private Binder binder;

    public void onCreate(Service proxy) {
        binder = new Binder(proxy.getClass().getName());
    }

    public IBinder getBinder() {
        return binder;
    }
}
