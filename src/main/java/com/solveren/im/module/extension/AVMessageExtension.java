/*
 * Carries audio/video call signalling data (type, mode, room id and call status) as a child
 * element of a Smack stanza. toXML writes each non-empty field as a sub-element. The nested
 * Provider rebuilds an instance by matching each incoming sub-element name to the setter of the
 * same name, so the SUBELEMENTNAME constants and the property names must stay in step.
 */
package com.solveren.im.module.extension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class AVMessageExtension implements ExtensionElement {

	public static final String ELEMENTNAME = "AVMessage";
	public static final String NAMESPACE = "http://www.solveren.com/avmessage";
	public final static String SUBELEMENTNAME_MODE = "mode";
	/**
	 * Holds the tag for the type field; despite the constant's plain name, its value must stay
	 * "type" so the introspection parser finds setType.
	 */
	public final static String SUBELEMENTNAME = "type";
	public final static String SUBELEMENTNAME_ROOMID = "roomId";
	public final static String SUBELEMENTNAME_CALL_STATUS = "callstatus";


	private String type;

	private String mode;
	private String roomId;
	private String callstatus;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getCallstatus() {
		return callstatus;
	}

	public void setCallstatus(String callstatus) {
		this.callstatus = callstatus;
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
		if (!TextUtils.isEmpty(type)) {
			bf.append("<").append(SUBELEMENTNAME).append(">");
			bf.append(StringUtils.escapeForXML(type));
			bf.append("</").append(SUBELEMENTNAME).append(">");
		}

		if (!TextUtils.isEmpty(mode)) {
			bf.append("<").append(SUBELEMENTNAME_MODE).append(">");
			bf.append(StringUtils.escapeForXML(mode));
			bf.append("</").append(SUBELEMENTNAME_MODE).append(">");
		}

		if (!TextUtils.isEmpty(roomId)) {
			bf.append("<").append(SUBELEMENTNAME_ROOMID).append(">");
			bf.append(StringUtils.escapeForXML(roomId));
			bf.append("</").append(SUBELEMENTNAME_ROOMID).append(">");
		}

		if (!TextUtils.isEmpty(callstatus)) {
			bf.append("<").append(SUBELEMENTNAME_CALL_STATUS).append(">");
			bf.append(StringUtils.escapeForXML(callstatus));
			bf.append("</").append(SUBELEMENTNAME_CALL_STATUS).append(">");
		}
		bf.append("</").append(ELEMENTNAME).append(">");

		return bf;
	}

	public enum Type {
		normal, request, offer, answer, bye, error;
		/**
		 * Maps a wire value to a constant by exact, case-sensitive name. Null throws
		 * NullPointerException and unknown text such as "Offer" throws IllegalArgumentException;
		 * both fall back to normal.
		 */
		public static Type fromString(String str) {
			Type t;
			try {
				t = Type.valueOf(str);
			} catch (Exception e) {
				t = Type.normal;
			}
			return t;
		}
	};

	/**
	 * Smack's introspection parser creates the instance with the no-argument constructor and sets
	 * each String property from the text of the matching sub-element.
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<AVMessageExtension> {

		public Provider() {
			super(AVMessageExtension.class);
		}

	}
}
