package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.ServiceHistoryMsgCRMAdapter;
import com.prisavel.app.car.entity.GroupChat;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.MessageDirect;
import com.prisavel.app.car.entity.ServiceChatCustomer;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer-service contact list: shows customers and groups with their last message and unread
 * count, and keeps them current from local broadcasts and from results returned by the chat
 * screen.
 */
public class CustomerContactActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView tvTitle;
    private ServiceHistoryMsgCRMAdapter historyMsgCRMAdapter;
    private ServiceCrm serviceAccount;
    private ServiceLoginCRMService loginCRMService;
    private static final String TAG = "CustomerContactActivity";
    private long serviceSelfId;
    private ServiceChatAboutService chatService;
    /**
     * Resolved once when the class loads, so it holds whatever value MessageDirect gives at that
     * moment.
     */
    private static final String DIRECT_MSG_FROM_SERVICE = MessageDirect.getDirectFromService().direct;

    /**
     * Request code for the chat screen; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int OPEN_CHAT_UI = 820;

    /**
     * 监听聊天界面传回的最新的历史消息
     */
    public static final String CUSTOMER_LIST_USER_LAST_MSG = "chat_user_msg";
    /**
     * 客服聊天界面传回的当前客户信息
     */
    public static final String PARAMS_CUSTOMER_INFO = "customer_info";

    /**
     * 客户群聊页面返回的群聊信息
     */
    public static final String PARAMS_GROUP_INFO = "group_info";

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        // These flags live in the receiver and outlast a single broadcast, so every branch that
        // reads them also resets both.
        private boolean hasNewCustomer = false;
        private boolean hasNewMessage = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prisavel.app.car.connection".equals(intent.getAction())) {
                // The unchecked cast fails at runtime if the "NM" extra is not an ArrayList of
                // ServiceChatMessage.
                List<ServiceChatMessage> messages = (ArrayList<ServiceChatMessage>) intent.getSerializableExtra("NM");
                if (messages == null || messages.size() <= 0) {
                    return;
                }

                for (ServiceChatMessage chatMessage : messages) {

                    // Messages with no session key cannot be matched to a list row, so they are
                    // skipped.
                    final String sessionKey = ServiceChatMessage.findSessionKey(chatMessage);
                    if (sessionKey == null) {
                        continue;
                    }
                    //忽略已打开用户的消息提醒
                    if (sessionKey.equals(hasOpenSessionKey)) {
                        continue;
                    }
                    // A position of -1 means the session has no row yet; any other value means the
                    // row exists and only needs refreshing.
                    if (historyMsgCRMAdapter.getUserPosition(sessionKey) > -1) {

                        hasNewMessage = true;
                        Object[] objs = LongConnectionService.getUnreadCountAndLastMsg(sessionKey);
                        // Rows are updated only when the service returns exactly two values: the
                        // unread count first, then the last message.
                        if (objs != null && objs.length == 2) {
                            historyMsgCRMAdapter.refreshLastMsgAndUnreadCount(sessionKey, (Integer) objs[0], (ServiceChatMessage) objs[1]);
                        }
                    } else { //新用户发来消息
                        hasNewCustomer = true;
                    }
                }
                // A message from an unknown session reloads the whole list, which also covers
                // every known row in the batch, so both flags are cleared and the local refresh
                // below is skipped.
                if (hasNewCustomer) {
                    hasNewMessage = false;
                    hasNewCustomer = false;
                    getHistoryAndMessage(false);
                }
                if (hasNewMessage) {
                    historyMsgCRMAdapter.refreshList();
                    historyMsgCRMAdapter.notifyDataSetChanged();
                    hasNewMessage = false;
                    hasNewCustomer = false;
                }
            } else {
                // Every other registered action is treated as a group broadcast carrying a
                // GroupChat under "NMG".
                GroupChat groupChat = intent.getParcelableExtra("NMG");
                handleGroupInfoChange(groupChat);
            }
        }
    };

    private void handleGroupInfoChange(GroupChat groupChat) {

        if (groupChat == null) {
            return;
        }
        switch (groupChat.getMessageCode()) {

            // Code 5003 removes the group's row from the list.
            case 5003:
                historyMsgCRMAdapter.removeHistoryMessage(GroupChat.getGroupSessionKey(groupChat), true);
                break;
            case 5004:
                // Code 5004 reloads the list only when the group has no row yet, so a group that
                // is already shown causes no extra request.
                if (historyMsgCRMAdapter.getUserPosition(GroupChat.getGroupSessionKey(groupChat)) == -1) {
                    getHistoryAndMessage(false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_contact);
        chatService = AndroidApplication.getApplication().getService(ServiceChatAboutService.class);
        loginCRMService = AndroidApplication.getApplication().getService(ServiceLoginCRMService.class);
        serviceAccount = loginCRMService.getServiceAccount();
        if (serviceAccount != null) {
            serviceSelfId = serviceAccount.getAdminid();
        }
        initWidget();
        // Passes true, which the reload on incoming broadcasts does not (they pass false); what
        // that does is set by disableLoadingView.
        getHistoryAndMessage(true);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("com.prisavel.app.car.connection");
        intentFilter.addAction("com.prisavel.app.car.connection.group");
        // The receiver is registered after initWidget, so the adapter it uses always exists by the
        // time a broadcast arrives.
        localBroadcastManager.registerReceiver(msgReceiver, intentFilter);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Returning to this screen means no chat is open, so messages for the last opened session
        // count as unread again.
        hasOpenSessionKey = null;
        LongConnectionService.startShowNotification();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (msgReceiver != null) {
            // Pairs with the registration in onCreate; without it the receiver would keep a
            // reference to this finished activity.
            localBroadcastManager.unregisterReceiver(msgReceiver);
        }
    }

    private void initWidget() {
        listView = (ListView) findViewById(R.id.contactlist);
        historyMsgCRMAdapter = new ServiceHistoryMsgCRMAdapter(this);
        listView.setAdapter(historyMsgCRMAdapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right_button_item).setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.title);

        if (serviceAccount != null) {
            //设置客服昵称
            String nickName = null;
            if (TextUtils.isEmpty(serviceAccount.getNickname())) {
                nickName = serviceAccount.getName();
            } else {
                nickName = serviceAccount.getNickname();
            }
            // The title falls back from nickname to name to the numeric admin id, so it is never
            // left with only the greeting.
            tvTitle.setText((!TextUtils.isEmpty(nickName) ? "欢迎您，" + nickName : "欢迎您，" + String.valueOf(serviceAccount.getAdminid())));

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                finish();

                break;
            case R.id.right_button_item:   //客服主动退出登录
                // The long connection is stopped before logging out, so no more pushes arrive for
                // the account that is leaving.
                LongConnectionService.stopLongConnectionService(getApplicationContext());
                logoutInServer();
                finish();
                break;
        }
    }

    /**
     * Session key of the chat opened from this list; broadcasts for it are ignored while it is
     * open, and onActivityResult uses it to find the row to update.
     */
    private String hasOpenSessionKey;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

        if (serviceAccount != null) {

            Intent intent = new Intent(this, ServiceChatCRMActivity.class);
            HistoryMessage hm = (HistoryMessage) historyMsgCRMAdapter.getItem(position);
            // A row without a customer cannot build the chat parameters, so the user only gets a
            // toast.
            if (hm.getCustomer() == null) {
                Toast.makeText(CustomerContactActivity.this, "客户信息错误，无法发起聊天", Toast.LENGTH_SHORT).show();
            } else {
                // Unread state is cleared in the row, in the service counter and in notifications
                // before the chat opens, so the badge and the system tray match.
                hm.setNoReadCount(0);
                hasOpenSessionKey = HistoryMessage.findSessionKey(hm);
                LongConnectionService.clearUnreadCount(hasOpenSessionKey);
                LongConnectionService.clearNotificationBy(hasOpenSessionKey, this);
                LongConnectionService.stopShowNotificationById(hasOpenSessionKey);

                // The chat screen reads these by position: admin id, enterprise code, customer
                // user id, seq.
                ArrayList<String> params = new ArrayList<String>();
                params.add(String.valueOf(serviceAccount.getAdminid()));
                params.add(serviceAccount.getEnterpriseCode());
                params.add(hm.getCustomer().getUserId());
                params.add(serviceAccount.getSeq());
                intent.putExtra("PARAMS", params);
                intent.putExtra("params1", (Parcelable) hm.getCustomer());
                intent.putExtra("params3", (Parcelable) hm.getGroupChat());
                startActivityForResult(intent, OPEN_CHAT_UI);
                historyMsgCRMAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (requestCode == OPEN_CHAT_UI) {
                if (data != null) {

                    ServiceChatMessage msg = (ServiceChatMessage) data.getSerializableExtra(CUSTOMER_LIST_USER_LAST_MSG);
                    GroupChat groupChat = data.getParcelableExtra(PARAMS_GROUP_INFO);
                    ServiceChatCustomer serviceCustomer = data.getParcelableExtra(PARAMS_CUSTOMER_INFO);

                    // A result with no message or no user id leaves the list unchanged.
                    if (msg == null || TextUtils.isEmpty(msg.getUserid())) {
                        return;
                    }
                    final int firstPosition = historyMsgCRMAdapter.getUserPosition(hasOpenSessionKey);
                    if (firstPosition > -1) {
                        String afterSessionKey;
                        if (groupChat != null && groupChat.isGroup()) { //如果组聊，则在session后面加上 组id
                            // A group session key is "userid#groupSession", for example "u1#g9"; a
                            // single chat uses the user id alone.
                            afterSessionKey = msg.getUserid() + "#" + groupChat.getIdtIMSession();
                        } else { // 普通会话随着消息改变session不改变
                            afterSessionKey = msg.getUserid();
                        }
                        // The row found under the old key is updated and its key moved to
                        // afterSessionKey, because a group session key can change while the chat
                        // is open.
                        historyMsgCRMAdapter.refreshLastMessage(firstPosition, hasOpenSessionKey, afterSessionKey, msg, groupChat);

                        historyMsgCRMAdapter.refreshList();
                        historyMsgCRMAdapter.notifyDataSetChanged();
                    } else {
                        String afterSessionKey;
                        if (groupChat != null && groupChat.isGroup()) { //如果组聊，则在session后面加上 组id
                            afterSessionKey = msg.getUserid() + "#" + groupChat.getIdtIMSession();
                        } else { // 普通会话随着消息改变session不改变
                            afterSessionKey = msg.getUserid();
                        }

                        // When the old key has no row, the row is looked up under the new key.
                        // firstPosition is still -1 at this point and is passed as it is.
                        if (historyMsgCRMAdapter.getUserPosition(afterSessionKey) > -1) {
                            historyMsgCRMAdapter.refreshLastMessage(firstPosition, afterSessionKey, afterSessionKey, msg, groupChat);
                            historyMsgCRMAdapter.refreshList();
                            historyMsgCRMAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取历史聊天用户及其最新消息
     */
    private void getHistoryAndMessage(boolean openLoadView) {

        if (serviceAccount != null) {
            // Fetches the full contact list with the last messages in the background; an empty
            // result replaces nothing and only shows a toast.
            new ApiInvocationTask<Void, List<HistoryMessage>>(this) {
                @Override
                protected List<HistoryMessage> doInBackgroundInternal(Void... params) {
                    return chatService.getHistoryRosterAndMessage(String.valueOf(serviceAccount.getAdminid()), serviceAccount.getEnterpriseCode());
                }

                @Override
                protected void onPostExecuteInternal(List<HistoryMessage> historyMessages) {
                    super.onPostExecuteInternal(historyMessages);
                    if (historyMessages != null && historyMessages.size() > 0) {
                        historyMsgCRMAdapter.setHistoryMessages(historyMessages);
                        historyMsgCRMAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(CustomerContactActivity.this, "暂无历史聊天用户", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onInvocationFailed(String reason, String errorMessage) {
                    super.onInvocationFailed(reason, errorMessage);
                    Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();

                }
            }.disableLoadingView(openLoadView).execute();
        }
    }

    private void logoutInServer() {

        // Logs out on the server, then locally, in that order, off the UI thread.
        new ApiInvocationTask<Void, Void>(this) {

            @Override
            protected Void doInBackgroundInternal(Void... params) {

                loginCRMService.logoutInServer();
                loginCRMService.logout();
                return null;
            }
        }.disableLoadingView(false).execute();

    }
}
