package com.cydezo.healthcoach.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.cydezo.util.BleApi;
import com.dalnenor.bleapi.BleConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started every 5 s by TabbedActivity's alarm. BleApi shows an ongoing "connected" notification
 * while a scale is connected and removes it in didDisconnect; when the connection is lost without
 * that callback (for instance the process was restarted) the notification would stay. This check
 * removes it when no device is connected.
 */
public class NotificationCheckService extends Service {

    private static final String TAG = NotificationCheckService.class.getSimpleName() + " : ";
    private static final Logger log = LoggerFactory.getLogger(NotificationCheckService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && isConnectionNotificationShown(notificationManager)
                    && (BleConstants.connectedDeviceName == null || BleConstants.connectedDeviceName.isEmpty())) {
                notificationManager.cancel(BleApi.NOTIFICATION_ID);
                log.debug(TAG + "onStartCommand - connection notification removed, no device connected");
            }
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand", e);
            log.error(TAG + "onStartCommand - ", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private boolean isConnectionNotificationShown(NotificationManager notificationManager) {
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == BleApi.NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }
}
