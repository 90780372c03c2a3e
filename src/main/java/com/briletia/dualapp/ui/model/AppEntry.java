package com.briletia.dualapp.ui.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.briletia.dualapp.ui.util.Utils;

/**
 * One copy of an app in the sandbox, as stored in DualAppStore and shown in the main grid.
 */
public class AppEntry extends AppBase {
    public String packageName;
    public String appName;
    public int userId;
    public Drawable icon;

    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * Takes the icon from the package installed on the phone.
     */
    public void setPackageInfo(Context context, PackageInfo packageInfo) {
        icon = context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);
    }

    /**
     * The icon darkened, shown briefly as press feedback; null when there is no icon.
     */
    public Bitmap getIconBitmap() {
        if (icon == null) {
            return null;
        }
        Bitmap bitmap = Utils.drawableToBitmap(icon).copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(bitmap).drawColor(0x66000000, PorterDuff.Mode.SRC_ATOP);
        return bitmap;
    }
}
