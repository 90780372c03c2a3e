package com.calderex.sandbox.sdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

/**
 * Thin reflective front end. Each call fetches the service object from HookBridge by key and
 * invokes a method on it by name. Any failure is logged and turned into the default return (-1,
 * null or false). That covers a null service, a missing method, an exception thrown by the target,
 * or a null result being unboxed. So callers cannot tell a target that returned that value from a
 * failed call.
 */
public class SandboxApi {

    private static final String TAG = SandboxApi.class.getSimpleName();

    public static int launchApp(String packageName, int userId) {
        int ret = -1;
        Object clientService = HookBridge.invokeGetObject("client_ActivityManager");
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones. The name and parameter types here must match that class exactly.
            Method launchAppMethod = clientService.getClass().getDeclaredMethod("launchApp", String.class, int.class);
            launchAppMethod.setAccessible(true);
            ret = (Integer) launchAppMethod.invoke(clientService, packageName, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    public static Intent startMainActivity(String packageName, int userId) {
        Intent ret = null;
        Object clientService = HookBridge.invokeGetObject("client_ActivityManager");
        try {
            Method startMainActivityMethod = clientService.getClass().getDeclaredMethod("startMainActivity", String.class, int.class);
            startMainActivityMethod.setAccessible(true);
            ret = (Intent) startMainActivityMethod.invoke(clientService, packageName, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    public static int installApp(String file, int flags, int userId) {
        int ret = -1;
        Object packageService = HookBridge.invokeGetObject("client_PackageManager");
        try {
            // The argument order is file, flags, userId. The lookup fails if the target's
            // signature differs.
            Method installAppMethod = packageService.getClass().getDeclaredMethod("installApp", String.class, int.class, int.class);
            installAppMethod.setAccessible(true);
            ret = (Integer) installAppMethod.invoke(packageService, file, flags, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    public static int installIsolatedApp(String file, int flags, int userId) {
        int ret = -1;
        Object packageService = HookBridge.invokeGetObject("client_PackageManager");
        try {
            Method installIsolatedAppMethod = packageService.getClass().getDeclaredMethod("installIsolatedApp", String.class, int.class, int.class);
            installIsolatedAppMethod.setAccessible(true);
            ret = (Integer) installIsolatedAppMethod.invoke(packageService, file, flags, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    public static boolean isAppRunning(String packageName, int userId) {
        boolean ret = false;
        Object clientService = HookBridge.invokeGetObject("client_ActivityManager");
        try {
            Method isAppRunningMethod = clientService.getClass().getDeclaredMethod("isAppRunning", String.class, int.class);
            isAppRunningMethod.setAccessible(true);
            // A null result fails the Boolean unboxing and ends up as false through the catch.
            ret = (Boolean) isAppRunningMethod.invoke(clientService, packageName, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    /**
     * No result comes back, so a failure shows only in the log.
     */
    public static void forceStopApp(String packageName, int userId) {
        Object clientService = HookBridge.invokeGetObject("client_ActivityManager");
        try {
            Method forceStopAppMethod = clientService.getClass().getDeclaredMethod("forceStopApp", String.class, int.class);
            forceStopAppMethod.setAccessible(true);
            forceStopAppMethod.invoke(clientService, packageName, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    public static ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        ApplicationInfo ret = null;
        Object clientService = HookBridge.invokeGetObject("client_PackageManager");
        try {
            Method getApplicationInfoMethod = clientService.getClass().getDeclaredMethod("getApplicationInfo", String.class, int.class, int.class);
            getApplicationInfoMethod.setAccessible(true);
            ret = (ApplicationInfo) getApplicationInfoMethod.invoke(clientService, packageName, flags, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        return ret;
    }

    public static void unInstallApp(String packageName, int userId) {
        Object clientService = HookBridge.invokeGetObject("client_PackageManager");
        try {
            Method unInstallAppMethod = clientService.getClass().getDeclaredMethod("unInstallApp", String.class, int.class);
            unInstallAppMethod.setAccessible(true);
            unInstallAppMethod.invoke(clientService, packageName, userId);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }
}
