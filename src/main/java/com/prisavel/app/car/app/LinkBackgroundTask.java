/*
 * Runs as a started service that polls for notifications every minute and reacts to local
 * broadcasts. onCreate looks up the notification, account and data services, registers
 * ControlReceiver once with LocalBroadcastManager and starts polling; onDestroy stops the timer
 * and unregisters. The start, stop and splash actions map to startLooping, stopLooping and
 * getSplashIcon. Polling state is held in notificationTimer, and both loop methods check it for
 * null, so repeated start broadcasts never stack timers. getSplashIcon keeps one downloaded splash
 * picture in the private Download directory and records its id in link_pref.
 */
package com.prisavel.app.car.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.SplashIcon;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.LogUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class LinkBackgroundTask extends Service {

    private static final String TAG = LinkBackgroundTask.class.getSimpleName();

    /**
     * Notification ids; showing a new notification with the same id replaces the previous one.
     */
    public static final int LINK_NOTIFICATION_ID_MSG = 1;
    public static final int LINK_NOTIFICATION_ID_UPDATE = 2;
    public static final int LINK_NOTIFICATION_ID_XMPP_MSG = 3;

    public static final String ACTION_START_QUERY = "action_start_query";
    public static final String ACTION_STOP_QUERY = "action_stop_query";
    public static final String ACTION_GET_SPLASH = "action_get_splash";

    /**
     * 60 * 1000 ms, so the timer queries once a minute.
     */
    public static final long NOTIFICATION_QUERY_PERIOD = 60 * 1000L;

    BroadcastReceiver receiver = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("aa HH:mm", Locale.CHINA);

    // update notification
    private Timer notificationTimer;

    NotificationService notificationService;

    AccountService accountService;

    DataService dataService;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only controlled through start and local
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidApplication aa = (AndroidApplication) getApplication();
        notificationService = aa.getService(NotificationService.class);
        accountService = aa.getService(AccountService.class);
        dataService = aa.getService(DataService.class);
        // The null check keeps onCreate from registering a second receiver for the same filter.
        if (receiver == null) {
            receiver = new ControlReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_start_query");
            filter.addAction("action_stop_query");
            // These literals are the same strings as the ACTION_ constants that onReceive compares
            // against.
            filter.addAction("action_get_splash");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
        startLooping();
    }

    @Override
    public void onDestroy() {
        stopLooping();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    private class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_START_QUERY)) {
                startLooping();
            } else if (intent.getAction().equals(ACTION_STOP_QUERY)) {
                stopLooping();
            } else if (intent.getAction().equals(ACTION_GET_SPLASH)) {
                getSplashIcon();
            }
        }
    }

    private void startLooping() {
        // A second start while a timer exists does nothing, so at most one polling timer runs at a
        // time.
        if (notificationTimer == null) {
            LogUtils.d(TAG, "start query update");
            notificationTimer = new Timer();
            notificationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Runs on the Timer's own thread, so the network query stays off the main
                        // thread. An ApiInvocationException is only printed, and the next tick
                        // tries again.
                        List<MessageInfo> result = notificationService.queryNotification(accountService.getAccountNumSmartly());
                        if (result != null && !result.isEmpty()) {
                            notificationService.notifyNotificationUpdate(result);
                        }
                    } catch (ApiInvocationException e) {
                        e.printStackTrace();
                    }
                }
            }, 0L, NOTIFICATION_QUERY_PERIOD);
        }
    }

    /**
     * infos must be non-empty, since the single-message text reads its first entry. With 3 unread
     * the text is the formatted count; with 1 or 0 it is the first message's content cut to 15
     * characters.
     */
    private void sendSystemNotification(List<MessageInfo> infos) {
        Intent i = new Intent(LinkBackgroundTask.this, NotificationCenterActivity2.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        long unread = notificationService.getUnReadCount(accountService.getAccountNumSmartly());
        String content;
        if (unread > 1) {
            content = getString(R.string.more_than_one_notification, String.valueOf(unread));
        } else {
            content = Utils.ellipsize(infos.get(0).getCCnt(), 15);
        }
        Utils.showNotification(LinkBackgroundTask.this,
                LINK_NOTIFICATION_ID_MSG,
                getString(R.string.app_new_message),
                getString(R.string.app_new_message),
                content,
                PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT));
    }

    private void stopLooping() {
        if (notificationTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and startLooping
            // builds a new one.
            notificationTimer.cancel();
            notificationTimer = null;
        }
    }

    /**
     * Compares the server's picture id with the stored pref_splash_icon_id and downloads only when
     * they differ and the new id is not empty.
     */
    private void getSplashIcon() {
        new ApiInvocationTask<Void, Void>(null) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                final SplashIcon icon = dataService.getSplashIcon();
                final SharedPreferences sp = LinkBackgroundTask.this.getSharedPreferences("link_pref", Context.MODE_PRIVATE);
                if (icon != null) {
                    if (!TextUtils.isEmpty(icon.getPictureId()) && !icon.getPictureId().equals(sp.getString("pref_splash_icon_id", null))) {
                        submit(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // The file is saved as the picture id plus .png. Only a return of
                                // 0 leads to the old file being deleted and the new id stored, so
                                // a failed download keeps the previous picture.
                                int result = Utils.downloadFile(icon.getUrl(), getDir("Download", Context.MODE_PRIVATE).getAbsolutePath(), icon.getPictureId() + ".png");
                                if (result == 0) {
                                    String lastFile = sp.getString("pref_splash_icon_id", null);
                                    if (!TextUtils.isEmpty(lastFile)) {
                                        // Example: stored id a and new id b leads to b.png being
                                        // downloaded, then a.png deleted and b recorded.
                                        File file = new File(getDir("Download", Context.MODE_PRIVATE), lastFile + ".png");
                                        file.delete();
                                    }
                                    sp.edit().putString("pref_splash_icon_id", icon.getPictureId()).apply();
                                }
                                return null;
                            }
                        });
                    }
                } else {
                    // Without an icon from the server, the file named by the stored id is deleted;
                    // the stored id itself is left as is.
                    String lastFile = sp.getString("pref_splash_icon_id", null);
                    if (!TextUtils.isEmpty(lastFile)) {
                        File file = new File(getDir("Download", Context.MODE_PRIVATE), lastFile + ".png");
                        file.delete();
                    }
                }
                return null;
            }
        }.disableLoadingView(false).execute();
    }
}
