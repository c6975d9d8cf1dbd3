/*
 * Checks for a newer app release, then downloads and installs it, routing all UI work through a
 * main-looper Handler keyed by message codes 1 to 4. Code 1 runs a version check five seconds
 * after creation, and again every two hours until an unannounced newer version appears; it then
 * posts a notification that opens SettingActivity. A start intent carrying a VersionInfo under
 * "data" begins the APK download, whose listener posts code 2 for progress and code 3 or 4 for
 * errors. Notification 1, its view, the progress value and the pending version all live in fields
 * shared by these paths.
 */
package com.prisavel.app.car.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.SettingActivity;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.download.DownloadTask;
import com.prisaren.download.DownloadTaskListener;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;

public class SystemMsgService extends Service {

    /**
     * This is assigned only in start(). The version check reads package info through it, and
     * startDownload gets its download folder from it, so a service started any other way meets
     * null there.
     */
    private static Context mcontext;

    private boolean started;

    /**
     * Holds the last whole percentage drawn into notification 1, from 0 to 100.
     * updateDownloadProcess compares against it to limit how often the notification is redrawn.
     */
    int curProgress = 0;
    /**
     * Holds notification 1's current content view. This is either the progress layout from
     * onStartCommand or msg 2, or the no-network layout from msg 4.
     */
    RemoteViews mView;
    NotificationManager notificationManager;
    private DownloadTask downloadTask;
    Notification download_notification;
    /**
     * Holds the version being offered or downloaded. It is set by the msg 1 check or by the start
     * intent, and is reused by the reconnect button.
     */
    private VersionInfo newVersionInfo;

    private String RECONNECT = "reconnect";
    private String CANCELDOWNLOAD = "canceldownload";
    /**
     * Stays true while mView holds the no-network layout, which tells msg 2 to rebuild the
     * progress layout before drawing progress into it.
     */
    private boolean is_Reconnect = false;

    public static final String sName = "channel_name_1";
    public static final String sID = "channel_1";
    /**
     * Reached only through the buttons built in msg 4. RECONNECT restarts the download for
     * newVersionInfo, while any other action, here CANCELDOWNLOAD, removes notification 1.
     */
    BroadcastReceiver onClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECONNECT)) {
                startDownload(newVersionInfo);
            } else {
                notificationManager.cancel(1);
            }
        }
    };

    /**
     * Callbacks post here rather than touching views directly. That way notification, RemoteViews
     * and Toast work runs on the main thread, whichever thread the DownloadTask or
     * ApiInvocationTask calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 通知版本更新
                new ApiInvocationTask<String, VersionInfo>(null) {
                    @Override
                    protected VersionInfo doInBackgroundInternal(String... params) {
                        VersionInfo mInfo = null;
                        try {
                            // params[0] is the "1" passed to execute below. A failed call is only
                            // logged and yields null, and a null result schedules no further
                            // check, so polling stops.
                            mInfo = ((AndroidApplication) getApplication()).getService(DataService.class)
                                    .getLatestVersionInfo(params[0]);
                        } catch (ApiInvocationException exception) {
                            exception.printStackTrace();
                        }
                        return mInfo;
                    }

                    @Override
                    protected void onPostExecuteInternal(VersionInfo result) {
                        // 对比版本号，取得最新版本
                        if (result != null) {
                            PackageManager pkm = mcontext.getPackageManager();
                            PackageInfo pi = null;
                            try {
                                pi = pkm.getPackageInfo(mcontext.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            Log.d("print", "s curVer: " + pi.versionName + " s newVer:"
                                    + result.getVersionCode());
                            SharedPreferences sp = MySharedPreferences.getSharedPreferences(
                                    SystemMsgService.this, "link_pref");
                            // Holds the last version already announced. Because it is persisted,
                            // the same release triggers the notification only once, even across
                            // restarts.
                            String spVersion = sp.getString("pref_last_update_version", "");

                            // Notifies only when Utils.versionCompare accepts the server version
                            // against the installed versionName and it differs from the stored
                            // one. Otherwise it retries after 2 * 60 * 60 * 1000 = 7,200,000 ms,
                            // which is two hours. Once a notification is shown, no further check
                            // is queued.
                            if (Utils.versionCompare(result.getVersionCode(), pi.versionName)
                                    && spVersion != null
                                    && !spVersion.equals(result.getVersionCode())) {
                                newVersionInfo = result;
                                MySharedPreferences.preferencesCommit(sp
                                        .edit()
                                        .putString("pref_last_update_version",
                                                result.getVersionCode()));

                                showNotification(getResources().getString(R.string.app_name)
                                        + result.getVersionCode());
                            } else {
                                handler.sendEmptyMessageDelayed(1, 2 * 60 * 60 * 1000);
                            }
                        }
                        super.onPostExecuteInternal(result);
                    }
                }.disableLoadingView(false).execute("1");


            } else if (msg.what == 2) {
                //正在下载
                if (is_Reconnect) {
                    mView = new RemoteViews(getPackageName(), R.layout.notification_download);
                    is_Reconnect = false;
                }
                // The max of 100 matches curProgress's whole-percent range. Calling notify again
                // with the same id 1 replaces the earlier content instead of adding a second
                // notification.
                mView.setProgressBar(R.id.progressbar_download, 100, curProgress, false);
                mView.setTextViewText(R.id.textView_download,
                        String.format(getResources().getString(R.string.already_download), curProgress));
                download_notification.contentView = mView;
                notificationManager.notify(1, download_notification);
            } else if (msg.what == 3) {
                //内存不足
                Toast.makeText(getApplicationContext(), "内存不足", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                //下载失败，可能断网
                is_Reconnect = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(RECONNECT);
                filter.addAction(CANCELDOWNLOAD);
                // The receiver is registered here, just before the buttons that broadcast
                // RECONNECT and CANCELDOWNLOAD are attached, because those broadcasts are its only
                // source.
                registerReceiver(onClickReceiver, filter);
                Intent buttonIntent1 = new Intent(RECONNECT);
                // Both PendingIntents use request code 0, but their actions differ, so they stay
                // distinct. FLAG_UPDATE_CURRENT refreshes an existing matching one instead of
                // creating another.
                PendingIntent downloadIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent buttonIntent2 = new Intent(CANCELDOWNLOAD);
                PendingIntent CancelIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, buttonIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                mView = new RemoteViews(getPackageName(), R.layout.notification_nonetwork);
                mView.setOnClickPendingIntent(R.id.btn_connect, downloadIntent);
                mView.setOnClickPendingIntent(R.id.btn_cancel, CancelIntent);
                // Below API 11, both buttons are hidden and only the no-network layout is shown.
                if (Build.VERSION.SDK_INT < 11) {
                    mView.setViewVisibility(R.id.btn_cancel, View.GONE);
                    mView.setViewVisibility(R.id.btn_connect, View.GONE);
                }
                download_notification.contentView = mView;
                notificationManager.notify(1, download_notification);
            }
        }
    };

    /**
     * Needs newVersionInfo set beforehand, as it is just before the only call, because
     * SettingActivity receives it under VERSION_INFO. NEW_TASK is required to start an activity
     * from a service context, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private void showNotification(String data) {
        Intent i = new Intent(this, SettingActivity.class);
        i.putExtra(SettingActivity.VERSION_INFO, newVersionInfo);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Utils.showNotification(this, 2,
                getString(R.string.app_new_message),
                getString(R.string.app_new_message), getString(R.string.new_version)
                        + data, PendingIntent.getActivity(this, 0, i,
                        PendingIntent.FLAG_ONE_SHOT));
    }

    /**
     * Calling this again while the service runs reaches onStartCommand only. With no "data" extra,
     * that call does nothing beyond replacing mcontext.
     */
    public static void start(Context context) {
        mcontext = context;
        Intent service = new Intent(context, SystemMsgService.class);
        context.startService(service);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Every fresh instance begins with started false, so creation always posts the first check
        // 5000 ms later.
        if (!started) {
            started = true;
            handler.sendEmptyMessageDelayed(1, 5000);
            super.onCreate();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service, which the default
        // onStartCommand return allows. Only an intent carrying a VersionInfo under "data" starts
        // a download.
        if (intent != null) {
            if (intent.getSerializableExtra("data") != null) {
                // mView and download_notification are created only here, and msg 2 and msg 4 write
                // into them, so a download has to begin through this path before any progress or
                // failure can be drawn.
                mView = new RemoteViews(getPackageName(), R.layout.notification_download);
                download_notification = new Notification(R.drawable.logo, getString(R.string.downloading), System.currentTimeMillis());
                newVersionInfo = (VersionInfo) intent.getSerializableExtra("data");
                startDownload(newVersionInfo);
                // Shows the current progress at once, and removes any pending msg 1 so that no
                // version check runs during the download.
                handler.sendEmptyMessage(2);
                handler.removeMessages(1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        started = false;
        notificationManager.cancel(1);
        stopSelf();
        super.onDestroy();
    }

    private void startDownload(VersionInfo newVer) {
        DownloadTaskListener listener = new DownloadTaskListener() {

            @Override
            public void onPreDownload(DownloadTask paramDownloadTask) {
            }

            @Override
            public void updateDownloadProcess(DownloadTask downloadTask) {
                Log.d("print", "downing" + downloadTask.getDownloadPercent());
                // Redraws only when the truncated percent has moved at least one point past
                // curProgress, or has reached 100. For example, with curProgress 41, a value of
                // 41.7 truncates to 41 and is skipped, while 42.1 gives 42 and updates, so there
                // is roughly one redraw per percent.
                if (curProgress + 1 <= (int) downloadTask.getDownloadPercent()
                        || (int) downloadTask.getDownloadPercent() >= 100) {
                    curProgress = (int) downloadTask.getDownloadPercent();
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onDownloadFinished(DownloadTask downloadTask) {
                Log.i("print", "finish ");
                // Uses the service's downloadTask field, not the callback argument. The file sits
                // in a MODE_PRIVATE folder, so its permissions are widened before install receives
                // its path.
                grantFileAccess(SystemMsgService.this.downloadTask.getFile());
                SystemMsgService.this.downloadTask.install(SystemMsgService.this.downloadTask.getFile().getPath());
                notificationManager.cancel(1);
                stopSelf();
            }

            @Override
            public void onErrorDownload(DownloadTask downloadTask, int error) {
                Log.i("print", "onErrorDownload -> " + error);
                // Error code 2 gets the 内存不足 toast and removes the notification. Every other code
                // shows the retry notification through msg 4.
                switch (error) {
                    case 2:
                        handler.sendEmptyMessage(3);
                        notificationManager.cancel(1);
                        break;

                    default:
                        handler.sendEmptyMessage(4);
                        break;
                }
            }

            @Override
            public void onDownloadCanceled(DownloadTask paramDownloadTask) {
            }
        };

        String path;
        try {
            // getDir creates ynwl in the app's private storage if it is absent. Files directly
            // inside it, such as an earlier APK, are deleted first.
            path = mcontext.getDir("ynwl", Context.MODE_PRIVATE).getPath();
            File temp = new File(path);
            if (temp.exists()) {
                deleteFileOnFolder(temp);
            }

            Log.d("print", "downurl " + newVer.getDownUrl());
            // The file name embeds the version code; for example, version code "2.3" gives
            // link_v2.3.apk.
            downloadTask = new DownloadTask(this, newVer.getDownUrl(),
                    path, "link_v" + newVer.getVersionCode() + ".apk", listener);
            downloadTask.execute();
        } catch (Exception e) {
            // Any failure while preparing or starting the task is only logged, and the
            // notification keeps whatever msg 2 last drew.
            e.printStackTrace();
        }
    }

    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED, and otherwise
     * returns null.
     */
    public String getSDPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); //判断sd卡是否存在
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();//获取跟目录
        } else {
            return null;
        }
    }

    /**
     * Sets the parent folder to 755 and the file to 644 so that other processes can enter the
     * folder and read the APK. Each chmod runs through Runtime.exec, and any failure is only
     * logged.
     */
    public void grantFileAccess(File des) {
        try {
            String command = "chmod 755 " + des.getParentFile().getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
            command = "chmod 644 " + des.getAbsolutePath();
            runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only regular files directly inside path; subfolders and their contents stay. A null
     * or missing path, or a null listFiles result, does nothing.
     */
    public void deleteFileOnFolder(File path) {
        if (path != null && path.exists()) {
            if (path.isDirectory()) {
                if (path.listFiles() == null)
                    return;
                for (File child : path.listFiles()) {
                    if (child.isFile())
                        child.delete();
                }
            }
        }
    }

    /**
     * Recurses into folders before deleting them, so children are handled first. Each entry is
     * deleted only if renameTo onto its own path returns true.
     */
    public void deleteFile(File path) {
        if (path != null && path.exists()) {
            if (path.isDirectory()) {
                for (File child : path.listFiles()) {
                    deleteFile(child);
                }
                if (path.renameTo(path)) {
                    path.delete();
                }
            } else {
                if (path.renameTo(path)) {
                    path.delete();
                }
            }
        }
    }

}
