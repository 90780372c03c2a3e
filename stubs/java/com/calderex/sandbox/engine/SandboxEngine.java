/*
 * Stand-in for the sandbox engine's hook class, which the engine's native library "sahelper"
 * hands to HookBridge (see stubs/native/sahelper.c). The real engine runs each sandboxed app in
 * its own process; this plain stand-in keeps its state in this process and does only what the
 * project's code calls: HookBridge.init, invokeGetObject and lookupClass.
 */
package com.calderex.sandbox.engine;

import android.content.Context;

public final class SandboxEngine {

    static Context context;

    private static PackageService packageService;
    private static ActivityService activityService;
    private static JobStub jobStub;

    private SandboxEngine() {
    }

    /** Runs once a process: each process starts with no copies installed or running. */
    public static void init(Context appContext, int notificationIcon, int notificationLayout, int emptyViewId) {
        context = appContext;
        packageService = new PackageService();
        activityService = new ActivityService();
        jobStub = new JobStub();
    }

    public static Object getObject(String key) {
        switch (key) {
            case "client_PackageManager":
                return packageService;
            case "client_ActivityManager":
                return activityService;
            case "stub_ProxyJob":
                return jobStub;
            default:
                return null;
        }
    }

    public static Class getClass(String key) {
        switch (key) {
            case "stub_ActivityProxy":
            case "stub_ProxyPendingActivity":
            case "stub_ProxyPendingReceiver":
            case "stub_ProxyPendingService":
            case "stub_ContentProviderProxy":
            case "stub_BinderProvider":
                return ComponentStubs.class;
            default:
                return null;
        }
    }

    static PackageService packages() {
        return packageService;
    }

    static ActivityService activities() {
        return activityService;
    }
}
