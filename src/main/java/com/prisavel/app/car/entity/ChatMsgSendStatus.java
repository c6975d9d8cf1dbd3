/*
 * The two outcomes of sending a chat message: SUCCESS or ERROR.
 */
package com.prisavel.app.car.entity;

public enum ChatMsgSendStatus {
    SUCCESS,ERROR
}
