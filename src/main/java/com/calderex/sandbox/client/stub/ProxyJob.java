/*
 * Runs a service whose lifecycle is handed to an object fetched from HookBridge under
 * "stub_ProxyJob". onCreate stores that object and calls its onCreate(Service) with this service.
 * onBind then returns whatever binder that object's getBinder() produces. onBind depends on the
 * field set in onCreate, which Android always runs before binding.
 */
package com.calderex.sandbox.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public class ProxyJob extends Service {
    private static final String TAG = ProxyJob.class.getSimpleName();
    /**
     * Stays null until onCreate runs; if HookBridge returns null, the reflective lookups in both
     * methods throw NullPointerException, which is caught and logged.
     */
    private Object stubService;

    @Override
    public IBinder onBind(Intent intent) {
        try {
            Method getBinder = stubService.getClass().getDeclaredMethod("getBinder");
            getBinder.setAccessible(true);
            // The delegate must declare a no-argument getBinder() that returns an IBinder; any
            // failure leaves the service returning null and not bindable.
            return (IBinder) getBinder.invoke(stubService);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stubService = HookBridge.invokeGetObject("stub_ProxyJob");
        try {
            Method onCreate = stubService.getClass().getDeclaredMethod("onCreate", Service.class);
            onCreate.setAccessible(true);
            // The delegate receives this service as its argument and can act on its behalf.
            onCreate.invoke(stubService, this);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }
}
