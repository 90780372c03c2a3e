/*
 * Stand-in for the sandbox engine's component implementations that the proxies look up with
 * HookBridge.lookupClass ("stub_ActivityProxy", "stub_ProxyPendingActivity",
 * "stub_ProxyPendingReceiver", "stub_ProxyPendingService", "stub_ContentProviderProxy",
 * "stub_BinderProvider"). A proxy carries the intent of the sandboxed component it stands for;
 * the stand-in hands that intent on.
 */
package com.calderex.sandbox.engine;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class ComponentStubs {

    public static final String EXTRA_TARGET = "target_intent";

    private static ContentProvider binderProvider;

    private ComponentStubs() {
    }

    private static Intent target(Intent proxyIntent) {
        return proxyIntent == null ? null : (Intent) proxyIntent.getParcelableExtra(EXTRA_TARGET);
    }

    public static void onCreate(Activity proxy, Bundle savedInstanceState) {
        Intent target = target(proxy.getIntent());
        if (target != null) {
            proxy.startActivity(target);
        }
        proxy.finish();
    }

    public static void onReceive(Context context, Intent intent) {
        Intent target = target(intent);
        if (target != null) {
            context.sendBroadcast(target);
        }
    }

    public static int onStartCommand(Service proxy, Intent intent, int flags, int startId) {
        Intent target = target(intent);
        if (target != null) {
            proxy.startService(target);
        }
        proxy.stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    public static Bundle call(ContentProvider provider, String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (extras != null) {
            result.putAll(extras);
        }
        result.putString("method", method);
        result.putString("arg", arg);
        result.putString("provider", provider.getClass().getName());
        return result;
    }

    public static boolean onCreate(ContentProvider provider) {
        binderProvider = provider;
        return true;
    }

    public static Bundle call(String method, String arg, Bundle extras) {
        return call(binderProvider, method, arg, extras);
    }
}
