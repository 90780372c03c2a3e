/*
 * Static, stateless helpers cover screen size, dp conversion, drawable-to-bitmap rendering,
 * reading resources and native library ABIs out of an APK file, and placing a launcher shortcut.
 * Shortcut intents carry pkg_name, app_name and user_id extras to ShortcutActivity. Failures in
 * the APK and shortcut helpers are logged through Logger rather than thrown, while
 * loadPluginResources passes its reflection exceptions to the caller.
 */
package com.briletia.dualapp.ui.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.briletia.dualapp.ui.ShortcutActivity;
import com.calderex.sandbox.protector.IOUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
    /**
     * Reports the default display's width in pixels from its DisplayMetrics. getScreenHeight below
     * does the same for height.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels;
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 10dp at density 2.75
     * gives 27.5 + 0.5 = 28.0, so 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Builds a Resources object over another APK. It creates a new AssetManager by reflection,
     * points it at dexPath through its addAssetPath method, then wraps it with the caller's
     * display metrics and configuration so lookups resolve as they would for the host screen.
     */
    public static Resources loadPluginResources(Context context, String dexPath) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
        Object assetManager = assetManagerClass.getConstructor().newInstance();
        Method method = assetManagerClass.getDeclaredMethod("addAssetPath", String.class);
        method.invoke(assetManager, dexPath);

        Class<Resources> resourcesClass = Resources.class;
        Resources resources = context.getResources();
        Constructor<Resources> resourcesConstructor = resourcesClass.getConstructor(assetManager.getClass(), resources.getDisplayMetrics().getClass(), resources.getConfiguration().getClass());
        resources = resourcesConstructor.newInstance(assetManager, resources.getDisplayMetrics(), resources.getConfiguration());

        return resources;
    }

    /**
     * A BitmapDrawable's own bitmap is returned by reference, so drawing on the result also
     * changes what the drawable shows.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable instanceof BitmapDrawable){
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if(bd.getBitmap() != null){
                return bd.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report 0 or -1, and createBitmap throws on such
        // sizes, so a 1x1 bitmap is used instead.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0){
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }else{
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Leaves the drawable's bounds set to the bitmap size after drawing.
        drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Lists the ABI folder names holding .so files in an APK read as a zip. It returns an empty
     * set when there are none and null when the file cannot be opened or read.
     */
    public static Set<String> getNativeLibAbis(String apkFilePath) {
        ZipFile apkFile = null;

        try {
            apkFile = new ZipFile(apkFilePath);
            Enumeration<? extends ZipEntry> entries = apkFile.entries();
            HashSet<String> abis = new HashSet<>();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Only non-directory entries under lib/ that end in .so count, and names
                // containing ../ are skipped.
                if (entryName.contains("../") || !entryName.startsWith("lib/")
                        || entry.isDirectory()
                        || !entryName.endsWith(".so")) {
                    continue;
                }

                // Takes the text between the first and last slash: lib/arm64-v8a/libx.so gives
                // arm64-v8a, and a deeper lib/a/b/libx.so gives a/b.
                String abi = entryName.substring(entryName.indexOf("/") + 1, entryName.lastIndexOf("/"));
                abis.add(abi);
            }

            return abis;
        } catch (Exception ex) {
            Logger.error("Utils", ex + "");
        } finally {
            // Runs after both the return and the catch, so the zip is closed on every path.
            IOUtils.close(apkFile);
        }

        return null;
    }

    /**
     * Places a launcher shortcut labelled "AM-" plus the app name that opens ShortcutActivity. On
     * API 26 and above it uses ShortcutManager and does nothing when pinning is unsupported; below
     * that it broadcasts the legacy install-shortcut intent. Any exception is logged and
     * swallowed, so the caller gets no signal of failure.
     */
    public static void addShortcut(Context context, String pkgName, String appName, Bitmap appIcon, int userId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                    Intent shortcutInfoIntent = new Intent(context, ShortcutActivity.class);
                    shortcutInfoIntent.setAction(Intent.ACTION_VIEW);
                    shortcutInfoIntent.putExtra("pkg_name", pkgName);
                    shortcutInfoIntent.putExtra("app_name", appName);
                    shortcutInfoIntent.putExtra("user_id", userId);

                    // The id joins package and user id: package "pkg" with user 1 gives "pkg_1",
                    // so each user id of a package gets its own shortcut.
                    String shortcutId = pkgName + "_" + userId;
                    final ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                            .setIcon(Icon.createWithBitmap(appIcon))
                            .setShortLabel("AM-" + appName)
                            .setIntent(shortcutInfoIntent)
                            .build();

                    // If a pinned shortcut already has this id, it is updated in place with the
                    // new icon and label, and no pin request is made.
                    List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
                    for (int i = 0; i < shortcuts.size(); ++i) {
                        if (shortcutId.equals(shortcuts.get(i).getId())) {
                            shortcutManager.updateShortcuts(new ArrayList<ShortcutInfo>() {
                                {
                                    add(shortcut);
                                }
                            });
                            return;
                        }
                    }

                    // Otherwise the shortcut is updated first and a pin request is sent. The
                    // request carries a broadcast PendingIntent built from the result intent,
                    // which the system fires once the user accepts.
                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcut);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    shortcutManager.updateShortcuts(new ArrayList<ShortcutInfo>() {
                        {
                            add(shortcut);
                        }
                    });
                    shortcutManager.requestPinShortcut(shortcut, pendingIntent.getIntentSender());
                }
            } else {
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                // Asks the launcher not to add a second shortcut with the same name.
                shortcutIntent.putExtra("duplicate", false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "AM-" + appName);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIcon);

                Intent shortcutInfoIntent = new Intent();
                String action = "com.briletia.dualapp.action.shortcut";
                shortcutInfoIntent.setAction(action);
                // The explicit package and class make the shortcut start only ShortcutActivity in
                // this app.
                shortcutInfoIntent.setPackage(context.getPackageName());
                shortcutInfoIntent.setClass(context, ShortcutActivity.class);
                shortcutInfoIntent.putExtra("pkg_name", pkgName);
                shortcutInfoIntent.putExtra("app_name", appName);
                shortcutInfoIntent.putExtra("user_id", userId);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutInfoIntent);
                context.sendBroadcast(shortcutIntent);
            }
        } catch (Exception ex) {
            Logger.error("Utils", ex + "");
        }
    }
}
