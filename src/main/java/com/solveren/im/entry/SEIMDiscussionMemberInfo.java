/*
 * Plain public-field record of one member row; SEIMDiscussionManager fills roomId, userJid,
 * userName and affiliation when syncing.
 */
package com.solveren.im.entry;

/**
 * 描述：群成员信息（对应群成员信息表的一行）
 */
public class SEIMDiscussionMemberInfo {

    public String id;

    public String roomId;

    public String owner;

    public String userJid;

    public String userName;

    public String userAvatarUrl;

    public String affiliation;
}
