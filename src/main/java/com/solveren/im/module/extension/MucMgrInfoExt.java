/*
 * Carries group-chat management data (a command, user and room JIDs, a status and error text) as a
 * mucmgr element on a stanza. toXML writes the non-empty fields and flattens the userJIDs array
 * into one comma-separated userJID element. The nested Provider parses each child back through the
 * setter of the same name, so that element is stored in userJID as a single string.
 */
package com.solveren.im.module.extension;

import java.util.Arrays;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class MucMgrInfoExt implements ExtensionElement {

	public static final String ELEMENTNAME = "mucmgr";
	public static final String NAMESPACE = "http://wwww.solveren.com/muc-manager";
	

	private String command;
	private String userJID;
	private String roomJID;
	private String status; 
	private String errorInfo;
	private String presence;
	/**
	 * toXML builds the userJID element from this array alone; the single userJID field and
	 * presence are not serialized.
	 */
	private String[] userJIDs;
	
	public String getUserJID() {
		return userJID;
	}

	public void setUserJID(String userJID) {
		this.userJID = userJID;
	}

	public void setUserJIDs(String[] userJIDs) {
		this.userJIDs = userJIDs;
	}

	public String getRoomJID() {
		return roomJID;
	}

	public void setRoomJID(String roomJID) {
		this.roomJID = roomJID;
	}


	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}


	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getPresence() {
		return presence;
	}

	public void setPresence(String presence) {
		this.presence = presence;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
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
		if (command != null && command.length() > 0) {
			bf.append("<command>").append(StringUtils.escapeForXML(command)).append("</command>");
		}

		if ( userJIDs != null && userJIDs.length > 0 ) {
			String[] dest = userJIDs;  
			// Arrays.toString gives "[a@x, b@x]"; stripping the brackets and every space yields
			// "a@x,b@x", so spaces inside an entry are removed too.
			String tmp = Arrays.toString(dest).replace("[", "")
					.replace("]", "").replace(" ", "");
			
			bf.append("<userJID>").append(StringUtils.escapeForXML(tmp)).append("</userJID>");
		}
		if (roomJID != null && roomJID.length() > 0) {
			bf.append("<roomJID>").append(StringUtils.escapeForXML(roomJID)).append("</roomJID>");
		}
		if (status != null && status.length() > 0) {
			bf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (errorInfo != null && errorInfo.length() > 0) {
			bf.append("<errorInfo>").append(StringUtils.escapeForXML(errorInfo)).append("</errorInfo>");
		}
		bf.append("</").append(ELEMENTNAME).append(">");

		return bf;
	}

	/**
	 * 解析群管理扩展消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<MucMgrInfoExt> {

		public Provider() {
			super(MucMgrInfoExt.class);
		}

	}

}
