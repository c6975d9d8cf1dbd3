/*
 * Holds the settings for creating a group chat room as plain fields with getters and setters. By
 * default a room is persistent and members-only, users may change nicknames and register, and
 * invitations, moderation, password protection and logging are off. The four list setters copy
 * into lists owned by the instance and ignore null or empty arguments, so an earlier list is kept.
 * The list getters return those same lists, so callers can also fill them directly.
 */
package com.solveren.im.module.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建群聊时使用的房间配置
 */

public class DiscussionConfiguration {
	/**
	 * Public and also exposed through getRoomAvatar and setRoomAvatar, so both routes change the
	 * same value.
	 */
	public String roomAvatar;
	// 房间名
	private String roomName;
	// 房间标识名
	private String roomIdentity;
	// 用户昵称
	private String nickName;
	// 房间描述
	private String roomDesc;
	// 房间最大用户人数
	private int maxusers;
	/**
	 * JIDs of room owners; created empty and replaced only by setOwners with a non-empty list.
	 */
	private List<String> owners = new ArrayList<String>();
	// ****** 是否允许修改房间主题
	private boolean changesubject = false;
	// ****** 持久房间属性
	// 该字段用于标识是否是持久房间
	private boolean persistentroom = true;
	// ****** 房间仲裁者设置
	private boolean moderatedroom = false;
	// ****** 房间成员设置：表示只有(true)管理员或允许成员列表中的用户才可以加入房间
	private boolean membersonly = true;
	// ****** 声明用户/房间经理可未任意人邀请权限
	private boolean allowinvites = false;
	// ****** 密码保护访问
	private boolean passwordprotectedroom = false;
	// ****** 房间会话记录属性
	private boolean enablelogging = false;
	// 房间密码
	private String roomPassword = null;

	private List<String> canAnyoneDiscoverJIDList = new ArrayList<String>();// 可发现成员 JID 的角色列表
																			// (目前仅有 moderators、anyone
																			// 两个）
	private List<String> presencebroadcast = new ArrayList<String>();// 设置由房间发送的可广播存在包的角色。
	// 必选分类型数据设置
	private boolean loginRestrictedToNickname = false;// 表示 所有用户必须拥有注册的房间昵称；true
														// 表示允许在提交房间登录表单前 初始化注册的房间昵称查询。
	private boolean canChangeNickname = true;// 表示 用户是否可以在多用户聊天室中更改自己的昵称；
												// 如果为真(默认)，则允许更改；
												// 如果为否，则不允许更改。
	private boolean registrationEnabled = true;// 表示 注册开启，如果为真==true，则可以注册的；
												// 如果为false，则无法进行注册。
	private List<String> inviteUserJidList = new ArrayList<String>();
	/**
	 * Unset String fields such as this one, roomName and roomDesc stay null until their setters
	 * run.
	 */
	private String inviteReason;
	/**
	 * False unless setPublicRoom is called; the matching getter is isPublicRoom.
	 */
	private boolean isPublicRoom;

	public boolean isPublicRoom() {
		return isPublicRoom;
	}

	public void setPublicRoom(boolean isPublicRoom) {
		this.isPublicRoom = isPublicRoom;
	}

	public String getRoomIdentity() {
		return roomIdentity;
	}

	public void setRoomIdentity(String roomIdentity) {
		this.roomIdentity = roomIdentity;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getRoomAvatar() {
		return roomAvatar;
	}

	public void setRoomAvatar(String roomAvatar) {
		this.roomAvatar = roomAvatar;
	}

	public String getRoomDesc() {
		return roomDesc;
	}

	public void setRoomDesc(String roomDesc) {
		this.roomDesc = roomDesc;
	}

	/**
	 * Zero until setMaxusers is called; no range is checked.
	 */
	public int getMaxusers() {
		return maxusers;
	}

	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
	}

	/**
	 * Returns the internal list itself, so adding to it changes this configuration.
	 */
	public List<String> getOwners() {
		return owners;
	}

	/**
	 * Replaces the owners with the given list's entries; null or empty input leaves the current
	 * owners as they are, so this setter cannot empty the list.
	 */
	public void setOwners(List<String> owners) {
		if (owners != null && owners.size() > 0) {
			this.owners.clear();
			this.owners.addAll(owners);
		}
	}

	public boolean isChangesubject() {
		return changesubject;
	}

	public void setChangesubject(boolean changesubject) {
		this.changesubject = changesubject;
	}

	public boolean isPersistentroom() {
		return persistentroom;
	}

	/**
	 * Defaults to true, as do membersonly, canChangeNickname and registrationEnabled.
	 */
	public void setPersistentroom(boolean persistentroom) {
		this.persistentroom = persistentroom;
	}

	public boolean isModeratedroom() {
		return moderatedroom;
	}

	public void setModeratedroom(boolean moderatedroom) {
		this.moderatedroom = moderatedroom;
	}

	public boolean isMembersonly() {
		return membersonly;
	}

	public void setMembersonly(boolean membersonly) {
		this.membersonly = membersonly;
	}

	public boolean isAllowinvites() {
		return allowinvites;
	}

	public void setAllowinvites(boolean allowinvites) {
		this.allowinvites = allowinvites;
	}

	public boolean isPasswordprotectedroom() {
		return passwordprotectedroom;
	}

	public void setPasswordprotectedroom(boolean passwordprotectedroom) {
		this.passwordprotectedroom = passwordprotectedroom;
	}

	public boolean isEnablelogging() {
		return enablelogging;
	}

	public void setEnablelogging(boolean enablelogging) {
		this.enablelogging = enablelogging;
	}

	public String getRoomPassword() {
		return roomPassword;
	}

	/**
	 * Stored as given, whether or not passwordprotectedroom is set.
	 */
	public void setRoomPassword(String roomPassword) {
		this.roomPassword = roomPassword;
	}

	/**
	 * Role names intended for canAnyoneDiscoverJIDList.
	 */
	public static final String DISCOVERJID_WHO_MODERATORS = "moderators";
	public static final String DISCOVERJID_WHO_ANYONE = "anyone";

	public List<String> getCanAnyoneDiscoverJIDList() {
		return canAnyoneDiscoverJIDList;
	}

	/**
	 * Same copy rule as setOwners: the old entries are replaced only when the argument holds at
	 * least one.
	 */
	public void setCanAnyoneDiscoverJIDList(List<String> canAnyoneDiscoverJIDList) {
		if (canAnyoneDiscoverJIDList != null && canAnyoneDiscoverJIDList.size() > 0) {
			this.canAnyoneDiscoverJIDList.clear();
			this.canAnyoneDiscoverJIDList.addAll(canAnyoneDiscoverJIDList);
			if (canAnyoneDiscoverJIDList.size() == 0) {
				canAnyoneDiscoverJIDList.add(DISCOVERJID_WHO_MODERATORS);
			}
		}
	}

	public List<String> getPresencebroadcast() {
		return presencebroadcast;
	}

	/**
	 * Same copy rule: a null or empty list keeps the current broadcast roles.
	 */
	public void setPresencebroadcast(List<String> presencebroadcast) {
		if (presencebroadcast != null && presencebroadcast.size() > 0) {
			this.presencebroadcast.clear();
			this.presencebroadcast.addAll(presencebroadcast);
		}
	}

	public boolean isLoginRestrictedToNickname() {
		return loginRestrictedToNickname;
	}

	public void setLoginRestrictedToNickname(boolean loginRestrictedToNickname) {
		this.loginRestrictedToNickname = loginRestrictedToNickname;
	}

	public boolean isCanChangeNickname() {
		return canChangeNickname;
	}

	public void setCanChangeNickname(boolean canChangeNickname) {
		this.canChangeNickname = canChangeNickname;
	}

	public boolean isRegistrationEnabled() {
		return registrationEnabled;
	}

	public void setRegistrationEnabled(boolean registrationEnabled) {
		this.registrationEnabled = registrationEnabled;
	}

	public List<String> getInviteUserJidList() {
		return inviteUserJidList;
	}

	/**
	 * Invitees are copied by the same rule; inviteReason is kept separately through its own
	 * setter.
	 */
	public void setInviteUserJidList(List<String> inviteUserJidList) {
		if (inviteUserJidList != null && inviteUserJidList.size() > 0) {
			this.inviteUserJidList.clear();
			this.inviteUserJidList.addAll(inviteUserJidList);
		}
	}

	public String getInviteReason() {
		return inviteReason;
	}

	public void setInviteReason(String inviteReason) {
		this.inviteReason = inviteReason;
	}
}
