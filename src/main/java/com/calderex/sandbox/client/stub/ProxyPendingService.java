/*
 * Runs a service that cannot be bound; each start request goes to a static onStartCommand(Service,
 * Intent, int, int) on the class HookBridge returns for "stub_ProxyPendingService", and that
 * method's int result becomes this service's return value.
 */
package com.calderex.sandbox.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public class ProxyPendingService extends Service {

    private static final String TAG = ProxyPendingService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only ever used through start requests.
        return null;
    }

    // Falls back to Service.START_NOT_STICKY (2) when the delegation fails
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = Service.START_NOT_STICKY;
        try {
            Class<?> plugin = HookBridge.lookupClass("stub_ProxyPendingService");
            Method onStartCommand = plugin.getDeclaredMethod("onStartCommand", Service.class, Intent.class, int.class, int.class);
            onStartCommand.setAccessible(true);
            // The delegate must return an Integer; a null return fails while unboxing with
            // NullPointerException, which is caught and leaves ret at its fallback.
            ret = (Integer) onStartCommand.invoke(null, this, intent, flags, startId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }
}
