/*
 * Plain public-field record with no behavior of its own.
 */
package com.solveren.im.entry;

/**
 * 描述：不由SDK处理、直接交给应用的推送消息（type 为消息类别）
 */
public class SEIMPushMessage {

    public int type;

    public String userJid;

    public String userAvatar;

    public String data;
}
