/*
 * Attaches extra text and a timestamp string to a message as an <extra xmlns=NAMESPACE> element,
 * written by toXML and read back by the nested introspection Provider, which calls setText and
 * setTimestamp for the <text> and <timestamp> children.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Extra text of a message (and the sender's timestamp, when present); each child is written only
 * when non-empty.
 */
public class MessageExtraExtension implements ExtensionElement {

	public static final String ELEMENTNAME = "extra";

	public static final String NAMESPACE = "http://www.solveren.com/message-extra";

	private String text;

	private String timestamp;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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
		StringBuffer xml = new StringBuffer();
		xml.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
		// Each child is escaped and skipped when null or empty, so an instance with neither value
		// serialises as an empty <extra> element and parses back with both fields null.
		if (text != null && text.length() > 0) {
			xml.append("<text>").append(StringUtils.escapeForXML(text)).append("</text>");
		}
		if (timestamp != null && timestamp.length() > 0) {
			xml.append("<timestamp>").append(StringUtils.escapeForXML(timestamp)).append("</timestamp>");
		}
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}

	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<MessageExtraExtension> {

		/**
		 * The child names text and timestamp must match the setter names the introspection parser
		 * looks up.
		 */
		public Provider() {
			super(MessageExtraExtension.class);
		}
	}
}
