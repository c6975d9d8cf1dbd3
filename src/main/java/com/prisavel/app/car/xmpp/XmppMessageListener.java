/*
 * Callback for new-message batches and message responses coming from the IM SDK.
 */
package com.prisavel.app.car.xmpp;

import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;

import java.util.List;

public interface XmppMessageListener {
    void onNewMessageNotify(List<SEIMMessage> messages);
    void onMessageNotify(SEIMSdk.SEIMMessageListener.MessageResponse messageResponse);
}
