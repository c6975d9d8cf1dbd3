/*
 * Lists the chat states announced to the peer as the user focuses, types in, pauses in, leaves or
 * closes a chat window.
 */
package com.solveren.im.enumm;

public enum  SEIMChatState {
    /**
     * 当用户激活了聊天窗口(用户正在聊天窗口)，通知对方
     */
    active,
    /**
     * 当用户开始在聊天窗口进行输入操作，通知对方用户正在输入
     */
    composing,
    /**
     * 当用户停止了输入操作，通知对方用户已经取消了输入
     */
    paused,
    /**
     * 当用户打开了其他用户的聊天窗口，用户并没有激活该窗口，通知对方我在看其他窗口调其他窗口了，而不是你的
     */
    inactive,
    /**
     * 当用户关闭聊天窗口，通知对方用户已经关闭了聊天窗口，你们的聊天结束了
     */
    gone

}
