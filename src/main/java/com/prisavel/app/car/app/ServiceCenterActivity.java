package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.adapter.ServiceListAdapter;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.prisavel.app.car.xmpp.XmppHelp;
import com.prisavel.app.car.xmpp.XmppMessageListener;
import com.prisavel.app.car.xmpp.XmppService;
import com.prisaren.util.BitmapCache;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceCenterActivity extends HeaderActivity implements MySwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {


    private ListView list;
    private ServiceListAdapter adapter;
    private final static int OPEN_CHAT_UI = 100;


    private CustomerChatAboutService customerChatAboutService;
    private AccountService accountService;
    private MySwipeRefreshLayout swipe;
    private CustomerDialogBuilder customerDialogBuilder;


    //客户聊天的几个标识  由于用到了回调，这里用数组多包含一个类型
    private String[] serviceIdentity = new String[]{"", "", ""};
    private XmppService xmppService;
    public final static String SERVICE_LIST_USER_LAST_MSG = "chat_user_msg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_header_chat_user);
        customerChatAboutService=AndroidApplication.getApplication().getService(CustomerChatAboutService.class);
        xmppService = AndroidApplication.getApplication().getService(XmppService.class);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.service_center);
        findViewById(R.id.iv_ask).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);

        list = (ListView) findViewById(R.id.service_list);
        adapter = new ServiceListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        swipe = (MySwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setSp(getSharedPreferences("link_pref", Context.MODE_PRIVATE));
        swipe.setLastTimePrefName("pref_last_service_center");
        loadData(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.iv_ask:
                Intent questionIntent = new Intent(this, QuestionsActivity.class);
                this.startActivity(questionIntent);
                break;
            case R.id.tv_close:
                showCloseDialog();
                break;
        }
    }

    private void showCloseDialog() {
        if (customerDialogBuilder == null) {
            customerDialogBuilder = new CustomerDialogBuilder(this);
            customerDialogBuilder.setTitle("提示").setMessage("关闭将会释放客服资源，确定释放?").setCancelable(true).setRightButton("取消", null).setLeftButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    customerChatAboutService.releaseService(accountService.getUcUserIdOfCurrentUser());
                    dialog.dismiss();
                    finish();
                }
            });
        }
        customerDialogBuilder.show();
    }

    @Override
    protected int getCoverView() {
        if (!NetworkUtil.isConnectingInternet(this)) {
            return R.layout.layout_network_useless;
        }
        return super.getCoverView();
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    private void loadData(boolean isNeed) {
        new ApiInvocationTask<Void, List<AdminListMessage>>(this) {
            @Override
            protected List<AdminListMessage> doInBackgroundInternal(Void... params) {
                String enterpriseId = accountService.getUcUserIdOfCurrentUser();
                List<AdminListMessage> adminListMessages = customerChatAboutService.queryAdminList(enterpriseId, 0);
                return adminListMessages;
            }

            @Override
            protected void onPostExecuteInternal(List<AdminListMessage> adminListMessages) {
                super.onPostExecuteInternal(adminListMessages);
                list.setEmptyView(findViewById(R.id.empty));
                if (adminListMessages != null && adminListMessages.size() > 0) {
                    for (int i = adminListMessages.size() - 1; i >= 0; i--) {
                        AdminListMessage m = adminListMessages.get(i);
                        if (m != null)
                            m.setRefreshTime(System.currentTimeMillis());
                    }
                    adapter.setItems(adminListMessages);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(ServiceCenterActivity.this, "暂无历史聊天客服", Toast.LENGTH_LONG).show();
                }
                swipe.setRefreshing(false);
            }

            @Override
            protected void onInvocationFailed(String exeptionCode, String message) {
                super.onInvocationFailed(exeptionCode, message);
                swipe.setRefreshing(false);
                Toast.makeText(ServiceCenterActivity.this, getString(R.string.get_service_list_error_format, message), Toast.LENGTH_LONG).show();
            }
        }.disableLoadingView(isNeed).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationUtil.startNotificationByKey();
        xmppService.addMessageListener(msgListener);// 添加message监听
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 获取客服企业标识
     *
     * @param mJid
     * @return
     */
    private static String getServiceEnterpriseCode(String mJid) {
        String code = "";
        if (mJid != null && mJid.contains("@") && mJid.contains("_")) {
            int st = mJid.lastIndexOf("_");
            int ed = mJid.lastIndexOf("@");
            code = mJid.substring(st + 1, ed).toUpperCase();
        }
        return code;
    }

    // 获取客服角色名
    private String getServiceRoleNameByExtraText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                JsonNode node = ObjectMapperHelper.getObjectMapper().readTree(text).get("seatName");
                return node == null ? null : node.asText();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    private XmppMessageListener msgListener = new XmppMessageListener() {
        @Override
        public void onMessageNotify(SEIMSdk.SEIMMessageListener.MessageResponse responses) {
        }

        @Override
        public void onNewMessageNotify(List<SEIMMessage> responses) {
            if (responses == null || responses.size() == 0) {
                return;
            }
            boolean isNot = false;// true 表示.需刷新
            String currentUserName = accountService.getUcUserIdOfCurrentUser() + "@suneeedev";// 当前用户
            for (SEIMMessage msgObject : responses) {
                if (msgObject.cmUserJid.equals(serviceIdentity[0]) && serviceIdentity[1].equals(getServiceRoleNameByExtraText(msgObject.text))) {
                    continue;
                }
                if (!msgObject.cmOwner.equals(currentUserName)) {
                    continue;
                }
                ServiceChatMessage serviceChatMessage = new ServiceChatMessage();
                serviceChatMessage.setTimestamp(msgObject.sendtime);
                serviceChatMessage.setDirect("2");
                if (TextUtils.isEmpty(msgObject.mimeType)) {
                    serviceChatMessage.setContent(msgObject.cmBody);
                } else {
                    serviceChatMessage.setContent(msgObject.downloadURL + msgObject.key);
                    serviceChatMessage.setFileLocalPath(msgObject.fileLocalPath);
                }
                switch (msgObject.cmType) {
                    case 1:
                        serviceChatMessage.setType("text");
                        break;
                    case 2:
                        serviceChatMessage.setType("img");
                        break;
                    case 3:
                        serviceChatMessage.setType("audio");
                        break;
                    case 5:
                        serviceChatMessage.setType("file");
                        serviceChatMessage.setFilename(msgObject.name);
                        break;
                }
                String roleName = getServiceRoleNameByExtraText(msgObject.text);
                adapter.refreshNotReadCountAndMsg(getServiceEnterpriseCode(msgObject.cmUserJid), roleName, serviceChatMessage);
                isNot = true;
            }
            if (isNot) {
                adapter.resortList();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        xmppService.removeMessageListener(msgListener);
        BitmapCache.cleanCache();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        AdminListMessage adminListMessage = adapter.getItem(position);
        if (adminListMessage == null || adminListMessage.getAdminInfo() == null) {
            return;
        }
        //将未读消息设为0
        adminListMessage.setNotReadCount(0);
        serviceIdentity[0] = adminListMessage.getAdminInfo().getServiceId() + "@suneeedev";
        serviceIdentity[1] = adminListMessage.getAdminInfo().getRoleName();
        serviceIdentity[2] = adminListMessage.getAdminInfo().getEnterpriseCode();
        intent = new Intent(this, ServiceChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("adminListMessage", adminListMessage);
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        startActivityForResult(intent, OPEN_CHAT_UI);

        String key = serviceIdentity[0] + serviceIdentity[1];
        NotificationUtil.clearMsgCountByKey(key);
        NotificationUtil.removeNotificationByKey(key,this);
        NotificationUtil.stopNotificationByKey(key);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == OPEN_CHAT_UI) {
            if (data != null) {
                ServiceChatMessage message = (ServiceChatMessage) data.getSerializableExtra(SERVICE_LIST_USER_LAST_MSG);
                if (message != null) {
                    adapter.refreshLastMsg(serviceIdentity[2], serviceIdentity[1], message);
                    adapter.resortList();
                    adapter.notifyDataSetChanged();
                }
            }
            serviceIdentity[2] = "";
            serviceIdentity[1] = "";
            serviceIdentity[0] = "";
        }
    }

    public static void startActivityAfterCheckLogin(final Activity context) {
        CheckLoginView.checkLogin(context, new CheckLoginView.OnLoginListener() {
            @Override
            public void loginFail(String err_msg) {

            }

            @Override
            public void loginSuccess() {
                context.startActivity(new Intent(context, ServiceCenterActivity.class));
            }

            @Override
            public void ResetPwdCall() {

            }

            @Override
            public void onBack() {

            }
        });
    }

    //发送离线消息
    private void sendLeaveMsgToXmpp(Map<String, String[]> seatAndContentMap) {
        if (seatAndContentMap == null || seatAndContentMap.size() == 0) {
            return;
        }
        Collection<String[]> collection = seatAndContentMap.values();
        String[] seatToContent = null;
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            seatToContent = (String[]) iterator.next();
            if (seatToContent.length >= 2) {
                XmppHelp.sendLeaveMessageToXmpp(seatToContent[0], seatToContent[1]);
            }
        }
        seatAndContentMap.clear();
    }
}
