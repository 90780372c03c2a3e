/*
 * Forwards every broadcast to a static onReceive(Context, Intent) on the class HookBridge returns
 * for "stub_ProxyPendingReceiver", and only logs errors.
 */
package com.calderex.sandbox.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public class ProxyPendingReceiver extends BroadcastReceiver {

    private static final String TAG = ProxyPendingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Class<?> stub = HookBridge.lookupClass("stub_ProxyPendingReceiver");
            Method onReceive = stub.getDeclaredMethod("onReceive", Context.class, Intent.class);
            onReceive.setAccessible(true);
            // The Class object is passed as the receiver; Method.invoke ignores the receiver for a
            // static method, so this works only while the target stays static.
            onReceive.invoke(stub, context, intent);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }
}
