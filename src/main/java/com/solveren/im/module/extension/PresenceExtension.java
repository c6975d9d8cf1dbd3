/*
 * Adds an extra element to presence stanzas holding an action type code, description, verification
 * text, reason and timestamp. toXML emits each field that TextUtils.isEmpty does not reject, in
 * that fixed order. The nested Provider parses the same child names back into the matching String
 * properties through their setters.
 */
package com.solveren.im.module.extension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class PresenceExtension implements ExtensionElement {

	public static final String ELEMENTNAME = "extra";
	public static final String NAMESPACE = "http://www.solveren.com/presence-extra";
	public final static String SUBELEMENTNAME_ACTIONTYPE = "actionType";
	public final static String SUBELEMENTNAME_DESC = "desc";
	public final static String SUBELEMENTNAME_VERIFY = "verifyContent";
	public final static String SUBELEMENTNAME_REASON = "reason";
	public final static String SUBELEMENTNAME_TIMESTAMP = "timestamp";

	/**
	 * Codes assigned to or compared with actionType; they travel as text, so "0" is written as
	 * <actionType>0</actionType>.
	 */
	public static String ACTION_TYPE_SUBSCRIBE = "0";

	public static String ACTION_TYPE_UNSUBSCRIBED = "1";

	public static String ACTION_TYPE_ROOM_DESTORY_TIPS = "10001";

	private String actionType;
	private String desc;
	private String verifyContent;
	private String reason;
	/**
	 * Kept as a String, so its format is whatever the sender supplied; it is escaped and written
	 * as is.
	 */
	private String timestamp;

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVerifyContent() {
		return verifyContent;
	}

	public void setVerifyContent(String verifyContent) {
		this.verifyContent = verifyContent;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		StringBuffer bf = new StringBuffer();

		bf.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
		if (!TextUtils.isEmpty(actionType)) {
			bf.append("<").append(SUBELEMENTNAME_ACTIONTYPE).append(">");
			bf.append(StringUtils.escapeForXML(actionType));
			bf.append("</").append(SUBELEMENTNAME_ACTIONTYPE).append(">");
		}

		if (!TextUtils.isEmpty(desc)) {
			bf.append("<").append(SUBELEMENTNAME_DESC).append(">");
			bf.append(StringUtils.escapeForXML(desc));
			bf.append("</").append(SUBELEMENTNAME_DESC).append(">");
		}

		if (!TextUtils.isEmpty(verifyContent)) {
			bf.append("<").append(SUBELEMENTNAME_VERIFY).append(">");
			bf.append(StringUtils.escapeForXML(verifyContent));
			bf.append("</").append(SUBELEMENTNAME_VERIFY).append(">");
		}

		if (!TextUtils.isEmpty(reason)) {
			bf.append("<").append(SUBELEMENTNAME_REASON).append(">");
			bf.append(StringUtils.escapeForXML(reason));
			bf.append("</").append(SUBELEMENTNAME_REASON).append(">");
		}

		if (!TextUtils.isEmpty(timestamp)) {
			bf.append("<").append(SUBELEMENTNAME_TIMESTAMP).append(">");
			bf.append(StringUtils.escapeForXML(timestamp));
			bf.append("</").append(SUBELEMENTNAME_TIMESTAMP).append(">");
		}
		bf.append("</").append(ELEMENTNAME).append(">");

		return bf;
	}

	/**
	 * 解析出席扩展消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<PresenceExtension> {

		public Provider() {
			super(PresenceExtension.class);
		}

	}
}
