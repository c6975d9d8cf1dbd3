/*
 * Attaches a user's name and nickname to a stanza as a userinfo element. The nested introspection
 * Provider reads them back, setting each property from the child tag of the same name.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class UserInfoExt implements ExtensionElement {

	public static final String ELEMENTNAME = "userinfo";
	public static final String NAMESPACE = "http://wwww.solveren.com/user-info";

	private String name;

	private String nickName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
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
		if (nickName != null && nickName.length() > 0) {
			bf.append("<nickName>").append(StringUtils.escapeForXML(nickName)).append("</nickName>");
		}

		if (name != null && name.length() > 0) {
			bf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		bf.append("</").append(ELEMENTNAME).append(">");

		return bf;
	}

	/**
	 * 解析用户信息扩展消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<UserInfoExt> {

		public Provider() {
			super(UserInfoExt.class);
		}

	}
}
