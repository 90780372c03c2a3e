package com.calderex.sandbox.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Returns the channel id, creating the channel only when none exists yet. For package
     * "com.example.app" the id is "com.example.app__channel_for_silence". Returns null for a null
     * context. Channels need API 26 or higher.
     */
    public static String createSilenceChannel(Context context) {
        if (context == null) {
            return null;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + "__channel_for_silence";
        NotificationChannel nc = nm.getNotificationChannel(channelId);
        // The settings below apply only at first creation. Editing them does not change a channel
        // that already exists on a device.
        if (nc == null) {
            nc = new NotificationChannel(channelId, "Common notification", NotificationManager.IMPORTANCE_HIGH);
            nc.enableVibration(false);
            nc.setVibrationPattern(new long[]{0});
            nc.setSound(null, null);
            final String groupId = getDefaultGroupId(context);
            if (!TextUtils.isEmpty(groupId)) {
                nc.setGroup(groupId);
            }
            nm.createNotificationChannel(nc);
        }
        return channelId;
    }

    public static void setNotificationChannelId(Notification notification, String channelId) {
        if (notification == null || TextUtils.isEmpty(channelId)) {
            return;
        }
        try {
            // mChannelId is a private field of Notification, written by reflection. A failure is
            // logged and leaves the notification unchanged.
            Field channelIdField = notification.getClass().getDeclaredField("mChannelId");
            channelIdField.setAccessible(true);
            channelIdField.set(notification, channelId);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private static String getDefaultGroupId(Context context) {
        if (context == null) {
            return null;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One underscore here, two in the channel id: "com.example.app_default_group".
        String groupId = context.getPackageName() + "_default_group";
        NotificationChannelGroup found = null;
        List<NotificationChannelGroup> groups = nm.getNotificationChannelGroups();
        if (groups != null) {
            // Null entries are skipped, and the scan stops at the first group whose id matches.
            for (int i = groups.size() - 1; i >= 0; --i) {
                NotificationChannelGroup group = groups.get(i);
                if (group != null && groupId.equals(group.getId())) {
                    found = group;
                    break;
                }
            }
        }
        if (found == null) {
            // May be null if the label lookup failed.
            String groupName = getAppLabel(context);
            found = new NotificationChannelGroup(groupId, groupName);
            nm.createNotificationChannelGroup(found);
        }
        return groupId;
    }

    private static String getAppLabel(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            appName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return appName;
    }
}
