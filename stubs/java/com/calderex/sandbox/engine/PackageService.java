/*
 * Stand-in for the sandbox engine's package manager ("client_PackageManager"). Installing a copy
 * records the package as the phone's PackageManager reports it (by package name or APK path),
 * once per user id; the copies live as long as this process.
 */
package com.calderex.sandbox.engine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class PackageService {

    /** The copy's providers are what the sandbox routes to (ExternalContentProviderProxy). */
    private static final int INFO_FLAGS = PackageManager.GET_PROVIDERS;

    private final Map<String, PackageInfo> installed = new HashMap<>();

    static String key(String packageName, int userId) {
        return userId + "/" + packageName;
    }

    /** Returns the user id the copy is installed under, or -1 when there is nothing to install. */
    public int installApp(String file, int flags, int userId) {
        PackageManager pm = SandboxEngine.context.getPackageManager();
        PackageInfo info = null;
        if (new File(file).isFile()) {
            info = pm.getPackageArchiveInfo(file, INFO_FLAGS);
        } else {
            try {
                info = pm.getPackageInfo(file, INFO_FLAGS);
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to install
            }
        }
        if (info == null) {
            return -1;
        }
        synchronized (installed) {
            installed.put(key(info.packageName, userId), info);
        }
        return userId;
    }

    public int installIsolatedApp(String file, int flags, int userId) {
        return installApp(file, flags, userId);
    }

    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        synchronized (installed) {
            return installed.get(key(packageName, userId));
        }
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        PackageInfo info = getPackageInfo(packageName, flags, userId);
        return info == null ? null : info.applicationInfo;
    }

    public void unInstallApp(String packageName, int userId) {
        SandboxEngine.activities().forceStopApp(packageName, userId);
        synchronized (installed) {
            installed.remove(key(packageName, userId));
        }
    }
}
