/*
 * Contract each handler implements: process one decoded message for its session.
 */
package com.torvodor.dtu.handler;

import com.torvodor.dtu.message.DtuMessage;

import org.apache.mina.core.session.IoSession;

public interface DtuMessageHandler {
	void handle(IoSession session, DtuMessage message);
}
