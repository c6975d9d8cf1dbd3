/*
 * Sends and receives a link preview as an XMPP extension element: toXML writes the four properties
 * as children of <link xmlns=NAMESPACE>, and the nested Provider rebuilds the object by calling
 * the setter named after each child (imageUrl goes to setImageUrl), so child names and property
 * names must stay equal.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Link message extension (image, title, description, url); each child is written only when
 * non-empty.
 */
public class LinkMessageExtension implements ExtensionElement {

	public static final String ELEMENTNAME = "link";

	public static final String NAMESPACE = "http://www.solveren.com/message-extension-link";

	private String imageUrl;

	private String title;

	private String description;

	private String url;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
		append(xml, "imageUrl", imageUrl);
		append(xml, "title", title);
		append(xml, "description", description);
		append(xml, "url", url);
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}

	private static void append(StringBuffer xml, String name, String value) {
		// Null and "" both leave the child out, so an empty title is read back as null; values are
		// XML-escaped, so "a<b" is written as a&lt;b and parsed back to "a<b".
		if (value != null && value.length() > 0) {
			xml.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</").append(name).append(">");
		}
	}

	/**
	 * 解析链接消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<LinkMessageExtension> {

		/**
		 * Introspection creates instances through the implicit public no-argument constructor, so
		 * one must always exist.
		 */
		public Provider() {
			super(LinkMessageExtension.class);
		}
	}
}
