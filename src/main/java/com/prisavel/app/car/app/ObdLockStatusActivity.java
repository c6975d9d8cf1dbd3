/*
 * Drives a screen that shows a vehicle terminal's lock state and unlocks it with a six-digit super
 * password. Requests go out through the injected ObdService, and the MyHandle handler repeats them
 * until a terminal callback from ObdStatusRemind sets the shared success flag or five unanswered
 * tries run out. onLockStatus refills the list, and tapping its third row opens the password
 * dialog. That dialog's confirm button converts the digits and starts the password loop, after
 * which onPassWordResult closes it and restarts lock-status polling. A Wi-Fi disconnect shows a
 * blocking dialog, and leaving the page stops the service, calls
 * DtuReportDeviceInfoHandler.setAutoReport() and finishes.
 */
package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.ObdStatusAdapter;
import com.prisavel.app.car.obd.LockStatusInfoListener;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdStatusRemind;
import com.prisavel.app.car.obd.SuperPassWordCallbackListener;
import com.prisavel.app.car.util.Resolve;
import com.prisavel.app.car.util.ServiceUtil;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.CustomerInputDialogBuilder;
import com.prisavel.app.car.view.LoadingView;
import com.torvodor.dtu.handler.DtuReportDeviceInfoHandler;
import com.torvodor.dtu.message.DtuChangePassWord;
import com.torvodor.dtu.message.DtuSuperPassWord;
import com.torvodor.dtu.message.DtuUploadLockStatus;
import com.torvodor.dtu.message.DtuUploadLockStatusResp;
import com.solveren.enen.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 锁车状态页面
 */
public class ObdLockStatusActivity extends HeaderActivity implements LockStatusInfoListener, SuperPassWordCallbackListener, AdapterView.OnItemClickListener {
    private static final String TAG = ObdLockStatusActivity.class.getSimpleName();
    public static final String PARAM_TERMINAL_NAME = "terminal_name";
    /**
     * Expected to be filled by the ServiceUtil resolve call in onCreate; every send and stop call
     * goes through it, so that call comes before initView and the first request.
     */
    @Resolve
    private ObdService obdService;
    private ListView listView;// 显示响应结果
    private CustomerInputDialogBuilder inputDialogBuilder;//超级密码输入
    private CustomerDialogBuilder messageDialogBuilder;// 提示信息
    private String terminalName;

    private MyHandle tryHandle;
    /**
     * Copied from newLockStatus when a password succeeds, so it holds the status reported just
     * before the unlock; the success dialog checks it for the value 32.
     */
    private int originalLockStatus;// 原始解锁状态
    private int newLockStatus;//最新解锁状态
    /**
     * Built by transformPassword as one digit value per byte; sendSuperPassWord reads it on every
     * retry, so each retry carries the same password.
     */
    private byte[] password;//解锁密码
    private byte[] newPassword;// 新的密码
    private BroadcastReceiver mReceiver;//监听wifi状态的广播
    /**
     * Once true it stays true for the page's life: showMessageDialog refuses every later call and
     * dismissMessageDialog refuses everything except type 20.
     */
    private boolean disconnectedDialogHadShow = false;// 断开连接的提示是否已显示
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_lock_status);
        ServiceUtil.getInstance(this).resolve(this);
        terminalName = getIntent().getStringExtra(PARAM_TERMINAL_NAME);
        initTitle();
        initView();
        // The handler is created before the listeners are registered, because onPassWordResult and
        // onChangePassWordResult call removeMessages on it.
        tryHandle = new MyHandle(this);
        ObdStatusRemind.getInstance().registeredLockStatusListener(this);
        ObdStatusRemind.getInstance().registeredSuperPassWordCallbackListener(this);
        // 注册wifi状态广播
        mReceiver = new MyReceiver();
        // Three actions are registered, but MyReceiver only acts on NETWORK_STATE_CHANGED_ACTION;
        // the other two reach onReceive and are ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("com.link.no.ecu.data");
        registerReceiver(mReceiver, intentFilter);
        // 请求解锁状态
        startSendMessageToTerminal(0);
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list_view_result);
        listView.setOnItemClickListener(this);
        // This stop-on-destroy hook lasts only until the first lock-status report or page exit,
        // because onLockStatus and resetFinish both remove it.
        LoadingView.setOndestoryCallback(new LoadingView.OnDestory() {
            @Override
            public void onDestory() {
                obdService.stopObdServerService();
            }
        });
        LoadingView.showWithBackKeyDown(this);
    }
    /**
     * 初始化标题栏
     */
    private void initTitle() {
        setTitle("超级密码");
        setRightButton(R.drawable.service_list);
    }

    /**
     * Sends nothing itself: it posts START_TRY, and arg1 picks the loop the handler starts, 0 for
     * lock-status polling and 1 for the super password; any other value starts no loop.
     */
    private void startSendMessageToTerminal(int type) {
        Message msg = Message.obtain();
        msg.what = MyHandle.START_TRY;
        msg.arg1 = type;
        tryHandle.sendMessage(msg);
    }

    /**
     * 请求解锁状态
     */
    public void requireLockStatus() {
        obdService.sendObdMessageBySession(new DtuUploadLockStatusResp());
    }

    /**
     * 发送超级密码
     */
    public void sendSuperPassWord() {
        DtuSuperPassWord pw = new DtuSuperPassWord();
        pw.setSuperPassWord(password);
        obdService.sendObdMessageBySession(pw);
    }

    /**
     * 发送修改超级密码
     */
    public void sendChangeSuperPassWord() {
        DtuChangePassWord changePassWord = new DtuChangePassWord();
        changePassWord.setNewSuperPassWord(newPassword);
        // The update time is yyMMddHHmmss plus a literal "00", so the terminal receives 14 digit
        // characters: 12 formatted digits then 00. The device's default time zone applies.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
        String time = df.format(new Date());
        Log.d(TAG,"upload time change spw: "+ time + "00");
        changePassWord.setUpdateTime(time + "00");
        obdService.sendObdMessageBySession(changePassWord);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the third row (position 2) reacts, and only when the adapter holds a
        // DtuUploadLockStatus there; a lock status of 1 is passed as input=false.
        if (position == 2 && parent.getAdapter() != null) {
            Object o = parent.getAdapter().getItem(position);
            if (o instanceof DtuUploadLockStatus) {
                showPassWordDialog(((DtuUploadLockStatus) o).getLockStatus() != 1);
            }
        }
    }

    private void showPassWordDialog(boolean input) {
        // With input false a toast says the terminal is already unlocked, but the dialog below is
        // still shown in both cases.
        if (!input) {
            Toast.makeText(this, "目前已经是解锁状态", Toast.LENGTH_SHORT).show();
        }
        // The builder is created once and reused; the isShowing check keeps a second tap from
        // showing it twice.
        if (inputDialogBuilder == null) {
            inputDialogBuilder = createInputDialogBuilder();
        }
        if (!inputDialogBuilder.isShowing()) {
            inputDialogBuilder.show();
        }
    }

    private CustomerInputDialogBuilder createInputDialogBuilder() {
        final CustomerInputDialogBuilder builder = new CustomerInputDialogBuilder(this);
        builder.setTitle("超级密码解锁")
                .setInputBoxHint("请输入超级密码")
                .setInputBoxTitle("密码")
                .setPasswordInputType(InputType.TYPE_CLASS_NUMBER)
                .setLeftButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pw = builder.getInput();
                        // Only the length is checked here; transformPassword relies on every
                        // character being a digit, since Byte.valueOf throws NumberFormatException
                        // otherwise.
                        if (pw.length() != 6) {
                            Toast.makeText(getApplicationContext(), "请输入6位超级密码", Toast.LENGTH_SHORT).show();
                        } else {
                            password = transformPassword(pw);
                            // START_TRY resets the try counter to 5 and clears success; the
                            // counter is shared, so this also resets the count of any running
                            // lock-status poll.
                            startSendMessageToTerminal(1);
                        }
                    }
                })
                .setRightButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel drops only pending password retries; lock-status polling keeps
                        // running.
                        tryHandle.removeMessages(MyHandle.SEND_SUPER_PASSWORD);
                        tryHandle.removeMessages(MyHandle.CHANGE_SUPER_PASSWORD);
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    /**
     * 将字符串密码转换为byte
     */
    private byte[] transformPassword(String s) {
        // Maps each character to its digit value, not its character code: "123456" becomes
        // {1,2,3,4,5,6}. Shorter input would leave trailing zeros and extra characters are
        // dropped, though the dialog already demands exactly six.
        byte[] bytes = new byte[6];
        char[] chars = s.toCharArray();
        for (int i = 0; i < bytes.length && i < chars.length; i++) {
            bytes[i] = Byte.valueOf(String.valueOf(chars[i]));
        }
        return bytes;
    }

    @Override
    public void onLockStatus(final DtuUploadLockStatus status) {
        // Setting the static success flag makes a running REQUIRE_LOCK_STATUS loop repeat every 5
        // s without spending its counter, so the list refreshes with each new report.
        MyHandle.success = true;
        LoadingView.dimiss();
        LoadingView.removeOnDestoryCallback();
        Log.i("LockStatus", "lock lock");
        // retryDelay is static and shared by every MyHandle; it is only ever reassigned here, to
        // the same 4000 ms, so unanswered retries stay 4 s apart.
        MyHandle.retryDelay = 4000l;
        // A null report still counts as success and clears the loading view, but leaves the list
        // as it was.
        if (status != null) {
            newLockStatus = status.getLockStatus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new adapter is built per report, so the list always shows the latest
                    // status alone.
                    ObdStatusAdapter adapter = new ObdStatusAdapter(terminalName, status);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onPassWordResult(String type) {
        // Either answer marks success and removes pending password retries so the password is not
        // resent. Only "success" and "error" are handled; a null type throws NullPointerException
        // in the string switch.
        MyHandle.success = true;
        tryHandle.removeMessages(MyHandle.SEND_SUPER_PASSWORD);
        switch (type) {
            case "success":
                if (inputDialogBuilder != null && inputDialogBuilder.isShowing()) {
                    inputDialogBuilder.dismiss();
                }
                // Saves the status reported before this unlock for the warning check in the
                // success dialog.
                originalLockStatus = newLockStatus;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(1);
                    }
                });
                // Pending polls are removed before restarting so only one polling chain runs;
                // START_TRY also gives it a fresh count of 5.
                tryHandle.removeMessages(MyHandle.REQUIRE_LOCK_STATUS);
                startSendMessageToTerminal(0);// 解锁成功再次请求解锁状态
                break;
            // On "error" the input dialog stays open, and since retries were removed, nothing more
            // is sent until the user confirms again.
            case "error":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), "密码错误，请重新输入", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Neither type nor requestSeqId is inspected: any answer stops both password retry kinds and
     * closes the message dialog with type 20, which works even after the disconnect dialog has
     * appeared.
     */
    @Override
    public void onChangePassWordResult(String type, int requestSeqId) {
        MyHandle.success = true;
        tryHandle.removeMessages(MyHandle.SEND_SUPER_PASSWORD);
        tryHandle.removeMessages(MyHandle.CHANGE_SUPER_PASSWORD);
        dismissMessageDialog(20);
    }

    @Override
    protected void onGoBackClicked(View v) {
        resetFinish();
    }

    @Override
    public void onBackPressed() {
        resetFinish();
    }

    private void resetFinish() {
        // The loading view's hook is removed first so it can no longer trigger its own stop; the
        // service is then stopped directly.
        LoadingView.removeOnDestoryCallback();
        tryHandle.removeMessages(MyHandle.SEND_SUPER_PASSWORD);
        tryHandle.removeMessages(MyHandle.CHANGE_SUPER_PASSWORD);
        Toast.makeText(this, "断开了终端的连接", Toast.LENGTH_SHORT).show();
        obdService.stopObdServerService();
        DtuReportDeviceInfoHandler.setAutoReport();
        finish();
    }

    /**
     * 显示提示弹窗
     *
     * @param type 0 断开连接，1 解锁成功，2 正在处理消息
     */
    private void showMessageDialog(int type) {
        if (messageDialogBuilder == null) {
            messageDialogBuilder = new CustomerDialogBuilder(this);
        }
        // Checked after the builder exists, so once the disconnect dialog is up it stays and every
        // other dialog is refused.
        if(disconnectedDialogHadShow){
            return;
        }
        switch (type) {
            case 0:// 提示断开连接
                messageDialogBuilder.setTitle("提示").setMessage("手机与终端已经断开连接，请重新连接")
                        .setCancelable(false).setLeftButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                resetFinish();
                            }
                        }).disableRightButton();
                disconnectedDialogHadShow = true;
                break;
            case 1:// 开锁成功
                messageDialogBuilder.setTitle("提示").setMessage("解锁成功")
                        .setCancelable(false).setLeftButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A status of 32 adds a second, cancelable warning, shown with the
                                // same builder after the first dialog is dismissed.
                                if (originalLockStatus == 32) {
                                    messageDialogBuilder.setTitle("警告")
                                            .setMessage("请尽快恢复终端与平台的通信，否则再次锁车！")
                                            .setCancelable(true)
                                            .setLeftButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).disableRightButton().show();
                                }
                            }
                        }).disableRightButton();
                break;
            case 2:// 正在处理信息，请勿退出页面
                messageDialogBuilder.setTitle("提示").setMessage("终端正在处理消息，请勿退出页面")
                        .setCancelable(false).disableRightButton().disableLeftButton();
                break;
            default:
                break;
        }
        // Every type reaches show(), including an unknown one, which redisplays whatever the
        // builder last held.
        messageDialogBuilder.show();
    }

    /**
     * 关闭消息对话框
     */
    public void dismissMessageDialog(int type) {
        // Type 20 is the only one that passes the disconnect lock; 20 and 2 close the message
        // dialog, 11 closes the password dialog, and other values do nothing.
        if(disconnectedDialogHadShow && type != 20){// 提示断开  的dialog无法关闭
            return;
        }
        switch (type) {
            case 20:
            case 2:
                if (messageDialogBuilder != null && messageDialogBuilder.isShowing()) {
                    messageDialogBuilder.dismiss();
                }
                break;
            case 11:
                if (inputDialogBuilder != null && inputDialogBuilder.isShowing()) {
                    inputDialogBuilder.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the receiver and both listeners stops broadcasts and terminal callbacks from
        // reaching this activity after destruction.
        unregisterReceiver(mReceiver);
        ObdStatusRemind.getInstance().unregisteredLockStatusListener(this);
        ObdStatusRemind.getInstance().unregisteredSuperPassWordCallbackListener(this);
    }

    /**
     * Created in onCreate without a Looper, it handles messages on the UI thread, so the toasts
     * and dialog calls below run there. It drives two retry loops that share one counter and one
     * stop flag.
     */
    private static class MyHandle extends Handler {
        final static int START_TRY = 100;// 启动尝试
        final static int REQUIRE_LOCK_STATUS = START_TRY + 1;// 请求锁车状态
        final static int SEND_SUPER_PASSWORD = START_TRY + 2; // 发送超级密码
        final static int CHANGE_SUPER_PASSWORD = START_TRY + 3; // 发送修改的超级密码
        /**
         * STOP_TRY sets isStop and time to -1, so both loops send nothing at their next message
         * and show no timeout toast; pending lock-status polls are also removed.
         */
        final static int STOP_TRY = START_TRY + 304; // 停止尝试
        /**
         * Both statics are shared across every MyHandle and so across activity instances.
         */
        static long retryDelay = 4000;
        /**
         * Set to true by each terminal callback. START_TRY sets it back to false, so each new
         * request counts down again until the terminal answers.
         */
        static boolean success = false;
        private boolean isStop = false;
        /**
         * Tries left in the current loop; START_TRY resets it to 5 and each unanswered send lowers
         * it by one.
         */
        private int time = 5;
        /**
         * A weak reference lets the activity be collected; each loop step checks get() and sends
         * nothing once it is null.
         */
        private WeakReference<ObdLockStatusActivity> weakReference;

        MyHandle(ObdLockStatusActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_TRY:
                    isStop = true;
                    time = -1;
                    this.removeMessages(REQUIRE_LOCK_STATUS);
                    break;
                case START_TRY:
                    isStop = false;
                    time = 5;
                    success = false;
                    Message newMsg = Message.obtain();
                    newMsg.arg1 = msg.arg1;
                    switch (newMsg.arg1) {
                        case 0:
                            newMsg.what = REQUIRE_LOCK_STATUS;
                            break;
                        case 1:
                            newMsg.what = SEND_SUPER_PASSWORD;
                            break;
                    }
                    sendMessage(newMsg);
                    break;
                // With no answer, sends go out at 0, 4, 8, 12 and 16 s as time drops from 5 to 0;
                // the message at 20 s finds time 0 and shows the timeout toast without
                // rescheduling. Once success is true, the send repeats every 5 s with no limit
                // until removed or stopped.
                case REQUIRE_LOCK_STATUS:
                    if (time > 0 && !isStop && weakReference.get() != null) {
                        weakReference.get().requireLockStatus();
                        if (!success) {
                            --time;
                            sendMessageDelayed(Message.obtain(msg), retryDelay);
                        }else {
                            sendMessageDelayed(Message.obtain(msg), 5000l);
                        }
                    } else if (!isStop && time == 0 && weakReference.get() != null){
                        Toast.makeText(weakReference.get(), "请求超时，请退出重新连接终端1", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Same countdown as lock-status polling, but with a fixed 4000 ms delay instead of
                // retryDelay; on timeout it also closes the password dialog through type 11.
                case SEND_SUPER_PASSWORD:
                    if (time > 0 && !isStop && weakReference.get() != null) {
                        weakReference.get().sendSuperPassWord();
                        if (!success) {
                            --time;
                            sendMessageDelayed(Message.obtain(msg), 4000);
                        }else {
                            sendMessageDelayed(Message.obtain(msg), 5000l);
                        }
                    } else if (!isStop && time == 0 && weakReference.get() != null){
                        Toast.makeText(weakReference.get(), "请求超时，请退出重新连接终端2", Toast.LENGTH_SHORT).show();
                        weakReference.get().dismissMessageDialog(11);
                    }
                    break;
            }
        }
    }

    /**
     * An inner class so it can call showMessageDialog directly; only a DISCONNECTED network state
     * acts, and connecting or other states are ignored.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {// 监听wifi的连接状态
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == NetworkInfo.State.DISCONNECTED) {
                        showMessageDialog(0);//提示手机与终端已经断开连接
                    }
                }
            }
        }
    }

}
