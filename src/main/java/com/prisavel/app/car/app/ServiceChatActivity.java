/*
 * Runs a customer-service chat screen between the logged-in user and one service seat, using the
 * XMPP-based SEIMSdk. onCreate resolves the seat JID, enterprise code and seat name from either an
 * AdminListMessage extra or a web-call string list, sends a welcome message, then loads history
 * pages into the ServiceChatCRMAdapter through CustomerChatAboutService. Live traffic reaches
 * msgListener, which is registered in onResume and removed in onPause; it asks the SDK for recent
 * messages and merges them into the adapter by message id. Text goes straight to XmppService,
 * while pictures, files and voice recordings are wrapped in SEIMFileTransferInfo and sent on a
 * background task. Leaving by back marks the conversation read and returns the last message and
 * list position to the caller.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.adapter.ServiceChatCRMAdapter;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ChatEmoji;
import com.prisavel.app.car.entity.ChatMsgSendStatus;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceInfoCrm;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FaceConversionUtil;
import com.prisavel.app.car.util.File2Util;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.MediaRecorderButton;
import com.prisavel.app.car.util.PhotoUtil;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.BoldTextSpan;
import com.prisavel.app.car.view.CountRecorderDialogBuilder;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisavel.app.car.view.FaceRelativeLayout;
import com.prisavel.app.car.view.KeyboardLayout;
import com.prisavel.app.car.view.MsgListView;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.prisavel.app.car.xmpp.XmppHelp;
import com.prisavel.app.car.xmpp.XmppMessageListener;
import com.prisavel.app.car.xmpp.XmppService;
import com.prisaren.util.PictureUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.utils.MimeTypeUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 客服聊天
 */
@SuppressLint("ClickableViewAccessibility")
public class ServiceChatActivity extends HeaderActivity implements View.OnClickListener,
        MsgListView.MsgListViewListener, MediaRecorderButton.RecorderFinishListener,
        XmppService.OnSEIMLoginSuccessListener {
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_JID = "userJid";
    /**
     * String list read by index in onCreate: 0 is the enterprise code, 1 the seat name, 2 the
     * business type, 3 the business id and 4 the source URL; any missing tail is left null.
     */
    public static final String EXTRA_WEB_CALL_PARAMS = "WEB_CALL_PARAMS";

    private static final String TITLE = "小翌服务";
    private static final String TAG = ServiceChatActivity.class.getSimpleName();
    /**
     * Request codes are routed in onActivityResult: gallery and camera results go to sendPicture,
     * file-picker results are split between pictures and plain files.
     */
    private static final int REQUEST_CODE_GET_PICTURE = 1;
    private static final int REQUEST_CODE_TAKE_PICTURE = 2;
    private static final int REQUEST_CODE_SEND_FILE = 3;
    
    private static final int MSG_LOAD_SIZE = 20;
    private int currentPage = 0;
    /**
     * The user's own JID is the part of the XMPP user id before '@' plus the fixed suffix;
     * incoming messages whose cmUserJid equals it are treated as the user's own.
     */
    private String userJid;
    private String userName;
    private String servicePhone;
    private String enterpriseCode;
    /**
     * Seat name that filters incoming traffic: a seat message is shown only when the seatName in
     * its extra JSON equals this value.
     */
    private String serviceRoleName;
    /**
     * Every outgoing message, every SDK query and the notification key are addressed with this
     * seat JID.
     */
    private String serviceUserJid;
    private List<SEIMMessage> messages;
    private XmppService xmppService;
    private MsgListView chatListView;
    private ServiceChatCRMAdapter chatCRMAdapter;
    private Button picButton, sendButton;
    private TextView takePicTextView, photoTextView, sendFileTextVew;
    private EditText msgInput;
    private SharedPreferences sp;
    private ImageView emojiButton, videoButton, keyboardButton;
    private LinearLayout picUploadLayout;
    private KeyboardLayout rootLayout;
    private CountRecorderDialogBuilder countBuilder;
    private MediaRecorderButton videoInput;
    private FaceRelativeLayout faceChooseLayout;
    private Account account;
    /**
     * Position read from the launch intent and handed back unchanged in the result when the screen
     * closes.
     */
    private int position;
    private CustomerChatAboutService customerChatAboutService;
    private String ucUserId;
    /**
     * History paging cursor: "0" asks for the newest page, and each non-empty page moves the
     * cursor to the idtImRecord of that page's last record, so the next pull-down fetches the page
     * after it.
     */
    private String lastQueryId = "0";
    private AccountService accountService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the screen was opened from web-call params; the first message notification resets
     * the title and clears it, so that happens only once.
     */
    private boolean webOpen = false;

    /**
     * Opens the chat with fixed web-call params, so onCreate takes the web branch: element 0
     * becomes the enterprise code and "售后" the seat name. The key literal matches
     * EXTRA_WEB_CALL_PARAMS, and starting the screen is left to LoginActivity.openLoginAfter.
     */
    public static void startActivityAfterCheckLogin( Activity context) {
    	Intent intent = new Intent(context, ServiceChatActivity.class);
    	 ArrayList<String> list = new ArrayList<>();
         list.add("201709270000001");
         list.add("售后");
    	intent.putExtra("WEB_CALL_PARAMS", list);
    	LoginActivity.openLoginAfter(context, intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_chat);
        // Recording permission is needed for voice messages; if it is refused, onPermissionsFail
        // shows a toast and finishes the screen.
        requestPermissions(Manifest.permission.RECORD_AUDIO);
        
        customerChatAboutService = AndroidApplication.getApplication().getService(CustomerChatAboutService.class);
        xmppService = AndroidApplication.getApplication().getService(XmppService.class);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);

        // For example, a user id of "u1@host" gives ucUserId "u1" and userJid "u1@suneeedev";
        // history queries and read-status updates both use ucUserId.
        ucUserId = getUcUserId(xmppService.getUserId());
        userJid = ucUserId + "@suneeedev";

        Intent intent = getIntent();
        AdminListMessage message = intent.getParcelableExtra("adminListMessage");
        position = intent.getIntExtra("position", -1);
        ArrayList<String> webParams = intent.getStringArrayListExtra(EXTRA_WEB_CALL_PARAMS);
        String accountNum = accountService.getAccountNumSmartly();
        // TreeMap keeps the welcome parameters sorted by key; they become the payload of the
        // welcome message sent below.
        Map<String, String> paramsMsg = new TreeMap<>();
        // Admin-list launch: phone, enterprise code, seat name and seat JID all come from the
        // admin info, and the JID is built from its service id.
        if (message != null && message.getAdminInfo() != null) {
            servicePhone = message.getAdminInfo().getServicePhone();
            enterpriseCode = message.getAdminInfo().getEnterpriseCode();
            serviceRoleName = TextUtils.isEmpty(message.getAdminInfo().getRoleName()) ? "" : message.getAdminInfo().getRoleName();
            serviceUserJid = message.getAdminInfo().getServiceId() + "@suneeedev";
        }

        // A web-call launch overrides the enterprise code, seat name and seat JID, even when an
        // admin message was also passed.
        if (webParams != null && webParams.size() > 0) {
            webOpen = true;
            enterpriseCode = webParams.get(0);

            String seatName = null;
            String biztype = null;
            String bizid = null;
            String sourceurl = null;

            // Nested size checks read only the elements present, so a two-element list sets
            // seatName and leaves biztype, bizid and sourceurl null.
            if (webParams.size() > 1) {
                seatName = webParams.get(1);
                if (webParams.size() > 2) {
                    biztype = webParams.get(2);
                    if (webParams.size() > 3) {
                        bizid = webParams.get(3);
                        if (webParams.size() > 4) {
                            sourceurl = webParams.get(4);
                        }
                    }
                }
            }
            serviceRoleName = TextUtils.isEmpty(seatName) ? "" : seatName;
            // The seat JID is derived from the lowercased enterprise code; for example "ABC" gives
            // "c_abc@suneeedev".
            serviceUserJid = "c_" + enterpriseCode.toLowerCase() + "@suneeedev";
            // biztype and bizid are sent only as a pair, and the literal "undefined" that a web
            // page may pass counts as missing.
            if (!(TextUtils.isEmpty(biztype) || "undefined".equals(biztype))) {
                if (!(TextUtils.isEmpty(bizid) || "undefined".equals(bizid))) {
                    paramsMsg.put("biztype", biztype);
                    paramsMsg.put("bizid", bizid);
                }
            }
            if (!TextUtils.isEmpty(sourceurl)) {
                // The source URL is Base64-encoded from its bytes in the platform default charset
                // before being placed in the welcome parameters.
                paramsMsg.put("sourceurl", Base64.encodeToString(sourceurl.getBytes(), Base64.DEFAULT));
            }
        }
        // initView runs only after enterpriseCode and serviceRoleName are resolved, because the
        // adapter and queryServiceInfo both take these values.
        initView();

        // These three keys are added in every launch mode, after any web-only keys, and the map
        // goes to the seat JID as the welcome message.
        paramsMsg.put("source", "android");
        paramsMsg.put("account", accountNum);
        paramsMsg.put("seatName", serviceRoleName);
        XmppHelp.sendWelcomeMessageToXmpp(serviceUserJid, paramsMsg);

        // While the SDK is still logging in, the login callback retitles the screen and reloads
        // history; the listener is removed again in onDestroy.
        if (!SEIMSdk.isAuthenticated()) {
            xmppService.addOnSEIMLoginSuccessListener(this);
        }
        setTitle(SEIMSdk.isAuthenticated() ? TITLE : TITLE + "(未连接)");

        // The notification key is the seat JID followed by the seat name, and the same key clears
        // the count, removes the notification and stops notifying.
        cleanNotificationByKey(serviceUserJid + serviceRoleName);

        // First history load; the "0" cursor makes the result replace the list and scroll it to
        // the bottom.
        queryHistoryMessage(lastQueryId);
    }

    @Override
    public void onPermissionsFail() {
    	 // Without recording permission the screen closes right after this toast.
    	 Toast.makeText(this, "小翌服务需要录音权限", Toast.LENGTH_SHORT).show();
        this.finish();
    }
    
    private String getUcUserId(String idAnonymously) {
        String ucUserId;
        if (TextUtils.isEmpty(idAnonymously))
            ucUserId = "";
        else {
            int i = idAnonymously.indexOf("@");
            if (i <= 0) {
                ucUserId = "";
            } else
                ucUserId = idAnonymously.substring(0, i);
        }

        return ucUserId;
    }

    /**
     * Builds a flat JSON object by hand. Pairs go through a HashMap, so a repeated key keeps its
     * last value and key order follows the map; values are written between quotes as they are. For
     * example [seatName,A],[type,leave] gives {"seatName":"A","type":"leave"} in some key order.
     */
    private String getWelcomeMsg(List<String[]> list) {
        Map<String, String> map = new HashMap<String, String>();
        for (String[] s : list) {
            map.put(s[0], s[1]);
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        boolean notFirst = false;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (notFirst) {
                builder.append(",");
            }
            notFirst = true;
            builder.append("\"").append(entry.getKey()).append("\"").append(":");
            builder.append("\"").append(entry.getValue()).append("\"");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Sends a custom message of type "leave", carrying the current seat name, to the seat JID.
     */
    private void sendLeaveMsgToServer() {
        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[] { "seatName", serviceRoleName });
        params.add(new String[] { "type", "leave" });
        xmppService.sendCustomMessage(serviceUserJid, getWelcomeMsg(params));
    }

    /**
     * The key must match the one notifications were filed under, which is seat JID plus seat name
     * in onCreate.
     */
    private void cleanNotificationByKey(String key) {
        /* 清除该聊天对象的消息数目 */
        NotificationUtil.clearMsgCountByKey(key);
        /* 清除通知栏的通知 */
        NotificationUtil.removeNotificationByKey(key, this);
        /* 停止通知 */
        NotificationUtil.stopNotificationByKey(key);
    }

    /**
     * Sets up the views and their listeners. If the admin info already supplied a phone, the call
     * button appears at once; otherwise queryServiceInfo fetches the phone and logo asynchronously
     * and adds the button later.
     */
    private void initView() {
        countBuilder = new CountRecorderDialogBuilder(this);

        if (!TextUtils.isEmpty(servicePhone)) {
            setRightButton(R.drawable.icon_call_2);
        } else {
            queryServiceInfo(enterpriseCode, serviceRoleName);
        }

        chatListView = (MsgListView) findViewById(R.id.chat_list);
        // The adapter is built with the enterprise code, so this must follow the code's resolution
        // in onCreate.
        chatCRMAdapter = new ServiceChatCRMAdapter(this, false, enterpriseCode);
        chatListView.setAdapter(chatCRMAdapter);
        // Pull-up loading is off; older history is loaded only by pull-down, through onRefresh.
        chatListView.setPullLoadEnable( false);
        chatListView.setXListViewListener(this);
        // Touching the list closes the attach and emoji panels and hides the keyboard; returning
        // false lets the list still scroll.
        chatListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (picUploadLayout != null) {
                    picUploadLayout.setVisibility(View.GONE);
                }
                // faceChooseLayout is assigned further down in initView, and touches can only
                // arrive after initView has finished.
                if (faceChooseLayout.getVisibility() == View.VISIBLE) {
                    faceChooseLayout.setVisibility(View.GONE);
                }

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                return false;
            }
        });

        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        picButton = (Button) findViewById(R.id.pic_upload);
        picButton.setOnClickListener(this);
        photoTextView = (TextView) findViewById(R.id.photo);
        photoTextView.setOnClickListener(this);
        takePicTextView = (TextView) findViewById(R.id.take_picture);
        takePicTextView.setOnClickListener(this);
        sendFileTextVew = (TextView) findViewById(R.id.file_send);
        sendFileTextVew.setOnClickListener(this);

        videoButton = (ImageView) findViewById(R.id.video_icon);
        videoButton.setOnClickListener(this);
        keyboardButton = (ImageView) findViewById(R.id.keyboard_icon);
        keyboardButton.setOnClickListener(this);
        emojiButton = (ImageView) findViewById(R.id.emoji);
        emojiButton.setOnClickListener(this);
        videoInput = (MediaRecorderButton) findViewById(R.id.video_btn);
        // The countdown dialog opens when recording starts and is updated or closed from the
        // counts passed to onEnd.
        videoInput.setRecorderStatusListener(new MediaRecorderButton.RecorderStatusListener() {
            @Override
            public void onStart(int statusCode) {
                countBuilder.show();
                Toast.makeText(ServiceChatActivity.this, "开始录音", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEnd(int lastTimeCount) {
                // Counts 260, 270 and 280 close the countdown dialog; any other value is shown in
                // the dialog as the remaining time, for example 10 shows "10".
                if (260 == lastTimeCount
                        || 280 == lastTimeCount
                        || 270 == lastTimeCount) {
                    if(countBuilder.isShow()) {
                        countBuilder.demiss();
                    }
                } else {
                    countBuilder.setTvContentText(String.valueOf(lastTimeCount));
                }

                // 10 warns that 50 seconds are recorded and the message sends itself in 10 more,
                // 260 reports that it was sent automatically, and 270 reports that the recording
                // was too short.
                switch (lastTimeCount) {
                case 10:
                    Toast.makeText(ServiceChatActivity.this, "录音50秒啦，10秒后自动发送", Toast.LENGTH_SHORT).show();
                    break;
                case 260:
                    Toast.makeText(ServiceChatActivity.this, "录音已经自动发送", Toast.LENGTH_SHORT).show();
                    break;
                case 270:
                    Toast.makeText(ServiceChatActivity.this, "讲话时间太短啦！", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        });

        // The text watcher swaps between the send button and the picture button as the input
        // becomes empty or non-empty.
        msgInput = (EditText) findViewById(R.id.msg_input);
        msgInput.setOnClickListener(this);
        msgInput.addTextChangedListener(textWatcher);
        picUploadLayout = (LinearLayout) findViewById(R.id.pic_upload_layout);

        faceChooseLayout = (FaceRelativeLayout) findViewById(R.id.ll_facechoose);
        faceChooseLayout.setOnItemClickListener(new FaceRelativeLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int i, ChatEmoji emoji) {
                // Delete item: if the text ends in ']' and the cursor is at the end, everything
                // from the last '[' to the cursor is removed as one emoji token. For example, with
                // "hi[smile]" and the cursor at 9, the '[' is at 2, so 7 characters (2..9) go.
                // Otherwise only the character before the cursor is deleted.
                if (emoji.getId() == R.drawable.face_del_icon) {
                    int selectionStart = msgInput.getSelectionStart();
                    int length = 0;
                    String body = msgInput.getText().toString();
                    if (selectionStart > 0) {
                        String tempStr = body.substring(selectionStart - 1);
                        if ("]".equals(tempStr) && body.lastIndexOf("[") >= 0) {
                            int index = body.lastIndexOf("[");
                            length = selectionStart - index;
                            msgInput.getText().delete(selectionStart - length, selectionStart);
                            return;
                        }
                        msgInput.getText().delete(selectionStart - 1, selectionStart);
                    }
                }
                // Emojis are inserted as spannable images built by FaceConversionUtil from the
                // drawable id and the emoji's character code.
                if (!TextUtils.isEmpty(emoji.getCharacter())) {
                    SpannableString ss = FaceConversionUtil.getInstace().addFace(ServiceChatActivity.this,
                            emoji.getId(), emoji.getCharacter());
                    msgInput.append(ss);
                }
            }
        });
        rootLayout = (KeyboardLayout) findViewById(R.id.root);

        // The current account supplies the user's portrait, which queryServiceInfo passes to the
        // adapter together with the seat logo.
        account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The finish listener is attached in onStart, so a finished recording is delivered to
        // onRecorderFinish.
        videoInput.setFinishListener(this);
    }

    @Override
    public void onRecorderFinish(int statusCode, String savePath, String lastTimeCount) {
        // Only status 209 sends the saved file as a voice message; every other status is ignored.
        switch (statusCode) {
        case 209:
            sendAudioMessage(savePath, lastTimeCount);
            break;
        }
    }

    /**
     * Loads one page of history older than the idtImRecord cursor on a background task, where "0"
     * means the newest page. The result either replaces the list (first page) or is added to it,
     * and each page also starts downloads for its attached files.
     */
    private void queryHistoryMessage(final String idtImRecord) {
        new ApiInvocationTask<Void, List<ServiceChatMessage>>(this) {
            @Override
            protected List<ServiceChatMessage> doInBackgroundInternal(Void... voids) {
                return customerChatAboutService.queryHistoryMessage(ucUserId, enterpriseCode, idtImRecord,
                        serviceRoleName);
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceChatMessage> serviceChatMessages) {
                super.onPostExecuteInternal(serviceChatMessages);

                // The first row is checked for the NO_MORE placeholder so it is never added twice.
                ServiceChatMessage firstMessage = chatCRMAdapter.getItem(0);
                // An empty or null page becomes a single NO_MORE row reading "您没有历史消息了", unless
                // that row is already at the top, in which case the list is left as it is.
                if (serviceChatMessages == null || serviceChatMessages.size() <= 0) {
                    if (firstMessage != null && "NO_MORE".equals(firstMessage.getType())) {
                        return;
                    }
                    ServiceChatMessage message = new ServiceChatMessage();
                    message.setType("NO_MORE");
                    message.setContent("您没有历史消息了");
                    serviceChatMessages = new ArrayList<>();
                    serviceChatMessages.add(message);
                } else {
                    // The cursor is taken from the last element before reversing, and the page is
                    // then reversed, so the adapter receives it in the opposite order from the
                    // service.
                    lastQueryId = serviceChatMessages.get(serviceChatMessages.size() - 1).getIdtImRecord();

                    Collections.reverse(serviceChatMessages);
                    // A non-empty page removes an earlier NO_MORE row so the placeholder never
                    // sits between real messages.
                    if (firstMessage != null && "NO_MORE".equals(firstMessage.getType())) {
                        chatCRMAdapter.removeNoMoreMessage();
                    }
                }

                // The first page replaces the whole list, and each finished file download
                // refreshes it. Later pages go through addChatMessageList, and their downloads run
                // without a callback.
                if ("0".equals(idtImRecord)) {
                    chatCRMAdapter.setChatMessageList(serviceChatMessages);

                    customerChatAboutService.downMessageFile(serviceChatMessages, new DownloadListener() {
                        @Override
                        public void onDownResult(String type, String fileLocalPath) {
                            chatCRMAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    customerChatAboutService.downMessageFile(serviceChatMessages, null);
                    chatCRMAdapter.addChatMessageList(serviceChatMessages);
                }

                chatCRMAdapter.notifyDataSetChanged();
                // The first page scrolls to the bottom; a later page selects the position equal to
                // the number of rows just loaded.
                if ("0".equals(idtImRecord)) {
                    chatListView.setSelection(chatListView.getBottom());
                } else {
                    chatListView.setSelection(serviceChatMessages.size());
                }
            }

            @Override
            protected void onInvocationFailed(String errorCode, String message) {
                super.onInvocationFailed(errorCode, message);
            }
        }.disableLoadingView("0".equals(idtImRecord)).execute();
    }

    /**
     * Asks for confirmation before calling the seat phone, showing the number in bold light blue
     * inside the formatted prompt. For example, a 10-digit phone found at index 5 gets both spans
     * over 5..15. Confirming sends android.intent.action.CALL, which dials directly and on Android
     * needs the CALL_PHONE permission.
     */
    @Override
    protected void onRightClicked(View view) {
        super.onRightClicked(view);
        if (!TextUtils.isEmpty(servicePhone)) {

            final CustomerDialogBuilder b = new CustomerDialogBuilder(this);

            final String phone = servicePhone;
            String content = getString(R.string.confirm_call_format, phone);
            int mainBegin = content.indexOf(phone);
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            ssb.setSpan(new BoldTextSpan(), mainBegin, mainBegin + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_blue)), mainBegin, mainBegin
                    + phone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The right button cancels the dialog; the left button confirms and dials.
            b.setMessage(ssb).setRightButton(R.string.cancel, null)
                    .setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent phoneIntent = new Intent("android.intent.action.CALL");
                            phoneIntent.setData(Uri.parse("tel:" + servicePhone));
                            startActivity(phoneIntent);
                        }
                    }).show();
        }
    }

    /**
     * Only RESULT_OK results are handled. A picked file whose extension matches an image type is
     * routed to sendPicture with the gallery request code, so it is compressed like a gallery
     * pick; any other file is sent as-is with a MIME type looked up from its extension.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GET_PICTURE || requestCode == REQUEST_CODE_TAKE_PICTURE) {
                sendPicture(requestCode, resultCode, data);
            } else if (requestCode == REQUEST_CODE_SEND_FILE) {
                String fileNamePath = null;
                String extraName = null;
                if (data != null && data.getData() != null) {
                    fileNamePath = File2Util.getPath(this, data.getData());
                    extraName = FileUtil.getSuffixFromName(fileNamePath);
                }
                if (!TextUtils.isEmpty(fileNamePath) && !TextUtils.isEmpty(extraName)) {
                    // Arrays.toString joins the image types into one text such as "[jpg, png]",
                    // and contains matches the extension as a substring of that text.
                    if (Arrays.toString(File2Util.imageType).contains(extraName)) {
                        sendPicture(1, resultCode, data);
                    } else {
                        // The extension for the MIME lookup is taken again from the file URI,
                        // while extraName is what goes into the transfer info as the file suffix.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(fileNamePath))
                                .toString());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        String name = new File(fileNamePath).getName();
                        sendFile(name, mimeType, extraName, fileNamePath);
                    }
                } else {
                    // When no path or extension can be resolved, the file is not sent and this
                    // toast is shown.
                    Toast.makeText(this, "不支持该文件的上传", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Toolbar back: notifications restart, the last message and the original position go back to
     * the caller, and the conversation is marked read on the server.
     */
    @Override
    protected void onGoBackClicked(View view) {
        NotificationUtil.startNotificationByKey();
        Intent data = new Intent();
        ServiceChatMessage lastMsg = chatCRMAdapter.getLastMessage();
        data.putExtra("chat_user_msg", lastMsg);
        data.putExtra("position", position);
        setResult(RESULT_OK, data);
        changeMessageStatus(ucUserId, enterpriseCode, serviceRoleName);
        super.onGoBackClicked(view);
    }

    /**
     * The hardware back key sets the same result and read status as the toolbar back, then passes
     * on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            ServiceChatMessage lastMsg = chatCRMAdapter.getLastMessage();
            data.putExtra("chat_user_msg", lastMsg);
            data.putExtra("position", position);
            setResult(RESULT_OK, data);
            NotificationUtil.startNotificationByKey();
            changeMessageStatus(ucUserId, enterpriseCode, serviceRoleName);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Live updates arrive only while the screen is in the foreground; onPause removes the listener
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        xmppService.addMessageListener(msgListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        xmppService.removeMessageListener(msgListener);
        // Any voice message that is playing is stopped when the screen leaves the foreground.
        chatCRMAdapter.stopAudioFilePlay();
    }

    private XmppMessageListener msgListener = new XmppMessageListener() {
        int time = 0;

        @Override
        public void onNewMessageNotify(List<SEIMMessage> messages) {
        }

        @Override
        public void onMessageNotify(SEIMSdk.SEIMMessageListener.MessageResponse msg) {
            // Right after a web-call launch, the first notification replaces the web title with
            // the connection-status title.
            if (webOpen) {
                webOpen = false;
                setTitle(SEIMSdk.isAuthenticated() ? TITLE : TITLE + "(未连接)");
            }

            // Chat type 1 with message type 1 carries the count of new messages as a Long in
            // msg.object.
            if (1 == msg.chatType) {
                if (1 == msg.messageType) {
                    long count = (Long) msg.object;
                    if (count > 0) { // 有新消息,则按照限定数目拉取消息
                        queryNewServiceMessage(count);
                    } else if (count == 0) { // 无新消息,则按照限定数目拉取一条消息,目的是更新消息状态
                        // The callback acts only on result type 3. Each returned message that is
                        // the user's own (cmUserJid equals userJid) and has cmSentStatus 2 is
                        // looked up in the adapter by id; if found it is marked ERROR with a
                        // "消息发送失败" toast.
                        xmppService.queryChatMessageByLimit(serviceUserJid, 0, 1, new SEIMSdk.SEIMOperationCallback() {
                            @Override
                            public void response(int resultType, Object object) {
                                if (3 == resultType) {
                                    if (object != null) {
                                        boolean needNotify = false;
                                        List<SEIMMessage> messages = (List<SEIMMessage>) object;
                                        debugPrintMessage("seii", "更新消息的查询结果: " + "messages.size: " + messages.size(),
                                                null);
                                        for (SEIMMessage message : messages) {
                                            debugPrintMessage("seii", "更新消息的查询结果" + messages.size(), message);
                                            if (message.cmSentStatus == 2) {
                                                if (userJid != null && userJid.equals(message.cmUserJid)) {
                                                    ServiceChatMessage chatMessage = chatCRMAdapter
                                                            .findMessageById(message.messageId);
                                                    if (chatMessage != null) {
                                                        Toast.makeText(ServiceChatActivity.this, "消息发送失败",
                                                                Toast.LENGTH_SHORT).show();
                                                        chatMessage.setSendStatus(ChatMsgSendStatus.ERROR);
                                                        needNotify = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (needNotify) {
                                            chatCRMAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Fetches the latest existNumbers messages with the seat and walks them from the last index
     * down to 0, so a count of 3 visits indexes 2, 1 and 0. Seat messages are added only when
     * their seatName matches and their id is not yet in the adapter; the user's own messages are
     * added if missing and marked ERROR when cmSentStatus is 2.
     */
    private void queryNewServiceMessage(final long existNumbers) {
        xmppService.queryChatMessageByLimit(serviceUserJid, 0, (int) existNumbers, new SEIMSdk.SEIMOperationCallback() {
            @Override
            public void response(int resultType, Object object) {
                if (3 == resultType) {
                    if (object != null) {
                        boolean needNotify = false;
                        List<SEIMMessage> messages = (List<SEIMMessage>) object;
                        debugPrintMessage("seii", "新消息查询结果: " + "messages.size:" + messages.size(), null);
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            SEIMMessage message = messages.get(i);
                            debugPrintMessage("seii", "新消息查询结果", message);
                            if (message.cmUserJid.equals(serviceUserJid)) {
                                // The seat name is read from the message's extra JSON, so seat
                                // messages without a matching seatName are skipped.
                                if (isThisServiceMsg(getServiceRoleNameByExtraText(message.text))) {
                                    ServiceChatMessage chatMessage = chatCRMAdapter.findMessageById(message.messageId);
                                    if (chatMessage == null) {
                                        // Direction "2" marks a seat message and "1" one of the
                                        // user's own; every non-text seat message starts its file
                                        // download before being shown.
                                        chatMessage = createChatMessage(message, "2");
                                        chatMessage.setMessageId(message.messageId);
                                        if (message.cmType != 1) {
                                            customerChatAboutService.downMessageFile(null, chatMessage);
                                        }
                                        chatCRMAdapter.addChatMessage(chatMessage);
                                        needNotify = true;
                                    }
                                }
                            }
                            // Own messages are checked on their own, so sent text reaches the list
                            // here, keyed by message id, rather than when it is sent.
                            if (userJid != null && userJid.equals(message.cmUserJid)) {
                                ServiceChatMessage chatMessage = chatCRMAdapter.findMessageById(message.messageId);
                                if (chatMessage == null) {
                                    chatMessage = createChatMessage(message, "1");
                                    chatMessage.setMessageId(message.messageId);
                                    chatCRMAdapter.addChatMessage(chatMessage);
                                }

                                if (2 == message.cmSentStatus) {
                                    chatMessage.setSendStatus(ChatMsgSendStatus.ERROR);
                                }

                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            chatCRMAdapter.notifyDataSetChanged();
                            // Any added or changed row scrolls the list to the bottom.
                            chatListView.setSelection(chatListView.getBottom());
                        }
                    }
                }
            }
        });
    }

    /**
     * The body is empty, so the debug calls in the query callbacks have no effect.
     */
    private void debugPrintMessage(String TAG, String more, SEIMMessage message) {
    }

    private ServiceChatMessage createChatMessage(SEIMMessage message, String direct) {
        ServiceChatMessage chatMessage;
        if (message.cmType == 1) {
            chatMessage = ServiceChatMessage.createTextMessage("", "text", message.cmBody, "", direct);
        } else {
            String msgType = "file";
            switch (message.cmType) {
            case 2:
                msgType = "img";
                break;
            case 3:
                msgType = "audio";
                break;
            case 5:
                msgType = "file";
                break;
            }

            chatMessage = ServiceChatMessage.createNotTextMessage("", msgType,
                    TextUtils.isEmpty(message.downloadURL) ? "file://" + message.fileLocalPath
                            : message.downloadURL + message.key, "", message.name, message.fileLocalPath, direct);
            if ("audio".equals(msgType)) {
                String time = getAudioMessageLength(message.text);
                chatMessage = ServiceChatMessage.createAudioMessage(chatMessage, time);
            }
        }
        chatMessage.setTimestamp(message.sendtime);

        return chatMessage;
    }

    /**
     * Returns the seatName field of the extra JSON as text, e.g. "A" from {"seatName":"A"}. The
     * result is null for empty text, a missing field or a parse failure, which is printed rather
     * than thrown.
     */
    private String getServiceRoleNameByExtraText(String extraText) {
        String name = null;

        if (!TextUtils.isEmpty(extraText)) {
            try {
                JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(extraText).get("seatName");
                if (jsonNode != null) {
                    name = jsonNode.asText();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    /**
     * Reads voiceLength from the extra JSON as text, so 12 gives "12"; the result is null for
     * empty text, a missing field or a parse error.
     */
    private String getAudioMessageLength(String extraText) {
        String time = null;

        if (!TextUtils.isEmpty(extraText)) {
            try {
                JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(extraText).get("voiceLength");
                if (jsonNode != null) {
                    time = jsonNode.asText();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return time;
    }

    /**
     * An empty own seat name never matches, so with no seat name no seat messages are added from
     * live queries.
     */
    private boolean isThisServiceMsg(String msgRoleName) {
        return !TextUtils.isEmpty(serviceRoleName) && serviceRoleName.equals(msgRoleName);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Any non-empty input shows the send button and hides the picture button and attach panel;
        // clearing the input reverses this.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                keyBoardStateHandle(true);
            } else {
                keyBoardStateHandle(false);
            }
        }
    };

    private void keyBoardStateHandle(boolean isOpen) {
        if (isOpen) {
            sendButton.setVisibility(View.VISIBLE);
            picButton.setVisibility(View.GONE);
            picUploadLayout.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the send button's space in the layout.
            sendButton.setVisibility(View.INVISIBLE);
            picButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The text is sent with the seat name but not added to the list here; the row appears when
        // queryNewServiceMessage finds it under the user's own JID.
        case R.id.send:
            String messageValue;
            if (!TextUtils.isEmpty(msgInput.getText())) {
                messageValue = msgInput.getText().toString();
                xmppService.sendMessage(serviceUserJid, messageValue, serviceRoleName);
                msgInput.setText("");
            } else {
                Toast.makeText(this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
            }
            break;
        // Toggles the attach panel and always closes the emoji panel so only one of them is shown.
        case R.id.pic_upload:
            faceChooseLayout.setVisibility(View.GONE);
            if (picUploadLayout.getVisibility() == View.GONE) {
                picUploadLayout.setVisibility(View.VISIBLE);
            } else {
                picUploadLayout.setVisibility(View.GONE);
            }
            break;
        // Toggles the emoji panel; in voice mode it also switches back to the text input, since
        // emojis go into msgInput.
        case R.id.emoji:
            picUploadLayout.setVisibility(View.GONE);
            if (faceChooseLayout.getVisibility() == View.GONE) {
                faceChooseLayout.setVisibility(View.VISIBLE);
            } else {
                faceChooseLayout.setVisibility(View.GONE);
            }
            if (keyboardButton.getVisibility() == View.VISIBLE) {
                changeVisibility(View.GONE, keyboardButton, videoInput);
                changeVisibility(View.VISIBLE, msgInput, videoButton);
            }
            break;
        // Voice mode hides the text input and shows the record button with a keyboard icon to
        // switch back, then closes the soft keyboard and both panels.
        case R.id.video_icon:
            changeVisibility(View.VISIBLE, keyboardButton, videoInput);
            changeVisibility(View.GONE, msgInput, videoButton);
            ViewUtil.hideSoftInput(msgInput, this);
            if (faceChooseLayout.getVisibility() == View.VISIBLE) {
                faceChooseLayout.setVisibility(View.GONE);
            }
            if (picUploadLayout.getVisibility() == View.VISIBLE) {
                picUploadLayout.setVisibility(View.GONE);
            }
            break;
        case R.id.keyboard_icon:
            changeVisibility(View.GONE, keyboardButton, videoInput);
            changeVisibility(View.VISIBLE, msgInput, videoButton);
            if (picUploadLayout.getVisibility() == View.VISIBLE) {
                picUploadLayout.setVisibility(View.GONE);
            }
            break;
        case R.id.photo:
            Intent picIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            picIntent.setType("image/*");
            startActivityForResult(picIntent, REQUEST_CODE_GET_PICTURE);
            picUploadLayout.setVisibility(View.GONE);
            break;
        case R.id.take_picture:
            // With storage available, type 0 gives the camera an output file; without it, type 5
            // sets no output, and sendPicture then saves the bitmap returned in the "data" extra.
            boolean hasSD = Utils.isSDIsVia();
            startActivityForResult(
                    createPhotoIntent((!hasSD ? 5 : 0), ServiceChatActivity.this),
                    REQUEST_CODE_TAKE_PICTURE);
            picUploadLayout.setVisibility(View.GONE);
            break;
        case R.id.file_send:
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            // Any MIME type may be picked; onActivityResult decides afterwards whether it is sent
            // as a picture or as a file.
            fileIntent.setType("*/*");
            startActivityForResult(fileIntent, REQUEST_CODE_SEND_FILE);
            picUploadLayout.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Applies one visibility value to each view given.
     */
    private void changeVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Pull-down loads the next older page from the stored cursor; the refresh indicator stops at
     * once, before the background load finishes.
     */
    @Override
    public void onRefresh() {
        queryHistoryMessage(lastQueryId);
        chatListView.stopRefresh();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Uses the ynwl folder on external storage when it is mounted, else under the app's internal
     * files folder, and creates it if needed; the mkdirs result is not checked.
     */
    public static String getBasePath(Context ctx) {
        String strPath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            strPath = Environment.getExternalStorageDirectory() + "/ynwl";
        } else {

            strPath = ctx.getApplicationContext().getFilesDir() + "/ynwl";
        }
        if (strPath != null) {
            File dir = new File(strPath);
            dir.mkdirs();
        }
        return strPath;
    }

    /**
     * Deletes any earlier photograph.jpg first. Type 0 creates an empty file there and passes it
     * as EXTRA_OUTPUT; any other type sets no output, so the camera returns only a bitmap in the
     * result extras. The fixed path is where sendPicture looks for the photo.
     */
    public Intent createPhotoIntent(int type, Context thisClass) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File fileCap = new File(getBasePath(thisClass) + "/photograph.jpg");
        try {
            if (fileCap.exists()) {
                fileCap.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (type) {
        case 0:
            try {
                fileCap.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCap));
            break;
        }

        return intent;
    }

    /**
     * Sends a recorded voice file to the seat. The local path is also sent Base64-encoded, and the
     * extra text carries the seat name and the duration as an unquoted number, e.g. seat "A" and
     * "12" give {"seatName":"A","voiceLength":12}, which getAudioMessageLength reads back on
     * receipt.
     */
    public void sendAudioMessage(String filename, String lastTimeCount) {
        SEIMFileTransferInfo info = new SEIMFileTransferInfo();
        info.to = serviceUserJid;
        info.name = FileUtil.getNameFromPath(filename);
        info.mimeType = MimeTypeUtil.getMimeType(FileUtil.getSuffixFromName(info.name));

        if (!TextUtils.isEmpty(filename)) {
            info.path = Base64.encodeToString(filename.getBytes(), Base64.DEFAULT);
        }
        info.fileLocalPath = filename;
        info.status = SEIMFileTransferInfo.Status.ask;
        info.offline = true;

        info.text = String.format("{\"seatName\":\"%s\",\"voiceLength\":%s}", serviceRoleName, lastTimeCount);

        sendFileAndAudioMessage(info, "audio");
    }

    /**
     * Refuses files that File2Util.isTooMax rejects and otherwise labels the size: up to 1024
     * bytes in B, up to 1024*1024 in KB, else MB, with the "###.00" pattern. For example 1536
     * bytes gives "1.50KB" and 500 bytes "500.00B". The key is the current millis plus the file
     * suffix and is reused as key2.
     */
    private void sendFile(String name, String mimeType, String subName, String paramPath) {
        String gString;
        if (File2Util.isTooMax(paramPath)) {
            Toast.makeText(this, "文件大小不能超过20M", 0).show();
        } else {
            double fileLength = new File(paramPath).length();
            DecimalFormat df = new DecimalFormat("###.00");
            if (fileLength <= 1024) {
                gString = df.format(fileLength) + "B";
            } else if (fileLength <= 1024 * 1024) {
                gString = df.format(fileLength / 1024) + "KB";
            } else {
                gString = df.format(fileLength / 1024 / 1024) + "MB";
            }
            SEIMFileTransferInfo fileTransferInfo = new SEIMFileTransferInfo();
            fileTransferInfo.to = serviceUserJid;
            fileTransferInfo.name = name;
            fileTransferInfo.key = System.currentTimeMillis() + "." + File2Util.getFileSuffix(name);
            fileTransferInfo.key2 = fileTransferInfo.key;
            fileTransferInfo.desc = gString; // 文件大小
            fileTransferInfo.mimeType = mimeType;
            if (!TextUtils.isEmpty(paramPath)) {
                fileTransferInfo.path = Base64.encodeToString(paramPath.getBytes(), Base64.DEFAULT);
            }
            fileTransferInfo.extra = subName; // 文件后缀名
            fileTransferInfo.fileLocalPath = paramPath;
            fileTransferInfo.status = SEIMFileTransferInfo.Status.ask;
            fileTransferInfo.offline = true;
            sendFileAndAudioMessage(fileTransferInfo, "file");
        }
    }

    /**
     * Non-audio messages get extra text holding only the seat name, while audio keeps the text
     * that already carries voiceLength; the send runs on a background task with no loading view,
     * and null info is ignored.
     */
    public void sendFileAndAudioMessage(final SEIMFileTransferInfo info, String messageType) {
        if (info != null) {
            if (!"audio".equals(messageType)) {
                info.text = String.format("{\"seatName\":\"%s\"}", serviceRoleName);
            }

            new ApiInvocationTask<Void, Void>(this) {
                @Override
                protected Void doInBackgroundInternal(Void... voids) {
                    xmppService.sendFileTransferMessage(info);
                    return null;
                }
            }.disableLoadingView(false).execute();
        }
    }

    /**
     * Resolves the picked or captured image, writes a copy scaled to fit 480x800 under a
     * time-stamped name, and turns it when the orientation reads 90 degrees. It then checks the
     * size limit and sends the copy as an image, using the same file for the thumbnail.
     */
    private void sendPicture(int requestCode, int resultCode, Intent data) {
        String paramPath = null;
        if (requestCode == REQUEST_CODE_GET_PICTURE) {
            if (data != null && data.getData() != null) {
                paramPath = FileUtil.getAbsoluteImagePath(data.getData(), this);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
            // The camera always writes to this fixed path; an empty file there means the camera
            // returned the image in the "data" extra instead.
            paramPath = getBasePath(this) + "/photograph.jpg";
            // With no SD card no output file was set, so the image the camera app returned is saved there.
            if (new File(paramPath).length() == 0 && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                PictureUtils.saveBitmap((Bitmap) data.getExtras().get("data"), paramPath);
            }
        }

        // The current time in the name gives each call its own compressed file, and an existing
        // file of the same name is removed first.
        String compressFilePath = getBasePath(this) + "/compress" + System.currentTimeMillis() + ".jpg";
        File file = new File(compressFilePath);
        if (file.exists()) {
            file.delete();
        }
        if (!TextUtils.isEmpty(paramPath)) {
            Bitmap bitmap = PictureUtils.getSmallBitmap(paramPath, 480, 800);
            if (PhotoUtil.readPictureDegree(paramPath) == 90) {
                bitmap = PhotoUtil.toturn(bitmap);
            }
            PictureUtils.saveBitmap(bitmap, compressFilePath);
        } else {
            // When no file path could be resolved from the picked URI, the image is decoded
            // straight from the content resolver.
            Bitmap bitmap = PictureUtils.getSmallBitmap(getContentResolver(), data.getData(), 480, 800);
            if (bitmap != null) {
                PictureUtils.saveBitmap(bitmap, compressFilePath);
            }
            // In this branch the orientation is read from the compressed copy, since there is no
            // source file path.
            if (PhotoUtil.readPictureDegree(compressFilePath) == 90) {
                PictureUtils.saveBitmap(PhotoUtil.toturn(bitmap), compressFilePath);
            }
        }
        paramPath = compressFilePath;
        if (File2Util.isTooMax(paramPath)) {
            Toast.makeText(this, "文件大小不能超过20M", 0).show();
        } else {
            if (resultCode == RESULT_OK && paramPath != null) {
                SEIMFileTransferInfo info = new SEIMFileTransferInfo();
                info.to = serviceUserJid;
                info.name = FileUtil.getNameFromPath(paramPath);
                info.mimeType = MimeTypeUtil.getMimeType(FileUtil.getSuffixFromName(info.name));

                if (!TextUtils.isEmpty(paramPath)) {
                    info.path = Base64.encodeToString(paramPath.getBytes(), Base64.DEFAULT);
                }
                info.fileLocalPath = paramPath;
                info.thumbnailFileLocalPath = paramPath;
                info.createThumbnail = true;
                info.status = SEIMFileTransferInfo.Status.ask;
                info.offline = true;
                sendFileAndAudioMessage(info, "img");
            }
        }
    }

    /**
     * Marks the conversation read on the server only when the user id, enterprise code and seat
     * name are all non-empty; the call runs in the background with no loading view.
     */
    private void changeMessageStatus(final String customerId, final String enterpriseCode, final String seatName) {
        if (!TextUtils.isEmpty(customerId) && !TextUtils.isEmpty(enterpriseCode) && !TextUtils.isEmpty(seatName)) {
            new ApiInvocationTask<Void, Void>(this) {
                @Override
                protected Void doInBackgroundInternal(Void... voids) {
                    customerChatAboutService.changeMessageStatus(customerId, enterpriseCode, seatName);
                    return null;
                }
            }.disableLoadingView(false).execute();
        }
    }

    /**
     * Fetches the seat's phone and logo. A non-empty phone adds the call button, and the logo and
     * the user's portrait go to the adapter only when the current account is known.
     */
    private void queryServiceInfo(final String mEnterpriseCode, final String mSeatName) {
        new ApiInvocationTask<Void, ServiceInfoCrm>(this) {
            @Override
            protected ServiceInfoCrm doInBackgroundInternal(Void... voids) {
                return AndroidApplication.getApplication().getService(ServiceChatAboutService.class)
                        .getServiceInfo(mEnterpriseCode, mSeatName);
            }

            @Override
            protected void onPostExecuteInternal(ServiceInfoCrm serviceInfoCrm) {
                super.onPostExecuteInternal(serviceInfoCrm);
                if (serviceInfoCrm != null) {
                    servicePhone = serviceInfoCrm.getServicePhone();
                    if (!TextUtils.isEmpty(servicePhone)) {
                        setRightButton(R.drawable.icon_call_2);
                    }
                    if (account != null) {
                        chatCRMAdapter.setMemberImagePath(serviceInfoCrm.getLogo(), account.getPortrait());
                        chatCRMAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.disableLoadingView(false).execute();
    }

    @Override
    public void onSEIMLoginSuccess() {
        // The login callback hands its work to the UI thread because it touches the title and
        // views. After login the title becomes the seat name, the user ids are recomputed from the
        // now-known XMPP user id, and the first history page is loaded again, replacing the list.
        runOnUiThread(new Runnable() {
            public void run() {
                setTitle(SEIMSdk.isAuthenticated() ? serviceRoleName : serviceRoleName + "(未连接)");
                ucUserId = getUcUserId(xmppService.getUserId());
                userJid = ucUserId + "@suneeedev";
                queryHistoryMessage("0");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the login listener that onCreate adds when the SDK was not yet authenticated.
        xmppService.removeOnSEIMLoginSuccessListener(this);
    }
}
