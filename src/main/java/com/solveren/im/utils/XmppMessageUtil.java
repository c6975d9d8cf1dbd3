/*
 * Extracts timestamps and text from Smack Message stanzas and renders the dates as strings through
 * DateUtil.date2Str. Custom data is read from a MessageExtraExtension found by the element "extra"
 * in the SDK's own namespace. Delay stamps come from the standard delay extension, read either
 * through DelayInformationManager or by a direct extension lookup.
 */
package com.solveren.im.utils;

import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.module.extension.MessageExtraExtension;

import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppDateTime;

public class XmppMessageUtil {

	public static String parseExtraTimestamp(Message message) {
		MessageExtraExtension packetExtension = parseExtraInfo(message);
		return parseExtraTimestamp(packetExtension);
	}

	/**
	 * Falls back to the current time in each of these cases: the extension is null, its timestamp
	 * is empty, XmppDateTime returns null, or parsing throws. When parsing throws, the exception
	 * is logged first.
	 */
	public static String parseExtraTimestamp(MessageExtraExtension packetExtension) {
		String remoteTime = "";
		try {
			if (null != packetExtension && !TextUtils.isEmpty(packetExtension.getTimestamp())) {
				Date date = XmppDateTime.parseDate(packetExtension.getTimestamp());
				if (date == null) {
					remoteTime = DateUtil.date2Str(Calendar.getInstance());
				} else {
					remoteTime = DateUtil.date2Str(date);
				}
			}
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}
		if (TextUtils.isEmpty(remoteTime)) {
			remoteTime = DateUtil.date2Str(Calendar.getInstance());
		}
		return remoteTime;
	}

	public static String parseExtraText(MessageExtraExtension packetExtension) {
		String text = "";
		try {
			if (null != packetExtension && !TextUtils.isEmpty(packetExtension.getText())) {
				text = packetExtension.getText();
			}
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}
		return text;
	}

	public static MessageExtraExtension parseExtraInfo(Message message) {
		MessageExtraExtension packetExtension = null;
		try {
			// A missing element gives null. An extension of another class under this name would
			// throw ClassCastException, which is logged and also leaves null.
			packetExtension = (MessageExtraExtension) message.getExtension("extra", "http://www.solveren.com/message-extra");
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}
		return packetExtension;
	}

	/**
	 * Returns "" when the message carries no delay information. parseExtraTimestamp differs here,
	 * since it substitutes the current time.
	 */
	public static String parseXDelayTimestamp(Message message) {
		String remoteTime = "";
		DelayInformation delayInformation = DelayInformationManager.getDelayInformation(message);
		if (null != delayInformation) {
			Date date = delayInformation.getStamp();
			remoteTime = DateUtil.date2Str(date);
		}
		return remoteTime;
	}

	public static String parseDelayTimestamp(Message message) {
		String remoteTime = "";
		// Looks up only the "delay" element in the "urn:xmpp:delay" namespace and returns "" when
		// it is absent.
		DelayInformation delayInfo = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
		if (null != delayInfo) {
			Date date = delayInfo.getStamp();
			remoteTime = DateUtil.date2Str(date);
		}
		return remoteTime;
	}

}
