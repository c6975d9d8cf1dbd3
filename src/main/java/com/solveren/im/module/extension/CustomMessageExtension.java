/*
 * Wraps one free-text value in a custom element so it can ride on a stanza. It is parsed back
 * through Smack's introspection provider, which calls setText with the content of the text child.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class CustomMessageExtension implements ExtensionElement {

	public static String ELEMENTNAME = "custom";

	public static String NAMESPACE = "http://www.solveren.com/message-extension-custom";
	
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public CharSequence toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<").append(ELEMENTNAME).append(" xmlns='").append(
				NAMESPACE).append("'>");
		xml.append("<text>").append(text == null ? "" : StringUtils.escapeForXML(text)).append("</text>");
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}

	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<CustomMessageExtension> {

		public Provider() {
			super(CustomMessageExtension.class);
		}
	}
}
