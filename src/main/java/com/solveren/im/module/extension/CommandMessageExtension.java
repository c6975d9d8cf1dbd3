/*
 * Builds and parses a command payload of title, description, ref and operation strings attached to
 * a stanza. toXML writes the non-empty fields in a fixed order inside the namespaced command
 * element. The nested Provider fills a new instance by calling the setter whose name matches each
 * child tag, so those tag names must stay equal to the property names.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class CommandMessageExtension implements ExtensionElement {
	
	public static final String ELEMENTNAME = "command";
	
	public static final String NAMESPACE = "http://www.solveren.com/message-extension-command";
	
	private String title;
	
	private String description;
	
	private String ref;

	private String operation;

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

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
	/**
	 * Static twin of getElementName that returns the same constant, usable without an instance.
	 */
	public static String getElementname() {
		return ELEMENTNAME;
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
		xml.append("<").append(ELEMENTNAME).append(" xmlns='").append(
				NAMESPACE).append("'>");
		if (title != null && title.length() > 0 ) {
			xml.append("<title>").append(StringUtils.escapeForXML(title)).append("</title>");
		}
		if (description != null && description.length() > 0) {
			xml.append("<description>").append(StringUtils.escapeForXML(description)).append("</description>");
		}
		if (ref != null && ref.length() > 0) {
			xml.append("<ref>").append(StringUtils.escapeForXML(ref)).append("</ref>");
		}
		if (operation != null && operation.length() > 0) {
			xml.append("<operation>").append(StringUtils.escapeForXML(operation)).append("</operation>");
		}
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}
	
	/**
	 * 解析命令消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<CommandMessageExtension> {
		
		public Provider() { 
			super(CommandMessageExtension.class);
		}
		
	}

}
