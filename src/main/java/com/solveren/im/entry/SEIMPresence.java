/*
 * Plain public-field record of one contact's presence, kept in PresenceMemoryCache.
 */
package com.solveren.im.entry;

/**
 * 描述：联系人的在线状态（presence 为 Presence.Type 名称，mode 为 Presence.Mode 名称，identityName 为登录的资源名）
 */
public class SEIMPresence {

    public String presence;

    public String mode;

    public String identityName;
}
