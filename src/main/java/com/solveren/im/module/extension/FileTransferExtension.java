package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

/**
 * File transfer extension as received: the <file/> element that SEIMFileTransferInfo.toXML writes, every
 * child kept as text (the receiver converts sizes, flags and dimensions itself).
 */
public class FileTransferExtension implements ExtensionElement {

	public static final String ELEMENTNAME = "file";

	public static final String NAMESPACE = "http://wwww.solveren.com/file-transfer";

	/**
	 * Every field starts null and stays null when its child is absent from the parsed element; a
	 * field set to "" is written as no child at all, so it arrives on the other side as null.
	 */
	private String messageId;
	private String messageIdForReceive;
	private String roomName;
	private String isPersistent;
	private String name;
	private String type;
	private String size;
	private String size2;
	private String path;
	private String hash;
	private String date;
	private String desc;
	private String offline;
	private String zipImage;
	private String imgWidth;
	private String imgHeight;
	private String voiceLength;
	private String key;
	private String key2;
	private String uploadURL;
	private String downloadURL;
	private String status;
	private String errorInfo;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageIdForReceive() {
		return messageIdForReceive;
	}

	public void setMessageIdForReceive(String messageIdForReceive) {
		this.messageIdForReceive = messageIdForReceive;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getIsPersistent() {
		return isPersistent;
	}

	public void setIsPersistent(String isPersistent) {
		this.isPersistent = isPersistent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSize2() {
		return size2;
	}

	public void setSize2(String size2) {
		this.size2 = size2;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOffline() {
		return offline;
	}

	public void setOffline(String offline) {
		this.offline = offline;
	}

	public String getZipImage() {
		return zipImage;
	}

	public void setZipImage(String zipImage) {
		this.zipImage = zipImage;
	}

	public String getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(String imgWidth) {
		this.imgWidth = imgWidth;
	}

	public String getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(String imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(String voiceLength) {
		this.voiceLength = voiceLength;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getUploadURL() {
		return uploadURL;
	}

	public void setUploadURL(String uploadURL) {
		this.uploadURL = uploadURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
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
		StringBuffer xml = new StringBuffer();
		xml.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
		// The child order here is fixed but carries no meaning for the introspection parser, which
		// handles the children in whatever order they arrive.
		append(xml, "messageId", messageId);
		append(xml, "messageIdForReceive", messageIdForReceive);
		append(xml, "roomName", roomName);
		append(xml, "isPersistent", isPersistent);
		append(xml, "name", name);
		append(xml, "type", type);
		append(xml, "size", size);
		append(xml, "size2", size2);
		append(xml, "path", path);
		append(xml, "hash", hash);
		append(xml, "date", date);
		append(xml, "desc", desc);
		append(xml, "offline", offline);
		append(xml, "zipImage", zipImage);
		append(xml, "imgWidth", imgWidth);
		append(xml, "imgHeight", imgHeight);
		append(xml, "voiceLength", voiceLength);
		append(xml, "key", key);
		append(xml, "key2", key2);
		append(xml, "uploadURL", uploadURL);
		append(xml, "downloadURL", downloadURL);
		append(xml, "status", status);
		append(xml, "errorInfo", errorInfo);
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}

	/**
	 * Writes <name>value</name> only for a non-null, non-empty value; the value is XML-escaped, so
	 * a name such as "a&b.txt" goes out as a&amp;b.txt and the parser restores it. The element
	 * name itself is written as given, so callers pass only the fixed literal names above.
	 */
	private static void append(StringBuffer xml, String name, String value) {
		if (value != null && value.length() > 0) {
			xml.append("<").append(name).append(">").append(StringUtils.escapeForXML(value)).append("</").append(name).append(">");
		}
	}

	/**
	 * 解析文件传输消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<FileTransferExtension> {

		/**
		 * Binds the introspection parser to FileTransferExtension; it creates instances through
		 * the class's implicit public no-argument constructor, so adding a constructor with
		 * parameters would also require keeping a no-argument one.
		 */
		public Provider() {
			super(FileTransferExtension.class);
		}
	}
}
