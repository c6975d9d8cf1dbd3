/*
 * Plain record of an operation's result code and message, without behavior.
 */
package com.solveren.im.entry;

/**
 * 描述：操作结果（resultCode 0 成功，1 失败，message 为失败原因）
 */
public class SEIMResponse {

    public int resultCode;

    public String message;
}
