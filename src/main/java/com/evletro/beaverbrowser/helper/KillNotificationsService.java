/*
 * A bound and started service that cancels one notification when it is created and hands out a
 * binder exposing the service instance. The notification cancelled is whichever id notificationId
 * holds at the moment onCreate runs.
 */
package com.evletro.beaverbrowser.helper;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KillNotificationsService extends Service {
    private final IBinder localBinder = new LocalBinder(this);
    /**
     * Public and mutable, so callers must set it before the service is first created for the
     * matching notification to be cancelled.
     */
    public static int notificationId = 1;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs once per service instance, so any later change to notificationId has no effect
        // until the service is recreated.
        notificationManager.cancel(notificationId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // runs onCreate and its cancel again.
        return Service.START_STICKY;
    }

    public class LocalBinder extends Binder {
        public final KillNotificationsService service;

        public LocalBinder(KillNotificationsService s) {
            service = s;
        }
    }
}
