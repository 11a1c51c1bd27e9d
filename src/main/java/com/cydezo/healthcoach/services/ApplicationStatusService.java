package com.cydezo.healthcoach.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cydezo.TabbedActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Started every 5 s by TabbedActivity's alarm. Tells TabbedActivity through the
 * APPLICATION_STATUS_ACTION broadcast whether the app has gone to the background ("BackgroungMode"),
 * so the background sync timer stops while nobody uses the app.
 */
public class ApplicationStatusService extends Service {

    private static final String TAG = ApplicationStatusService.class.getSimpleName() + " : ";
    private static final Logger log = LoggerFactory.getLogger(ApplicationStatusService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            boolean isInBackground = isApplicationInBackground();
            Intent statusIntent = new Intent(TabbedActivity.APPLICATION_STATUS_ACTION);
            statusIntent.setPackage(getPackageName());
            statusIntent.putExtra("BackgroungMode", isInBackground);
            sendBroadcast(statusIntent);
            log.debug(TAG + "onStartCommand - background mode : " + isInBackground);
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand", e);
            log.error(TAG + "onStartCommand - ", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The app counts as in the foreground while one of its activities is visible.
     */
    private boolean isApplicationInBackground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
