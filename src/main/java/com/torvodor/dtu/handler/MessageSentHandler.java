/*
 * Receives each sent message with its session and takes no action.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.message.DtuMessageRoot;

import org.apache.mina.core.session.IoSession;

public class MessageSentHandler {
    public void handle(IoSession session, DtuMessageRoot message) {
    }
}
