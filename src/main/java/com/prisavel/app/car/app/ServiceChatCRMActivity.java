/*
 * Runs the chat screen where a service agent talks either with one customer or inside a group
 * session, showing history, pushed messages and the agent's own text, image, file and voice
 * messages in one list. onCreate reads the intent extras, registers a local broadcast receiver,
 * builds the views in initView, then calls changeSession, which derives mSessionKey, groupId and
 * getMessageSessionId; the history query, incoming-message filtering and every send read those
 * fields. Network work goes through ApiInvocationTask subclasses that call chatService in the
 * background and update chatCRMAdapter on completion. Picker, camera, change-service and member
 * screens report back through onActivityResult, and leaving returns the last message, group info
 * and customer to the caller.
 */
package com.prisavel.app.car.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.adapter.CommonWordAdapter;
import com.prisavel.app.car.adapter.ServiceChatCRMAdapter;
import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.entity.ChatEmoji;
import com.prisavel.app.car.entity.ChatMsgSendStatus;
import com.prisavel.app.car.entity.CommonWord;
import com.prisavel.app.car.entity.GroupChat;
import com.prisavel.app.car.entity.MessageDirect;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceChatCustomer;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.FaceConversionUtil;
import com.prisavel.app.car.util.File2Util;
import com.prisavel.app.car.util.FileUtil;
import com.prisavel.app.car.util.MediaRecorderButton;
import com.prisavel.app.car.util.PhotoUtil;
import com.prisavel.app.car.util.ViewUtil;
import com.prisavel.app.car.view.CountRecorderDialogBuilder;
import com.prisavel.app.car.view.FaceRelativeLayout;
import com.prisavel.app.car.view.KeyboardLayout;
import com.prisavel.app.car.view.MsgListView;
import com.prisaren.util.PictureUtils;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Also acts as the list's pull-to-refresh listener (onRefresh loads an older page), the recorder's
 * finish listener and the item-click listener of the common-words list.
 */
public class ServiceChatCRMActivity extends BaseActivity implements View.OnClickListener, MsgListView.MsgListViewListener, MediaRecorderButton.RecorderFinishListener, AdapterView.OnItemClickListener {
    private static final String TAG = ServiceChatCRMActivity.class.getSimpleName();
    /**
     * Direction tag stamped on every message this screen builds locally, so the adapter draws it
     * as sent by the service side.
     */
    private final static String DIRECT_MSG_FROM_SERVICE = MessageDirect.getDirectFromService().direct;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and the member
     * screen is started with the literal 5, which equals REQUEST_CODE_CHAT_MEMBER.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 2;
    private static final int REQUEST_CODE_GET_PICTURE = 1;
    private static final int REQUEST_CODE_SEND_FILE = 3;
    private static final int REQUEST_CODE_CHANGE_SERVICE = 4;
    private static final int REQUEST_CODE_CHAT_MEMBER = 5;
    /**
     * Intent extra keys; PARAMS_CHAT_MEMBER and PARAMS_GROUP_INFO are also read back from the
     * member screen's result data.
     */
    public static final String PARAMS = "PARAMS";
    public static  final  String  PARAMS_CUSTOMER="params1";
    public static final String PARAMS_CHAT_MEMBER = "params2";
    public static final String PARAMS_GROUP_INFO="params3";

    private LocalBroadcastManager localBroadcastManager;
    private MsgListView chatListView;
    private ServiceCrm serviceCrm;
    private EditText msgInput;
    /**
     * History paging cursor: "0" asks for the newest page and makes the adapter list be replaced,
     * and any other value is the record id from the previous page, so the next result is added to
     * what is shown.
     */
    private String lastQueryId = "0";
    /**
     * Session id used as the target of sends; stays 0 for a one-to-one chat and is set only when
     * the group info says it is a group.
     */
    private int groupId=0;
    /**
     * Session id passed to the history query; set from any non-null group info, even one that is
     * not a group.
     */
    private int getMessageSessionId=0;
    /**
     * Service members shown in group mode; starts as id-only placeholders in onCreate and is
     * replaced by the group lookup or by the member screen's result. Stays null in a one-to-one
     * chat unless the member screen returns a list.
     */
    private List<ServiceCrm> allServiceMembers;
    private ServiceChatCustomer chatCustomer;
    private GroupChat groupChatInfo;
    private ServiceChatCRMAdapter chatCRMAdapter;
    private ServiceChatAboutService chatService;
    private ImageView keyboardButton, emojiButton;
    private MediaRecorderButton videoInput;
    private ImageView videoButton;
    private LinearLayout picUploadLayout;
    private FaceRelativeLayout faceChooseLayout;
    private KeyboardLayout rootLayout;
    /**
     * Filled from the PARAMS string list, in that order, when it has at least four entries;
     * otherwise they stay null. mSessionKey is set separately by changeSession and onCreate.
     */
    private String adminId, enterpriseCode, userId, seq, mSessionKey;
    private Button picButton, sendButton;
    private ListView lvWords;
    private TextView photoTextView, takePicTextView, sendFileTextVew;
    private CommonWordAdapter wordAdapter;
    private CountRecorderDialogBuilder countBuilder;
    private View changeServiceBtn;

    /**
     * Path of the picture being sent; sendPicture overwrites it with the compressed copy's path
     * before sending.
     */
    private String filePath = null;

    /**
     * Only message code 5003 is acted on, and only when the group's session key equals this
     * screen's key, so a change to another session leaves this chat open; null input and other
     * codes are ignored.
     */
    private  void  handleGroupInfoChange(GroupChat groupChat){
        if(groupChat!=null) {
            switch (groupChat.getMessageCode()) {

                case 5003: //消息编码 5003 解散
                    String groupChatSessionKey=GroupChat.getGroupSessionKey(groupChat);
                    if (!TextUtils .isEmpty(mSessionKey) && mSessionKey.equals(groupChatSessionKey)) {
                         finish();
                     }
                    break;
            }
        }
    }
    /**
     * Receives pushed data on the local broadcast actions registered in onCreate: the plain
     * connection action carries a message list under "NM", and every other action is treated as a
     * group notice carried under "NMG".
     */
    private BroadcastReceiver queryMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prisavel.app.car.connection".equals(intent.getAction())) {
                // Messages for other sessions are skipped by comparing each message's session key
                // with mSessionKey, so a group chat ("user#session") never shows the same user's
                // one-to-one messages.
                List<ServiceChatMessage> messages = (ArrayList<ServiceChatMessage>) intent.getSerializableExtra("NM");
                if (messages != null && messages.size() > 0) {
                    for (ServiceChatMessage msg : messages) {
                        String sessionKey = ServiceChatMessage.findSessionKey(msg);
                        if (sessionKey!=null&&sessionKey.equals(mSessionKey)) {
                            // The attachment download runs independently; the message is added
                            // right away and the list is redrawn again only when the download
                            // reports "down_success".
                            chatService.downMessageFile(new DownloadListener() {
                                @Override
                                public void onDownResult(String status, String result) {
                                    if (status.equals("down_success")) {
                                        chatCRMAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, msg);
                            chatCRMAdapter.addChatMessage(msg);
                        }
                    }
                    // One redraw after the loop covers all matching messages, and it also runs
                    // when none matched.
                    chatCRMAdapter.notifyDataSetChanged();
                }
            }else{//处理群消息
                GroupChat groupChat= intent.getParcelableExtra("NMG");
                handleGroupInfoChange(groupChat);
            }
        }
    };

    /**
     * Swaps the send button and the attachment button as the input goes from empty to non-empty
     * and back, through keyBoardStateHandle.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                keyBoardStateHandle(true);
            } else {
                keyBoardStateHandle(false);
            }
        }
    };

    /**
     * When the text input gains focus the list jumps to its last item, so the newest messages stay
     * visible above the keyboard.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.msg_input:
                    if (hasFocus) {
                        chatListView.setSelection(chatCRMAdapter.getCount() - 1);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title-bar request is made before setContentView, which the platform requires for
        // window features.
        setContentView(R.layout.activity_service_chat_crm);

        // Both services come from the application object; serviceCrm is the logged-in agent and is
        // handed to the adapter as the sending side.
        chatService = AndroidApplication.getApplication().getService(ServiceChatAboutService.class);
        serviceCrm = AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).getServiceAccount();
        // The receiver is registered before any query starts and is removed in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("com.prisavel.app.car.connection");
        intentFilter.addAction("com.prisavel.app.car.connection.group");
        localBroadcastManager.registerReceiver(queryMsgReceiver, intentFilter);

        ArrayList<String> p = getIntent().getStringArrayListExtra(PARAMS);
        chatCustomer = getIntent().getParcelableExtra(PARAMS_CUSTOMER);
        groupChatInfo=getIntent().getParcelableExtra(PARAMS_GROUP_INFO);
        // With fewer than four entries the ids stay null and the later queries and sends pass null
        // values through to chatService.
        if (p != null && p.size() >= 4) {
            adminId = p.get(0);
            enterpriseCode = p.get(1);
            userId = p.get(2);
            seq = p.get(3);
        }
        if (chatCustomer != null) {
            // Title falls back from name to phone to user id, and to a single space if all are
            // empty; e.g. name "" and phone "123" shows "123". The shown text is copied into the
            // customer's showName.
            String title = TextUtils.isEmpty(chatCustomer.getName()) ? chatCustomer.getPhone() : chatCustomer.getName();
            title = TextUtils.isEmpty(title) ? chatCustomer.getUserId() : title;
            TextView tvTitle = (TextView) findViewById(R.id.title);
            tvTitle.setText(TextUtils.isEmpty(title) ? " " : title);
            chatCustomer.setShowName(tvTitle.getText().toString());
        }
        // For a group, a placeholder member list is built from the master id followed by the admin
        // ids; e.g. master 7 and admins [8, 9] give three ServiceCrm objects with only adminid set
        // to 7, 8 and 9.
        if(groupChatInfo!=null&&groupChatInfo.isGroup()) {
            allServiceMembers=new ArrayList<ServiceCrm>();
            List<Integer> allServiceId=new ArrayList<Integer>();
            allServiceId.add(groupChatInfo.getGroupMasterId());
            allServiceId.addAll(groupChatInfo.getAdminIds());
            for(int i:allServiceId){
                ServiceCrm s=new ServiceCrm();
                s.setAdminid(i);
                allServiceMembers.add(s);
            }
            // The group lookup is asynchronous; its result is applied after onCreate returns, when
            // the adapter already exists.
            queryGroupServiceInfo(groupChatInfo.getIdtIMSession());
        }else{
            mSessionKey=userId;
        }
        // initView must run before changeSession, which uses changeServiceBtn and chatCRMAdapter.
        initView();
        changeSession(groupChatInfo,allServiceMembers);
        // changeSession has already set getMessageSessionId, which the background history query
        // reads, so the first page belongs to the right session.
        queryHistoryMessage(lastQueryId, userId);
        // Common words are loaded once at start, with page number 0, page size 0 and no total
        // requested.
        queryCommonWord(0, 0, false);
    }
    /**
     * Derives the session state from the group info and reconfigures the UI; called at start and
     * again when the member screen returns new group info.
     */
    private   void changeSession(GroupChat gc,List<ServiceCrm> serviceCrms){

        if(gc!=null){
            getMessageSessionId=gc.getIdtIMSession();
        }
        // Group mode: groupId and the key become the session id, e.g. user "u1" and session 12
        // give key "u1#12"; the change-service button is hidden and the adapter gets the members
        // in group mode.
        if(gc!=null&&gc.isGroup()) {
            groupId=gc.getIdtIMSession();
            mSessionKey=userId+"#"+gc.getIdtIMSession();
            if(changeServiceBtn.getVisibility()==View.VISIBLE) {
                changeServiceBtn.setVisibility(View.GONE);
            }
            chatCRMAdapter.setOtherService(serviceCrms, true);
        }else{
            // One-to-one mode: the key is the bare user id, sends target session 0 and the
            // change-service button is shown again.
            mSessionKey=userId;
            groupId=0;
            if(changeServiceBtn.getVisibility()!=View.VISIBLE) {
                changeServiceBtn.setVisibility(View.VISIBLE);
            }
            chatCRMAdapter.setOtherService(serviceCrms, false);
        }
        chatCRMAdapter.notifyDataSetChanged();
    }
    /**
     * Looks up all views and wires their listeners; every view field used by the click, touch and
     * text handlers is assigned here.
     */
    private void initView() {

        findViewById(R.id.btnBack).setOnClickListener(this);
       findViewById(R.id.btnRight0).setOnClickListener(this);
       findViewById(R.id.btnRight1).setOnClickListener(this);


        changeServiceBtn =findViewById(R.id.tv_change_service);
        changeServiceBtn.setOnClickListener(this);
       findViewById(R.id.tv_common_words).setOnClickListener(this);
        lvWords = (ListView) findViewById(R.id.list_common);
        lvWords.setOnItemClickListener(this);
        wordAdapter = new CommonWordAdapter();
        lvWords.setAdapter(wordAdapter);
        countBuilder = new CountRecorderDialogBuilder(this);

        chatListView = (MsgListView) findViewById(R.id.chat_list);
        // The adapter is built with the logged-in agent and the customer so it can tell both sides
        // apart; the two flags are passed as they stand.
        chatCRMAdapter = new ServiceChatCRMAdapter(this, true,false, serviceCrm, chatCustomer);
        chatListView.setAdapter(chatCRMAdapter);
        // Loading more at the bottom is turned off; older history comes only through
        // pull-to-refresh (onRefresh).
        chatListView.setPullLoadEnable(false);
        chatListView.setXListViewListener(this);
        // Touching the message list closes the attachment panel, the emoji panel and the
        // common-words list and hides the soft keyboard.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (picUploadLayout != null) {
                    picUploadLayout.setVisibility(View.GONE);
                }
              if(faceChooseLayout.getVisibility()== View.VISIBLE){
                faceChooseLayout.setVisibility(View.GONE);
              }
                if (lvWords.getVisibility() == View.VISIBLE) {
                    lvWords.setVisibility(View.GONE);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);

                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // items still get clicks.
                return false;
            }
        });
        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        picButton = (Button) findViewById(R.id.pic_upload);
        picButton.setOnClickListener(this);

        emojiButton = (ImageView) findViewById(R.id.emoji);
        emojiButton.setOnClickListener(this);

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

        videoInput = (MediaRecorderButton) findViewById(R.id.video_btn);
        // The countdown dialog opens when recording starts; onEnd gets a second count.
        videoInput.setRecorderStatusListener(new MediaRecorderButton.RecorderStatusListener() {
            @Override
            public void onStart(int timeLimit) {
                countBuilder.show();
                Toast.makeText(ServiceChatCRMActivity.this, "开始录音", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEnd(int second) {
                // The values 260, 270 and 280 close the dialog, and any other value is written
                // into it as countdown text; 260, 270 and 10 also show a toast.
                if (260 == second || 280 == second || 270 == second) {
                    if (countBuilder.isShow()) {
                        countBuilder.demiss();
                    }
                } else {
                    countBuilder.setTvContentText(String.valueOf(second));
                }
                switch (second) {
                    case 260:
                        Toast.makeText(ServiceChatCRMActivity.this, "录音已经自动发送", Toast.LENGTH_SHORT).show();
                        break;
                    case 270:
                        Toast.makeText(ServiceChatCRMActivity.this, "讲话时间太短啦！", Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        Toast.makeText(ServiceChatCRMActivity.this, "录音50秒，10秒后自动发送", Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        });
        msgInput = (EditText) findViewById(R.id.msg_input);
        msgInput.setOnFocusChangeListener(onFocusChangeListener);
        msgInput.setOnClickListener(this);
        msgInput.addTextChangedListener(textWatcher);

        picUploadLayout = (LinearLayout) findViewById(R.id.pic_upload_layout);

        faceChooseLayout = (FaceRelativeLayout) findViewById(R.id.ll_facechoose);
        // Handles taps in the emoji panel: the delete icon removes text before the cursor, and any
        // emoji with a character string is appended as a span.
        faceChooseLayout.setOnItemClickListener(new FaceRelativeLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ChatEmoji emotion) {
                // 如果点击了最后一个回退按钮,则调用删除键事件
                if (emotion.getId() == R.drawable.face_del_icon) {
                    // If the text from the cursor to the end is exactly "]", the whole bracketed
                    // token is removed: "hi[ab]" with the cursor at 6 gives substring "]", last
                    // "[" at 2, delete(2, 6), leaving "hi".
                    int selection = msgInput.getSelectionStart();
                    String text = msgInput.getText().toString();
                    if (selection > 0) {
                        String text2 = text.substring(selection - 1);
                        if ("]".equals(text2) && text.lastIndexOf("[") >= 0) {
                            int start = text.lastIndexOf("[");
                            int end = selection;
                            msgInput.getText().delete(start, end);
                            return;
                        }
                        // Otherwise one character before the cursor is removed; with the cursor at
                        // 0 nothing is deleted.
                        msgInput.getText().delete(selection - 1, selection);
                    }
                }
                // The delete branch returns early only after removing a token; in every other case
                // an emoji with a character string is still appended.
                if (!TextUtils.isEmpty(emotion.getCharacter())) {
                    SpannableString spannableString = FaceConversionUtil.getInstace()
                            .addFace(ServiceChatCRMActivity.this, emotion.getId(), emotion.getCharacter());
                    msgInput.append(spannableString);
                }
            }
        });
        rootLayout = (KeyboardLayout) findViewById(R.id.root);

    }

    @Override
    public void onRecorderFinish(int status, String path, String second) {
        // Only status 209 sends the recording, as audio (type 3) with its second count, to the
        // current groupId; other statuses are ignored.
        if (status == 209) {
            sendNotTextMsg(path, 3, second,groupId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The recorder's finish listener is set again each time the screen starts.
        videoInput.setFinishListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so a destroyed screen stops receiving
        // broadcasts.
        if (queryMsgReceiver != null) {
            localBroadcastManager.unregisterReceiver(queryMsgReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking a common word hides the list and replaces the whole input text with it, with the
        // cursor placed at the end.
        ServiceChatCRMActivity.this.lvWords.setVisibility(View.GONE);
        String content = wordAdapter.getItem(position);
        if (!TextUtils.isEmpty(content)) {
            msgInput.setText(content);
            msgInput.setSelection(content.length());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The reply is prepared first; super.onKeyDown then handles the back key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the result for the caller: the adapter's last message with its user id set to the
     * customer's, plus the group info and the customer. A null last message is put into the extra
     * as null.
     */
    private void onBack() {
        Intent data = new Intent();
        ServiceChatMessage m = chatCRMAdapter.getLastMessage();
        if (m != null) {
            m.setUserid(chatCustomer.getUserId());
        }
        data.putExtra("chat_user_msg", m);
        data.putExtra("group_info", (Parcelable) groupChatInfo);
        data.putExtra("customer_info", (Parcelable) chatCustomer);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GET_PICTURE:
                case REQUEST_CODE_TAKE_PICTURE:
                    sendPicture(requestCode, resultCode, data);
                    break;
                // The picked file's path and suffix are resolved; if either is empty a toast is
                // shown instead of a send.
                case REQUEST_CODE_SEND_FILE:

                    String path = null, fileType = null;
                    if (data != null && data.getData() != null) {
                        path = File2Util.getPath(this, data.getData());
                        fileType = FileUtil.getSuffixFromName(path);
                    }
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileType)) {
                        String[] imgTypes = File2Util.imageType;
                        // The suffix is searched for in the text of File2Util.imageType; a match
                        // is sent as an image (type 1), anything else as a file (type 2).
                        if (Arrays.toString(imgTypes).contains(fileType)) {
                            sendNotTextMsg(path, 1);
                        } else {
                            sendNotTextMsg(path, 2);
                        }
                    } else {
                        Toast.makeText(this, "不支持该文件的上传", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // A successful change of service ends this chat screen.
                case REQUEST_CODE_CHANGE_SERVICE:
                    this.finish();
                    break;
                // The member screen returns the member list and group info, and changeSession
                // switches the screen to that session; null data changes nothing.
                case REQUEST_CODE_CHAT_MEMBER:
                    if(data!=null) {
                        allServiceMembers = data.getParcelableArrayListExtra(PARAMS_CHAT_MEMBER);
                        groupChatInfo=data.getParcelableExtra(PARAMS_GROUP_INFO);
                        changeSession(groupChatInfo,allServiceMembers);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Any playing voice message is stopped before the screen goes to the background.
        chatCRMAdapter.stopAudioFilePlay();
        super.onPause();
    }

    /**
     * Non-empty input shows send and hides the attachment button and panel; empty input makes send
     * INVISIBLE, keeping its space, and shows the attachment button again.
     */
    private void keyBoardStateHandle(boolean isSend) {
        if (isSend) {
            sendButton.setVisibility(View.VISIBLE);
            picButton.setVisibility(View.GONE);
            picUploadLayout.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            picButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBack();
                finish();
                break;
            // Opens the chat-member screen with the agent, customer, group info and members; its
            // result comes back under request code 5.
            case R.id.btnRight0://聊天信息
                Intent iM = new Intent(this, ChatMemberActivity.class);
                iM.putExtra("service_self", (Parcelable) serviceCrm);
                iM.putExtra("customer", (Parcelable) chatCustomer);
                iM.putExtra("group_info", (Parcelable) groupChatInfo);
                iM.putParcelableArrayListExtra("service_member",(ArrayList<? extends Parcelable>) allServiceMembers);
                startActivityForResult(iM, 5);
                break;
            case R.id.send:
                // Only non-empty input is sent, to the current groupId, and the input is cleared
                // right away, before the send finishes.
                if (!TextUtils.isEmpty(msgInput.getText())) {
                    sendTextMsg(msgInput.getText().toString(),groupId);
                    msgInput.getEditableText().clear();
                }
                break;
            case R.id.pic_upload:
               faceChooseLayout.setVisibility(View.GONE);
                if (lvWords.getVisibility() == View.VISIBLE) {
                    lvWords.setVisibility(View.GONE);
                }
                if (picUploadLayout.getVisibility() == View.GONE) {
                    picUploadLayout.setVisibility(View.VISIBLE);
                } else {
                    picUploadLayout.setVisibility(View.GONE);
                }
                break;
            // Toggles the emoji panel; if voice mode is on (keyboard icon showing), it switches
            // back to text input first so emoji can be typed.
            case R.id.emoji:
                picUploadLayout.setVisibility(View.GONE);
                if (faceChooseLayout.getVisibility() == View.GONE) {
                    faceChooseLayout.setVisibility(View.VISIBLE);
                } else {
                    faceChooseLayout.setVisibility(View.GONE);
                }
                if (keyboardButton.getVisibility() == View.VISIBLE) {
                    ViewUtil.changeViewVisible(View.GONE, keyboardButton, videoInput);
                    ViewUtil.changeViewVisible(View.VISIBLE, msgInput, videoButton);
                }
                break;
            // Switches to voice mode: the hold-to-record button and keyboard icon appear, the text
            // input and voice icon hide, and the soft keyboard and both panels close.
            case R.id.video_icon:
                ViewUtil.changeViewVisible(View.VISIBLE, keyboardButton, videoInput);
                ViewUtil.changeViewVisible(View.GONE, msgInput, videoButton);
                ViewUtil.hideSoftInput(msgInput, this);
                if (faceChooseLayout.getVisibility() == View.VISIBLE) {
                    faceChooseLayout.setVisibility(View.GONE);
                }
                if (picUploadLayout.getVisibility() == View.VISIBLE) {
                    picUploadLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.keyboard_icon:
                ViewUtil.changeViewVisible(View.GONE, keyboardButton, videoInput);
                ViewUtil.changeViewVisible(View.VISIBLE, msgInput, videoButton);
                if (picUploadLayout.getVisibility() == View.VISIBLE) {
                    picUploadLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.photo:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GET_PICTURE);
                picUploadLayout.setVisibility(View.GONE);
                break;
            case R.id.take_picture:
                // Mode 0 makes createPhotoIntent set an output file; mode 5 falls to its default
                // branch, so the camera sets no output file and only the returned thumbnail is
                // used.
                int value = Utils.isSDIsVia() ? 0 : 5;
                startActivityForResult(createPhotoIntent(value, this), REQUEST_CODE_TAKE_PICTURE);
                picUploadLayout.setVisibility(View.GONE);
                break;
            // Any file type may be picked; onActivityResult decides whether it goes out as an
            // image or a file.
            case R.id.file_send:
                Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT, null);
                intentFile.setType("*/*");
                startActivityForResult(intentFile, REQUEST_CODE_SEND_FILE);
                picUploadLayout.setVisibility(View.GONE);
                break;
            case R.id.btnRight1:
                Intent iC = new Intent(this, CustomerOrderListActivity.class);
                iC.putExtra("userId", userId);
                startActivity(iC);
                break;
            case R.id.tv_common_words:
                if (picUploadLayout.getVisibility() == View.VISIBLE) {
                    picUploadLayout.setVisibility(View.GONE);
                }
                lvWords.setVisibility(View.VISIBLE);
                break;
            // Change of service passes the admin id, enterprise code and user id; a successful
            // result finishes this screen.
            case R.id.tv_change_service:
                if (picUploadLayout.getVisibility() == View.VISIBLE) {
                    picUploadLayout.setVisibility(View.GONE);
                }
                Intent i = new Intent(this, ChangeServiceActivity.class);
                i.putExtra("id", adminId);
                i.putExtra("code", enterpriseCode);
                i.putExtra("JID", userId);
                startActivityForResult(i, REQUEST_CODE_CHANGE_SERVICE);
                break;
        }
    }

    /**
     * Pull-to-refresh loads the page older than lastQueryId; the refresh indicator is stopped at
     * once, before the asynchronous query returns.
     */
    @Override
    public void onRefresh() {
        queryHistoryMessage(lastQueryId, userId);
        chatListView.stopRefresh();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Loads one page of history for this user and session starting after idtImRecord, and either
     * fills or extends the adapter list; the flag passed to disableLoadingView is true only for
     * the first page.
     */
    private void queryHistoryMessage(final String idtImRecord, final String userId) {
        new ApiInvocationTask<Void, List<ServiceChatMessage>>(this) {
            @Override
            protected List<ServiceChatMessage> doInBackgroundInternal(Void... params) {
                return chatService.queryHistoryMessageListByUserId(userId, adminId, enterpriseCode, idtImRecord,getMessageSessionId);
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceChatMessage> messages) {
                super.onPostExecuteInternal(messages);
                // The adapter's first item is checked for the "NO_MORE" marker, which is kept at
                // most once at the top of the list.
                ServiceChatMessage m = chatCRMAdapter.getItem(0);
                if (messages == null || messages.size() <= 0) {
                    // An empty result adds one marker only if none is shown yet; when one is
                    // already shown the method returns without changing anything.
                    if (m == null || !"NO_MORE".equals(m.getType())) {
                        ServiceChatMessage nMsg = new ServiceChatMessage();
                        nMsg.setType("NO_MORE");
                        nMsg.setContent("您没有历史消息了");
                        messages = new ArrayList<ServiceChatMessage>();
                        messages.add(nMsg);
                    } else {
                        return;
                    }
                } else {
                    // The cursor for the next page is taken from the last element as returned,
                    // before the list is reversed for the adapter.
                    lastQueryId = messages.get(messages.size() - 1).getIdtImRecord();
                    Collections.reverse(messages);
                    // New history makes an existing "NO_MORE" marker stale, so it is removed
                    // before adding the page.
                    if (m != null && "NO_MORE".equals(m.getType())) {
                        chatCRMAdapter.removeNoMoreMessage();
                    }
                }
                // Attachments of the whole page download in the background; each "down_success"
                // redraws the list.
                chatService.downMessageFile(messages, new DownloadListener() {
                    @Override
                    public void onDownResult(String status, String result) {
                        if (status.equals("down_success")) {
                            chatCRMAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // The first page ("0") replaces the adapter contents and scrolls to the bottom;
                // later pages are added and the selection moves to index messages.size(), e.g. 20
                // loaded items select item 20.
                if ("0".equals(idtImRecord)) {
                    chatCRMAdapter.setChatMessageList(messages);
                } else {
                    chatCRMAdapter.addChatMessageList(messages);
                }
                chatCRMAdapter.notifyDataSetChanged();
                if ("0".equals(idtImRecord)) {
                    chatListView.setSelection(chatListView.getBottom());
                } else {
                    chatListView.setSelection(messages.size());
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView("0".equals(idtImRecord)).execute();
    }


    /**
     * Fetches full member details for a group session; id 0 makes no request. A null or empty
     * result keeps the placeholder list.
     */
    private void queryGroupServiceInfo(final int groupId) {
        if (groupId!=0) {
            new ApiInvocationTask<Void, List<ServiceCrm>>(this) {
                @Override
                protected List<ServiceCrm> doInBackgroundInternal(Void... params) {
                    return chatService.queryAllServiceInfoInGroup(groupId);
                }

                @Override
                protected void onPostExecuteInternal(List<ServiceCrm> serviceCrm) {
                    super.onPostExecuteInternal(serviceCrm);
                    if (serviceCrm != null && serviceCrm.size() > 0) {
                        allServiceMembers = serviceCrm;
                        // The group flag is read from groupChatInfo when the result arrives, so a
                        // session changed in the meantime is respected.
                        chatCRMAdapter.setOtherService(serviceCrm,groupChatInfo!=null&&groupChatInfo.isGroup());
                        chatCRMAdapter.notifyDataSetChanged();
                    }
                }
            }.disableLoadingView(false).execute();
        }
    }

    /**
     * Sends text to the given session in the background; the bubble is added only after the call
     * returns, marked ERROR when it fails.
     */
    private void sendTextMsg(final String body,final int idtIMSession) {
        // Empty text only shows a toast, so nothing is sent or added.
        if (TextUtils.isEmpty(body)) {
            Toast.makeText(this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
        } else {
            new ApiInvocationTask<Void, Void>(this) {

                @Override
                protected Void doInBackgroundInternal(Void... params) {
                    chatService.sendTextMessage(userId, adminId, enterpriseCode, body, seq,String.valueOf(idtIMSession));
                    return null;
                }

                @Override
                protected void onPostExecuteInternal(Void aVoid) {
                    super.onPostExecuteInternal(aVoid);
                    // The local copy is built from the same ids and body that were sent, tagged as
                    // coming from the service side, then the list scrolls to the bottom.
                    ServiceChatMessage m = ServiceChatMessage.createTextMessage(adminId, "text", body, userId, DIRECT_MSG_FROM_SERVICE);
                    chatCRMAdapter.addChatMessage(m);
                    chatCRMAdapter.notifyDataSetChanged();
                    chatListView.setSelection(chatListView.getBottom());
                }

                @Override
                protected void onInvocationFailed(String status, String message) {
                    super.onInvocationFailed(status, message);
                    Toast.makeText(getBaseContext(), "发送消息失败", Toast.LENGTH_SHORT).show();
                    ServiceChatMessage m = ServiceChatMessage.createTextMessage(adminId, "text", body, userId, DIRECT_MSG_FROM_SERVICE);
                    m.setSendStatus(ChatMsgSendStatus.ERROR);
                    chatCRMAdapter.addChatMessage(m);
                    chatCRMAdapter.notifyDataSetChanged();
                    chatListView.setSelection(chatListView.getBottom());
                }
            }.disableLoadingView(false).execute();
        }
    }

    /**
     * Shortcut for images and files: no second count and the current groupId as target.
     */
    private void sendNotTextMsg(final String filePath, final int type) {
        sendNotTextMsg(filePath, type, null,groupId);
    }

    /** @param toSessionId 0客户服务 >0群发*/

    private void sendNotTextMsg(final String filePath, final int type, final String second,final int toSessionId) {
        // Uploads the file, then sends it as type 1 image, 2 file or 3 audio to toSessionId; an
        // empty path does nothing and a file that File2Util.isTooMax reports only gets a toast.
        if (!TextUtils.isEmpty(filePath)) {
            if (File2Util.isTooMax(filePath)) {
                Toast.makeText(this, "文件大小不能超过20M", Toast.LENGTH_SHORT).show();
            } else {
                new ApiInvocationTask<Void, String[]>(this) {
                    @Override
                    protected String[] doInBackgroundInternal(Void... params) {
                        // The first three upload values are passed on to the send call; values[0]
                        // also becomes the message content in the bubble.
                        String[] values = chatService.uploadFile(seq, filePath);
                        String messageType = null;
                        // For a type outside 1 to 3 no message is sent and the message type stays
                        // null.
                        switch (type) {
                            case 1:
                                chatService.sendImgMessage(userId, adminId, enterpriseCode, values[0], seq, values[1], values[2], String.valueOf(toSessionId));
                                messageType = "img";
                                break;
                            case 2:
                                chatService.sendOtherFileMessage(userId, adminId, enterpriseCode, values[0], seq, values[1], values[2], String.valueOf(toSessionId));
                                messageType = "file";
                                break;
                            case 3:
                                chatService.sendAudioMessage(userId, adminId, enterpriseCode, values[0], seq, values[1], values[2], second, String.valueOf(toSessionId));
                                messageType = "audio";
                                break;
                        }
                        // Result layout read in onPostExecuteInternal: agent id, message type,
                        // uploaded value, user id, file name, local path.
                        return new String[]{adminId, messageType, values[0], userId, File2Util.getFileName(
                                filePath, true), filePath};
                    }

                    @Override
                    protected void onPostExecuteInternal(String[] strings) {
                        super.onPostExecuteInternal(strings);
                        ServiceChatMessage m = ServiceChatMessage.createNotTextMessage(
                                strings[0], strings[1], strings[2], strings[3], strings[4], strings[5], DIRECT_MSG_FROM_SERVICE);
                        // Audio bubbles are rebuilt with the second count so their length is
                        // shown.
                        if ("audio".equals(strings[1])) {
                            m = ServiceChatMessage.createAudioMessage(m, second);
                        }
                        chatCRMAdapter.addChatMessage(m);
                        chatCRMAdapter.notifyDataSetChanged();
                        chatListView.setSelection(chatListView.getBottom());
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        super.onInvocationFailed(status, message);
                        String s = null;
                        switch (type) {
                            case 1:
                                s = "img";
                                break;
                            case 2:
                                s = "file";
                                break;
                            case 3:
                                s = "audio";
                                break;
                        }
                        ServiceChatMessage m = ServiceChatMessage.createNotTextMessage(
                                adminId, s, "file://" + filePath, userId, File2Util.getFileName(
                                        filePath, true), filePath, DIRECT_MSG_FROM_SERVICE);
                        m.setSendStatus(ChatMsgSendStatus.ERROR);
                        chatCRMAdapter.addChatMessage(m);
                        chatCRMAdapter.notifyDataSetChanged();
                        chatListView.setSelection(chatListView.getBottom());
                        Toast.makeText(ServiceChatCRMActivity.this, "发送消息失败", Toast.LENGTH_SHORT).show();
                    }
                }.disableLoadingView(false).execute();
            }
        }
    }

    //*************************************************处理照片****************************//
    public static String getBasePath(Context context) {
        // Returns the app's picture folder, on external storage when it is mounted and in internal
        // files otherwise, creating it with mkdirs on each call.
        String strPath;
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            strPath = context.getApplicationContext().getFilesDir() + "/ynwl";
        } else {
            strPath = Environment.getExternalStorageDirectory() + "/ynwl";
        }
        if (strPath != null) {
            File dir = new File(strPath);
            dir.mkdirs();
        }
        return strPath;
    }

    /**
     * Builds the camera intent for the fixed file photograph.jpg in the base folder; any old copy
     * is deleted first so sendPicture can tell whether the camera wrote a new file.
     */
    public Intent createPhotoIntent(int shellMode, Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file_photograph = new File(getBasePath(context)
                + "/photograph.jpg");
        try {
            if (file_photograph.exists()) {
                file_photograph.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only mode 0 creates the empty file and passes it as EXTRA_OUTPUT; any other mode leaves
        // the camera to return just a thumbnail.
        switch (shellMode) {
            case 0:
                try {
                    file_photograph.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file_photograph));

                break;

            default:
                break;
        }
        return intent;
    }

    /**
     * Resolves the chosen or captured picture, writes a copy downscaled to 480 by 800 with
     * 90-degree rotation corrected, and sends that copy as an image.
     */
    private void sendPicture(int requestCode, int resultCode, Intent data) {

        // Gallery results come as a content URI, which is resolved to an absolute path.
        if (requestCode == REQUEST_CODE_GET_PICTURE) {
            if (data != null && data.getData() != null) {
                // data.getData()返回的是一个content://的uri
                filePath = FileUtil.getAbsoluteImagePath(data.getData(), this);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {//拍照的文件会默认生成到FILE路径下
            // Camera results always use the fixed file set up by createPhotoIntent.
            filePath = getBasePath(this) + "/photograph.jpg";
            // With no SD card no output file was set, so the image the camera app returned is saved there.
            if (new File(filePath).length() == 0 && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                PictureUtils.saveBitmap((Bitmap) data.getExtras().get("data"), filePath);
            }
        }
        // The compressed copy gets a millisecond timestamp in its name, so each send has its own
        // file.
        String compressPath = getBasePath(this) + "/compress"
                + System.currentTimeMillis() + ".jpg";

        File file_compress = new File(compressPath);
        if (file_compress.exists()) {
            file_compress.delete();
        }
        // With a path, the image is decoded from the file and its orientation read from the
        // original; only a reading of 90 makes it rotate.
        if (!TextUtils.isEmpty(filePath)) {
            Bitmap bmp = PictureUtils.getSmallBitmap(filePath, 480,
                    800);
            int degree = PhotoUtil.readPictureDegree(filePath);
            if (degree == 90) {
                bmp = PhotoUtil.toturn(bmp);
            }
            // The rotated or unrotated bitmap is saved to the compressed path before sending.
            PictureUtils.saveBitmap(bmp, compressPath);
        } else {
            // Without a path, the image is decoded straight from the content URI; the orientation
            // is read from the saved copy, and a 90 reading makes the copy be rotated and saved
            // again.
            Bitmap bmp = PictureUtils.getSmallBitmap(getContentResolver(),
                    data.getData(), 480, 800);
            if (bmp != null)
                PictureUtils.saveBitmap(bmp, compressPath);
            // 处理 bmp
            int degree = PhotoUtil.readPictureDegree(compressPath);

            if (degree == 90) {
                Bitmap bmp_turn = PhotoUtil.toturn(bmp);
                PictureUtils.saveBitmap(bmp_turn, compressPath);
            }
        }
        // The compressed copy, not the original, is what gets uploaded.
        filePath = compressPath;
        sendNotTextMsg(filePath, 1);
    }

    /**
     * Loads the agent's common phrases into the word list; a null result or null results list
     * leaves the list unchanged, and failures only reach the base handler.
     */
    private void queryCommonWord(final int pageNo, final int pageSize, final boolean isRequestTotal) {
        new ApiInvocationTask<Void, PagedResults<CommonWord>>(this) {
            @Override
            protected PagedResults<CommonWord> doInBackgroundInternal(Void... params) {
                return chatService.queryCommonWordForService(pageNo, pageSize, isRequestTotal);
            }

            @Override
            protected void onPostExecuteInternal(PagedResults<CommonWord> words) {
                super.onPostExecuteInternal(words);
                if (words != null && words.results != null) {
                    wordAdapter.setWords(words.results);
                    wordAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
            }
        }.disableLoadingView(false).execute();

    }
}
