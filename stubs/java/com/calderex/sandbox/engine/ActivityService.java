/*
 * Stand-in for the sandbox engine's activity manager ("client_ActivityManager"). A launched copy
 * is only marked running in this process; its activities are started through the proxy
 * activity ActivityProxy.P0, and its providers are created here, once per user id.
 */
package com.calderex.sandbox.engine;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.IBinder;

import com.calderex.sandbox.client.stub.ActivityProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ActivityService {

    static final String ACTION_APP_READY = "com.calderex.sandbox_pluggapp_ready";

    private final Set<String> running = new HashSet<>();
    private final Map<String, ContentProvider> providers = new HashMap<>();

    private boolean isInstalled(String packageName, int userId) {
        return SandboxEngine.packages().getPackageInfo(packageName, 0, userId) != null;
    }

    /** Marks an installed copy running and announces it; -1 for a copy that is not installed. */
    public int launchApp(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) {
            return -1;
        }
        synchronized (running) {
            running.add(PackageService.key(packageName, userId));
        }
        Context context = SandboxEngine.context;
        context.sendBroadcast(new Intent(ACTION_APP_READY)
                .setPackage(context.getPackageName())
                .putExtra("pkg_name", packageName));
        return 0;
    }

    public boolean isAppRunning(String packageName, int userId) {
        synchronized (running) {
            return running.contains(PackageService.key(packageName, userId));
        }
    }

    public void forceStopApp(String packageName, int userId) {
        synchronized (running) {
            running.remove(PackageService.key(packageName, userId));
        }
    }

    /** Starts the copy's launch activity through a proxy and returns its intent. */
    public Intent startMainActivity(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) {
            return null;
        }
        Context context = SandboxEngine.context;
        Intent target = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (target == null) {
            return null;
        }
        synchronized (running) {
            running.add(PackageService.key(packageName, userId));
        }
        context.startActivity(new Intent(context, ActivityProxy.P0.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ComponentStubs.EXTRA_TARGET, target));
        return target;
    }

    public IBinder acquireProviderClient(int userId, ProviderInfo info) throws ReflectiveOperationException {
        String key = PackageService.key(info.authority, userId);
        ContentProvider provider;
        synchronized (providers) {
            provider = providers.get(key);
            if (provider == null) {
                Context context = SandboxEngine.context;
                provider = (ContentProvider) Class.forName(info.name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                provider.attachInfo(context, info);
                providers.put(key, provider);
            }
        }
        return provider.getIContentProvider().asBinder();
    }
}
