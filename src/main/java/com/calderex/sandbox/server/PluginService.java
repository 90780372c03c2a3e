package com.calderex.sandbox.server;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

/**
 * Service started from BinderProvider.onCreate. START_STICKY plus the restart in onDestroy bring
 * it back after it is stopped or killed.
 */
public class PluginService extends Service {

    private static final String TAG = PluginService.class.getSimpleName();
    /** The id that both services start in the foreground under; it must not be 0. */
    private static final int NOTIFICATION_ID = 1;

    public static void startPluginService(Context context) {
        try {
            context.startService(new Intent(context, PluginService.class));
        } catch (Throwable e) {
            Log.e(TAG, e + "");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the service after its process was killed, as
        // START_STICKY allows.
        if (intent == null) {
            Log.e(TAG, "PluginService Restarted by System.");
        }
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Notification notification = new Notification();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Channels exist only from API 26; below that no channel is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = NotificationHelper.createSilenceChannel(this);
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationHelper.setNotificationChannelId(notification, channelId);
                }
            }
            // Any failure in this block, including from startForeground, is caught and logged so
            // onCreate still completes.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Throwable e) {
            Log.e(TAG, e + "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starting itself again here means stopService alone will not keep it stopped.
        startPluginService(this);
    }

    /**
     * Does not stay running. Every start ends with stopForeground(true), which removes the
     * notification, and then stopSelf, even when startForeground threw.
     */
    public static final class KeepService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                Notification notification = new Notification();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = NotificationHelper.createSilenceChannel(this);
                    if (!TextUtils.isEmpty(channelId)) {
                        NotificationHelper.setNotificationChannelId(notification, channelId);
                    }
                }
                startForeground(NOTIFICATION_ID, notification);
            } catch (Throwable e) {
                Log.e(TAG, e + "");
            }
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
