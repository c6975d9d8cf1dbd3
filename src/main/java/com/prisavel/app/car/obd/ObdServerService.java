/*
 * Android service that starts or stops the DTU server through ObdService, chosen by an int extra
 * on each start intent, and stops the server again when it is destroyed. ObdServiceImpl sends it
 * the start and stop intents.
 */
package com.prisavel.app.car.obd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prisavel.app.car.app.AndroidApplication;

public class ObdServerService extends Service {

    public static final String EXTRA_SERVER_ACTION = "extra_server_action";
    public static final int EXTRA_SERVER_START = 1;
    public static final int EXTRA_SERVER_STOP = 2;

    private ObdService obdService;

    public ObdServerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The ObdService is looked up from the application once, so onStartCommand and onDestroy
        // share the same instance.
        obdService = AndroidApplication.getApplication().getService(ObdService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; the null checks
        // then leave the server as it is.
        if (intent != null && intent.getIntExtra(EXTRA_SERVER_ACTION, 0) == EXTRA_SERVER_START) {
            obdService.startServer();
        } else if (intent != null && intent.getIntExtra(EXTRA_SERVER_ACTION, 0) == EXTRA_SERVER_STOP) {
            obdService.stopServer();
            stopSelf();
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        obdService.stopServer();
    }
}
