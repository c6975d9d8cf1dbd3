/*
 * Describes one file transfer as a serializable set of public fields, and renders a chosen subset
 * of them into a single file XML element. The nested Status enum parses the status text carried in
 * such elements and maps anything unknown to error. setCustomMessageElementNameAndNamespace
 * changes which element name and namespace the Smack ProviderManager routes to
 * CustomMessageExtension's provider. That state is static, so one call affects every instance and
 * every later parse. toXML reads only this instance's fields and builds a fresh buffer on each
 * call.
 */
package com.solveren.im.entry;

import android.text.TextUtils;

import com.solveren.im.module.extension.CustomMessageExtension;

import java.io.Serializable;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 描述：PC的文件传送对象
 */
public class SEIMFileTransferInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum Status {
        ask, accept, reject, download, offline, complete, error;

        /**
         * Matches the text exactly and case-sensitively against each constant's name. So "accept"
         * gives accept, while "Accept", null and "" all give error. Because error is also the
         * answer for unknown input, callers cannot tell a real error status from an unparsable
         * one.
         */
        public static Status getStatus(String value) {
            Status status = error;
            if (TextUtils.isEmpty(value)) {
                return status;
            }
            if (ask.toString().equals(value)) {
                status = ask;
            } else if (accept.toString().equals(value)) {
                status = accept;
            } else if (reject.toString().equals(value)) {
                status = reject;
            } else if (download.toString().equals(value)) {
                status = download;
            } else if (offline.toString().equals(value)) {
                status = offline;
            } else if (complete.toString().equals(value)) {
                status = complete;
            } else if (error.toString().equals(value)) {
                status = error;
            }
            return status;
        }
    }

    public int cmCategory;
    public String messageId;
    public String messageIdForReceive;
    public String roomName;
    /**
     * Unlike most fields, this one is written to the XML on every call, even when false.
     */
    public boolean isPersistent = true;
    public boolean doResend = false;
    public boolean doSave = true; // 是保存， 还是不用保存的文件

    public String name;
    public String mimeType;
    public long fileSize;
    public long thumbnailSize;
    public String path;
    public String friendNickName;
    public String hash;
    public String date;
    public String desc;
    public boolean offline;
    public boolean createThumbnail;

    public String thumbnailFileLocalPath;
    public String fileLocalPath;
    public int imgWidth;
    public int imgHeight;

    public String voiceLength; // 语音的时间长度

    public String key;
    public String key2;
    public String uploadURL;
    public String downloadURL;

    public String from; // 发送方
    public String to; // 接收方
    public String errorInfo;
    /**
     * 定义的文件传送状态。
     * <ul>
     * <li>ask 发送方请求根据接收方接收或拒绝文件.</li>
     * <li>accept 接收方接受文件.</li>
     * <li>reject 接收方拒绝文件.</li>
     * <li>download 下载文件.</li>
     * <li>offline 离线文件.</li>
     * <li>complete 文件传输完成.</li>
     * <li>error 文件传输错误.</li>
     * </ul>
     */
    public Status status;
    /**
     * Neither this nor cmCategory, doResend, doSave, friendNickName, the local paths, extra, text,
     * avatarUrl, from or to is written by toXML.
     */
    public String extentionStr; // 文件扩展名
    public String extra;
    public String text;

    public String avatarUrl;

    /**
     * 自定义MuC的namespace、 ElementName
     */
    public void setCustomMessageElementNameAndNamespace(String elementName,
                                                        String namespace) {
        // Unregisters under the current static name and namespace before they are overwritten.
        // Doing this after the assignment would leave the old pairing registered.
        ProviderManager.removeExtensionProvider(
                CustomMessageExtension.ELEMENTNAME,
                CustomMessageExtension.NAMESPACE);

        // These are static fields, so the new names apply globally rather than to this instance.
        CustomMessageExtension.ELEMENTNAME = elementName;
        CustomMessageExtension.NAMESPACE = namespace;
        ProviderManager.addExtensionProvider(
                CustomMessageExtension.ELEMENTNAME,
                CustomMessageExtension.NAMESPACE,
                new CustomMessageExtension.Provider());
    }

    /**
     * xml化
     */
    public CharSequence toXML() {
        // A new buffer is built on each call and returned as it is, so the CharSequence the caller
        // receives is a mutable StringBuffer.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<file xmlns='").append("http://wwww.solveren.com/file-transfer")
                .append("'>");

        // Every string field follows this pattern: it is skipped when null or empty, and otherwise
        // escaped with Smack's escapeForXML so characters such as < and & cannot break the
        // element.
        if (messageId != null && messageId.length() > 0) {
            buffer.append("<messageId>").append(StringUtils.escapeForXML(messageId)).append("</messageId>");
        }
        if (messageIdForReceive != null && messageIdForReceive.length() > 0) {
            buffer.append("<messageIdForReceive>").append(StringUtils.escapeForXML(messageIdForReceive))
                    .append("</messageIdForReceive>");
        }
        if (roomName != null && roomName.length() > 0) {
            buffer.append("<roomName>").append(StringUtils.escapeForXML(roomName)).append("</roomName>");
        }

        buffer.append("<isPersistent>").append(java.lang.Boolean.toString(isPersistent))
                .append("</isPersistent>");

        if (name != null && name.length() > 0) {
            buffer.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
        }

        // mimeType is emitted under the shorter tag name type.
        if (mimeType != null && mimeType.length() > 0) {
            buffer.append("<type>").append(StringUtils.escapeForXML(mimeType)).append("</type>");
        }

        // Sizes are omitted at zero or below, so a reader sees a size of 0 the same way as an
        // unknown size.
        if (fileSize > 0) {
            buffer.append("<size>").append(fileSize).append("</size>");
        }

        // The thumbnail size goes out under the tag name size2.
        if (thumbnailSize > 0) {
            buffer.append("<size2>").append(thumbnailSize).append("</size2>");
        }

        if (path != null && path.length() > 0) {
            buffer.append("<path>").append(StringUtils.escapeForXML(path)).append("</path>");
        }

        if (hash != null && hash.length() > 0) {
            buffer.append("<hash>").append(StringUtils.escapeForXML(hash)).append("</hash>");
        }

        if (date != null && date.length() > 0) {
            buffer.append("<date>").append(StringUtils.escapeForXML(date)).append("</date>");
        }

        if (desc != null && desc.length() > 0) {
            buffer.append("<desc>").append(StringUtils.escapeForXML(desc)).append("</desc>");
        }

        buffer.append("<offline>").append(offline).append("</offline>");
        // offline and createThumbnail are always written, the latter under the tag name zipImage.
        buffer.append("<zipImage>").append(createThumbnail).append("</zipImage>");
        // Negative dimensions are clamped to 0, so width and height always appear; for example,
        // imgWidth -1 is written as 0.
        buffer.append("<imgWidth>")
                .append(imgWidth > 0 ? imgWidth : 0)
                .append("</imgWidth>");
        buffer.append("<imgHeight>")
                .append(imgHeight > 0 ? imgHeight : 0)
                .append("</imgHeight>");
        if (voiceLength != null && voiceLength.length() > 0) {
            buffer.append("<voiceLength>").append(StringUtils.escapeForXML(voiceLength)).append("</voiceLength>");
        }

        if (key != null && key.length() > 0) {
            buffer.append("<key>").append(StringUtils.escapeForXML(key)).append("</key>");
        }
        if (key2 != null && key2.length() > 0) {
            buffer.append("<key2>").append(StringUtils.escapeForXML(key2)).append("</key2>");
        }
        if (uploadURL != null && uploadURL.length() > 0) {
            buffer.append("<uploadURL>").append(StringUtils.escapeForXML(uploadURL)).append("</uploadURL>");
        }
        if (downloadURL != null && downloadURL.length() > 0) {
            buffer.append("<downloadURL>").append(StringUtils.escapeForXML(downloadURL)).append("</downloadURL>");
        }
        // Written as the enum constant's name, which is the exact form getStatus accepts back.
        if (status != null) {
            buffer.append("<status>").append(status.toString()).append("</status>");
        }
        if (errorInfo != null && errorInfo.length() > 0) {
            buffer.append("<errorInfo>").append(StringUtils.escapeForXML(errorInfo)).append("</errorInfo>");
        }
        buffer.append("</file>");
        return buffer;
    }
}
