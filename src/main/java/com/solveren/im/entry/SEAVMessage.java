/*
 * Holds one audio/video chat message as public, unvalidated fields, including a flag for whether
 * it arrived offline.
 */
package com.solveren.im.entry;

/**
 * 描述： AVChat Messages
 */
public class SEAVMessage {
    public String avType;
    public String data;
    public String event; //消息事件代码
    public String roomId;
    public String userJid;

    public boolean isOfflineMessage;
}
