package com.privirex.bizcloud.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The work-hour reminder service. MainActivity stops any running instance each time it is
 * created, so the reminder ends once the user is back in the app. It is started, not bound.
 */
public class WorkHourAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
