/*
 * Captures an installed package's name, icon and label from a PackageInfo, using the application
 * context's PackageManager. Each lookup that throws falls back: the icon to the default activity
 * icon and the label to "no name".
 */
package com.briletia.dualapp.ui.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public String label;
    public String packageName;
    public Drawable icon;

    /**
     * Fields are set once here and stay public and writable afterwards.
     */
    public AppInfo(Context context, PackageInfo packageInfo) {
        packageName = packageInfo.packageName;

        // 获取图标
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        try {
            icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
        } catch (Exception ex) {
            icon = packageManager.getDefaultActivityIcon();
        }

        // 获取名称
        try {
            label = packageManager.getApplicationLabel(
                    packageInfo.applicationInfo).toString();
        } catch (Exception ex) {
            label = "no name";
        }
    }
}
