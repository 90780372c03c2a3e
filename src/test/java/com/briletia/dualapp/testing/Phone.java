package com.briletia.dualapp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.briletia.dualapp.ui.db.DualAppStore;
import com.calderex.sandbox.sdk.SandboxApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The phone under the app: its installed packages, and waiting for the app's background work. */
public final class Phone {

    private Phone() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a non-system package with a launcher activity <package>.Main. */
    public static PackageInfo install(String packageName, String label) {
        return install(packageName, label, new ProviderInfo[0]);
    }

    public static PackageInfo install(String packageName, String label, ProviderInfo... providers) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.providers = providers;
        for (ProviderInfo provider : providers) {
            provider.packageName = packageName;
            provider.applicationInfo = app;
        }
        shadowOf(context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return info;
    }

    /** Enough packages that the add screen shows its list: "com.example.app0" to "app<count-1>". */
    public static void installMany(int count) {
        for (int i = 0; i < count; i++) {
            install("com.example.app" + i, "App " + i);
        }
    }

    /** What the add screen's confirm leaves behind: a store row and a copy in the sandbox. */
    public static void addCopy(String packageName, String name, int userId) {
        DualAppStore.getInstance(context()).addApp(packageName, name, userId);
        SandboxApi.installApp(packageName, 0, userId);
    }

    /** A new process: the store is opened again from the new application context. */
    public static void newStore() {
        ReflectionHelpers.setStaticField(DualAppStore.class, "instance", null);
    }

    /** Runs the main looper until the condition holds, while background threads finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
