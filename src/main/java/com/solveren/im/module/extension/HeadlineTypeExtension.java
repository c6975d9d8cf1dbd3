/*
 * Marks a stanza with a single headline type string. toXML always writes the type child. Parsing
 * is done either by the nested introspection Provider or by the separate HeadlineTypeProvider.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class HeadlineTypeExtension implements ExtensionElement {

	public static final String TYPE = "type";

	public static final String NAMESPACE = "http://www.solveren.com/headline-type";

	public final static String ELEMENTNAME = "headlineType";

	/**
	 * Starts as an empty string, so an instance whose type was never set still serializes as an
	 * empty type element.
	 */
	public String type = "";

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		StringBuffer bf = new StringBuffer();

		bf.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
		bf.append("<").append(TYPE).append(">");
		bf.append(StringUtils.escapeForXML(type));
		bf.append("</").append(TYPE).append(">");
		bf.append("</").append(ELEMENTNAME).append(">");

		return bf;
	}

	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<HeadlineTypeExtension> {

		public Provider() {
			super(HeadlineTypeExtension.class);
		}

	}
}
