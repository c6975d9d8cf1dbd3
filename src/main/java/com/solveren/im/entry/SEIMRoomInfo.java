/*
 * Room snapshot that comes from two sources. The DiscoverInfo constructor parses a server
 * disco#info reply, and SEIMDiscussionManager fills the no-argument form from local discussion
 * rows. Feature strings become booleans and the last identity gives the name. Data-form fields
 * fill the text and count fields, each with its own default for absent or malformed values.
 */
package com.solveren.im.entry;

import android.text.TextUtils;

import com.solveren.im.Log4j;

import java.io.Serializable;
import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 描述：群组的详细信息
 */
public class SEIMRoomInfo implements Serializable {

    /**
     * Changing this value makes previously serialized instances of this class unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The jid the disco#info reply came from; SEIMDiscussionManager.bulkInsert stores it as the
     * roomId column.
     */
    public String room;
    /**
     * Description and subject start empty rather than null, so a reply without a data form still
     * yields empty strings.
     */
    public String description = "";
    public String subject = "";
    /**
     * -1 means the discovery form was absent or carried no occupants field.
     */
    public int occupantsCount = -1;
    /**
     * These five flags default to false. The local table stores each one as the string true or
     * false, and reading back turns only "true" into true.
     */
    public boolean membersOnly;
    public boolean moderated;
    public boolean nonanonymous;
    public boolean passwordProtected;
    public boolean persistent;

    /**
     * Creation date text taken verbatim from the form and stored as roomTime. It is empty when the
     * field is missing and null when there is no form at all.
     */
    public String createDate;
    // 房间类型，未设置时为 "-1"
    public String roomType;
    /**
     * Avatar URL from the group-portrait configuration field; stored in the roomAvatar column.
     */
    public String roomAvatar;
    /**
     * Member count from the roommembers field, stored as membersCount; a member sync later
     * overwrites that column with the size of the synced list.
     */
    public int roomMemberCount;

    // 取最后一个 identity 的名称
    public String roomName;

    /**
     * A room read back from the local discussion table.
     */
    public SEIMRoomInfo() {
    }

    /**
     * Builds a room snapshot from a disco#info reply. When the reply has no data form, every
     * form-derived field keeps its initializer: roomType and createDate stay null and
     * roomMemberCount stays 0.
     */
    public SEIMRoomInfo(DiscoverInfo info) {
        this.room = info.getFrom();

        // Each flag is true only if the reply lists that exact feature string. An absent feature
        // reads as false.
        membersOnly = info.containsFeature("muc_membersonly");
        moderated = info.containsFeature("muc_moderated");
        nonanonymous = info.containsFeature("muc_nonanonymous");
        passwordProtected = info.containsFeature("muc_passwordprotected");
        persistent = info.containsFeature("muc_persistent");

        // 群组别名(群名）
        List<DiscoverInfo.Identity> idtys = info.getIdentities();
        if (idtys != null && idtys.size() > 0) {
            Log4j.debug(" ");
            // Every identity is logged, but each one overwrites roomName, so the last identity in
            // the list wins. With no identities, roomName stays null.
            for (DiscoverInfo.Identity idty : idtys) {
                Log4j.debug("~~~~~~~ identity.name=" + idty.getName() + ",  identity.type=" + idty.getType());
                this.roomName = idty.getName();
            }
            Log4j.debug(" ");
        }

        // getFormFrom looks for a data-form extension in the reply and returns null when there is
        // none.
        Form form = Form.getFormFrom(info);
        if (form != null) {

            FormField descField = form.getField("muc#roominfo_description");
            // A missing field and a field with no values both give an empty string, never null.
            // Only the first value is kept.
            this.description = descField == null || descField.getValues().isEmpty()
                    ? "" : descField.getValues().get(0);

            // Get the room's subject
            FormField subjField = form.getField("muc#roominfo_subject");
            // Same rule as the description: the first value, or an empty string.
            this.subject = subjField == null || subjField.getValues().isEmpty()
                    ? "" : subjField.getValues().get(0);

            // Get the number of occupants
            FormField occField = form.getField("muc#roominfo_occupants");
            // A missing occupants field, one with no values, or a non-numeric first value gives
            // -1. Otherwise its first value is parsed with Integer.parseInt.
            this.occupantsCount = -1;
            if (occField != null && !occField.getValues().isEmpty()) {
                try {
                    this.occupantsCount = Integer.parseInt(occField.getValues().get(0));
                } catch (NumberFormatException e) {
                    // occupantsCount stays -1.
                }
            }

            // Get the room's createDate
            FormField createDateField = form.getField("x-muc#roominfo_creationdate");
            // A form without this field gives an empty string; only the no-form case leaves
            // createDate null.
            this.createDate = createDateField == null || createDateField.getValues().isEmpty()
                    ? "" : createDateField.getValues().get(0);

            //  roomType
            FormField roomTypeField = form.getField("muc#roomconfig_roomtype");
            // Both a missing field and an empty first value map to the marker "-1", so callers can
            // compare against one value.
            if (roomTypeField != null && !roomTypeField.getValues().isEmpty()) {
                String tmpRoomType = roomTypeField.getValues().get(0);
                if (TextUtils.isEmpty(tmpRoomType)) {
                    roomType = "-1";
                } else {
                    roomType = tmpRoomType;
                }
            } else {
                roomType = "-1";
            }
            // 设置群组头像
            FormField avtField = form.getField("muc#roomconfig_groupportrait");
            // A missing or valueless portrait field gives an empty string.
            this.roomAvatar = avtField == null || avtField.getValues().isEmpty()
                    ? "" : avtField.getValues().get(0);
            // 设置群组成员个数
            FormField roomMembers = form.getField("muc#roominfo_roommembers");
            // A missing field, an empty value and a non-numeric value all give 0. For example,
            // "12" gives 12 and "abc" gives 0.
            if (roomMembers != null && !roomMembers.getValues().isEmpty()) {
                String members = roomMembers.getValues().get(0);
                if (TextUtils.isEmpty(members)) {
                    roomMemberCount = 0;
                } else {
                    try {
                        // Integer.parseInt also rejects surrounding spaces, so " 12" gives 0 as
                        // well.
                        roomMemberCount = Integer.parseInt(members);
                    } catch (NumberFormatException e) {
                        // The parse failure is printed to standard error and the count falls back
                        // to 0.
                        e.printStackTrace();
                        roomMemberCount = 0;
                    }
                }
            } else {
                roomMemberCount = 0;
            }
        }
    }

    /**
     * The getters only return the public fields; all writes go straight to the fields.
     */
    public String getRoom() {
        return room;
    }

    public String getDescription() {
        return description;
    }

    public String getSubject() {
        return subject;
    }

    public int getOccupantsCount() {
        return occupantsCount;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }

    public boolean isModerated() {
        return moderated;
    }

    public boolean isNonanonymous() {
        return nonanonymous;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getRoomType() {
        return roomType;
    }

    public String getRoomAvatar() {
        return roomAvatar;
    }

    public int getRoomMemberCount() {
        return roomMemberCount;
    }

    public String getRoomName() {
        return roomName;
    }
}
