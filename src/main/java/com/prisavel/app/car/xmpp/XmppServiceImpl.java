/*
 * Bridges the app to the SEIM chat SDK. initConfig must run first: it points the SDK at the
 * configured host, port and domain and routes every SDK message to onMessage. onMessage fans each
 * message out to the message listeners, starts the upload of accepted file offers, and turns chat
 * counts into unread message lists that are marked read, notified and passed on. login uses the UC
 * user id and IM password of AccountService's current user, registers after a
 * wrong-name-or-password reply, then retries. Each successful SDK login notifies the login
 * listeners, and many other methods forward straight to the SDK instance.
 */
package com.prisavel.app.car.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.util.StreamUtil;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMLoginStatusListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.SEIMSdkConfig;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMUserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Customer-service chat over the SEIM SDK. The user's chat account is the UC user id on the XMPP
 * domain "suneeedev"; it is registered in-band the first time it cannot log in.
 */
public class XmppServiceImpl implements XmppService {

    private static final String DOMAIN = "suneeedev";

    /**
     * Set by initConfig; logout uses it to clear this user's notifications.
     */
    private Context context;
    /**
     * Copy-on-write lists: a notification loop iterates a snapshot, so listeners may add or remove
     * themselves inside a callback or from another thread.
     */
    private final List<XmppMessageListener> messageListeners = new CopyOnWriteArrayList<XmppMessageListener>();
    private final List<OnSEIMLoginSuccessListener> loginListeners = new CopyOnWriteArrayList<OnSEIMLoginSuccessListener>();

    @Override
    public void initConfig(Context context) {
        // The application context is kept instead of the caller's, so neither this object nor the
        // SDK config holds on to an activity passed in.
        this.context = context.getApplicationContext();
        SEIMSdkConfig config = new SEIMSdkConfig(this.context);
        config.setServerIp(Const.XMPP_HOST);
        config.setServerPort(Const.XMPP_PORT);
        config.setServerHostName(DOMAIN);
        // The message listener is installed after init because it is set through getInstance.
        SEIMSdk.init(this.context, config);
        SEIMSdk.getInstance().setSEIMMessageListener(new SEIMSdk.SEIMMessageListener() {
            @Override
            public void messageNotify(MessageResponse response) {
                onMessage(response);
            }
        });
    }

    private SEIMSdk sdk() {
        return SEIMSdk.getInstance();
    }

    private void onMessage(final SEIMSdk.SEIMMessageListener.MessageResponse response) {
        // Every listener gets the raw response first, whatever its type.
        for (XmppMessageListener listener : messageListeners) {
            listener.onMessageNotify(response);
        }
        // Only a file-transfer notice whose info is in the accept state triggers uploadFile; other
        // states and types pass through untouched.
        if (response.messageType == SEIMSdk.SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER && response.object instanceof SEIMFileTransferInfo
                && ((SEIMFileTransferInfo) response.object).status == SEIMFileTransferInfo.Status.accept) {
            uploadFile((SEIMFileTransferInfo) response.object);
        }
        // A chat message arrives as the count of new messages; the messages themselves are read
        // from the store.
        if (response.messageType == SEIMSdk.SEIMMessageListener.TYPE_MESSAGE_CHAT && response.object instanceof Long
                && (Long) response.object > 0) {
            // Loads as many unread messages as the count says; for example, a count of 3 loads 3
            // messages.
            SEIMSdk.getInstance().queryUnReadMessageByLoadSize(((Long) response.object).intValue(), new SEIMOperationCallback() {
                @Override
                public void response(int type, Object result) {
                    if (result instanceof List) {
                        List<SEIMMessage> messages = (List<SEIMMessage>) result;
                        // handed over once: the next count reads only the messages that came after
                        for (SEIMMessage message : messages) {
                            SEIMSdk.getInstance().setMessageStatusReadByMsgId(message.messageId);
                        }
                        // Notifications are raised before the listeners hear of the messages.
                        NotificationUtil.handleMsgForNotification(messages);
                        for (XmppMessageListener listener : messageListeners) {
                            listener.onNewMessageNotify(messages);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void login() {
        // Reads the account that AccountServiceImpl.loggedIn sets just before calling here.
        // Without a current user, UC user id or IM password, the chat login is skipped.
        final Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        final String ucUserId = account == null ? null : account.getUcUserId();
        final String pwd = account == null ? null : account.getImPassword();
        if (TextUtils.isEmpty(ucUserId) || TextUtils.isEmpty(pwd)) {
            return;
        }
        login(ucUserId, pwd, new SEIMLoginStatusListener() {
            @Override
            public void response(ErrorCode errorCode) {
                // Only a wrong name or password leads to registration. The retry runs whatever
                // register answered, and it passes a null listener, so a second failure does not
                // register again.
                if (errorCode == ErrorCode.USERNAME_PWD_INCORRECT) {
                    sdk().register(ucUserId, pwd, new SEIMOperationCallback() {
                        @Override
                        public void response(int type, Object result) {
                            login(ucUserId, pwd, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void login(String username, String pwd, final SEIMLoginStatusListener loginStatusListener) {
        // Wraps the caller's listener. On SUCCESS every login listener fires first, then the
        // caller's listener gets the code for any outcome; a null caller listener is allowed.
        sdk().login(username, pwd, new SEIMLoginStatusListener() {
            @Override
            public void response(ErrorCode errorCode) {
                if (errorCode == ErrorCode.SUCCESS) {
                    for (OnSEIMLoginSuccessListener listener : loginListeners) {
                        listener.onSEIMLoginSuccess();
                    }
                }
                if (loginStatusListener != null) {
                    loginStatusListener.response(errorCode);
                }
            }
        });
    }

    @Override
    public void logout() {
        // The SDK instance is checked for null before logging out, and notifications are cleared
        // in either case.
        if (SEIMSdk.getInstance() != null) {
            SEIMSdk.getInstance().logout();
        }
        NotificationUtil.cleanAllNotificationForUser(context);
    }

    /**
     * Sends a chat text; extra is the service seat it is meant for.
     */
    @Override
    public boolean sendMessage(String toUserId, String text, String extra) {
        SEIMMessage message = new SEIMMessage();
        message.to = toUserId;
        message.cmBody = text;
        // The seat name is wrapped by string concatenation into a JSON text in the text field,
        // while the chat text itself goes in cmBody; for example, extra A1 gives
        // {"seatName":"A1"}.
        message.text = "{\"seatName\":\"" + extra + "\"}";
        return sdk().sendMessage(message);
    }

    /**
     * Sends a control message (welcome or leave) that is not kept in the chat history.
     */
    @Override
    public boolean sendCustomMessage(String toUserId, String text) {
        SEIMMessage message = new SEIMMessage();
        message.to = toUserId;
        message.cmType = SEIMMessage.MSG_TYPE_CUSTOM;
        message.extentionStr = text;
        message.cmBody = "";
        // doSave false keeps it out of the history. The payload travels in extentionStr while
        // cmBody stays empty.
        message.doSave = false;
        return sdk().sendMessage(message);
    }

    @Override
    public void addMessageListener(XmppMessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    @Override
    public void removeMessageListener(XmppMessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    @Override
    public void checkUserStatus(String[] jidArray, SEIMOperationCallback seimOperationCallback) {
        sdk().checkUserStatus(jidArray, seimOperationCallback);
    }

    @Override
    public void downloadFile(SEIMFileTransferInfo fileTransferInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * A file this user offered and the receiver accepted: the file of the offer's message goes up to the receiver's
     * upload address under the offer's key, then the receiver is told that it waits there (offline), or that it failed.
     */
    @Override
    public void uploadFile(final SEIMFileTransferInfo fileTransferInfo) {
        // The offer's message is looked up first because it holds the local file path and the
        // peer's JID. A reply that is not a message ends the upload without a report.
        sdk().queryMessagesByMessageId(fileTransferInfo.messageId, new SEIMOperationCallback() {
            @Override
            public void response(int type, final Object result) {
                if (!(result instanceof SEIMMessage)) {
                    return;
                }
                // The HTTP PUT runs on a new thread so the SDK callback does not wait on network
                // I/O.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SEIMMessage offer = (SEIMMessage) result;
                        // The result notice is addressed to the peer named in the offer's cmJid.
                        fileTransferInfo.to = offer.cmJid;
                        try {
                            // uploadURL and key are joined as plain strings with no separator
                            // added, so uploadURL has to end where the key begins.
                            HttpURLConnection connection = (HttpURLConnection) new URL(fileTransferInfo.uploadURL + fileTransferInfo.key).openConnection();
                            connection.setDoOutput(true);
                            connection.setRequestMethod("PUT");
                            OutputStream out = connection.getOutputStream();
                            // The whole file is read into memory and written as the request body
                            // in one piece.
                            out.write(StreamUtil.streamToByteArray(new FileInputStream(offer.fileLocalPath)));
                            out.close();
                            // Only HTTP 200 counts as success and becomes the offline status. Any
                            // other code, 201 and 204 included, is reported as error.
                            fileTransferInfo.status = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                                    ? SEIMFileTransferInfo.Status.offline : SEIMFileTransferInfo.Status.error;
                        } catch (IOException e) {
                            // A failure anywhere in opening the file, connecting or writing also
                            // ends in error, with the exception text in errorInfo.
                            fileTransferInfo.status = SEIMFileTransferInfo.Status.error;
                            fileTransferInfo.errorInfo = e.toString();
                        }
                        // Sent on both success and failure, so the receiver always learns the
                        // outcome.
                        sdk().sendFileTransferMessage(fileTransferInfo);
                    }
                }).start();
            }
        });
    }

    @Override
    public void sendFileTransferMessage(SEIMFileTransferInfo fileTransferInfo) {
        sdk().sendFileTransferMessage(fileTransferInfo);
    }

    @Override
    public List<SEIMGroup> queryRosterList() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveMessageToDB(SEIMMessage seimMessage) {
        sdk().saveMessageToDB(seimMessage);
    }

    @Override
    public boolean isLogin() {
        // Both this and isConnected ask static SDK methods, not the instance.
        return SEIMSdk.isAuthenticated();
    }

    @Override
    public boolean isConnected() {
        return SEIMSdk.isConnected();
    }

    @Override
    public List<SEIMUserInfo> queryAllContactList() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryAllContactList(SEIMOperationCallback seimOperationCallback) {
        sdk().queryAllContactList(seimOperationCallback);
    }

    @Override
    public void querySessionMessageList(int chatType, SEIMOperationCallback operationCallback) {
        // The 0 passed along is fixed by this wrapper and cannot be set by callers.
        sdk().querySessionMessageList(chatType, 0, operationCallback);
    }

    @Override
    public void queryAllUnReadChatMsg(SEIMOperationCallback seimOperationCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryUnReadChatMsg(ArrayList<String> jids, SEIMOperationCallback operationCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryAllUnreadMsgByUserId(int pageSize, SEIMOperationCallback operationCallback) {
        sdk().queryUnReadMessageByLoadSize(pageSize, operationCallback);
    }

    /**
     * The logged-in chat account as "user@domain", or null before a login.
     */
    @Override
    public String getUserId() {
        // Read from the SDK's loginUserName property; null when the SDK has no instance.
        return SEIMSdk.getInstance() == null ? null : SEIMSdk.getInstance().getProperty("loginUserName");
    }

    @Override
    public void queryChatMessageByLimit(String jid, int offset, int limit, SEIMOperationCallback operationCallback) {
        sdk().queryChatMessageByLimit(jid, offset, limit, operationCallback);
    }

    @Override
    public void setMessageStatusRead(String jid, SEIMOperationCallback operationCallback) {
        sdk().setMessageStatusRead(jid);
    }

    @Override
    public void queryLastChatMessageByLimit(ArrayList<String> msgScopes, SEIMOperationCallback operationCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanNotificationByUserJid(String jid) {
        // Only notifications of the chat-message category are cleared for that JID.
        sdk().cleanNotificationByUserJid(jid, SEIMMessage.MSG_CATEGORY_CHAT_MSG);
    }

    @Override
    public void addOnSEIMLoginSuccessListener(OnSEIMLoginSuccessListener onSEIMLoginSuccessListener) {
        // Listeners stay registered until removed, and a listener added twice fires twice.
        loginListeners.add(onSEIMLoginSuccessListener);
    }

    @Override
    public void removeOnSEIMLoginSuccessListener(OnSEIMLoginSuccessListener onSEIMLoginSuccessListener) {
        loginListeners.remove(onSEIMLoginSuccessListener);
    }

    @Override
    public ArrayList<String> queryWebContact(String keyword) {
        throw new UnsupportedOperationException();
    }
}
