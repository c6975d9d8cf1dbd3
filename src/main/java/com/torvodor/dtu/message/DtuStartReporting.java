/*
 * A message with no body, under header ID 0x8ff0: parsing ignores the body, and getBodyContent
 * returns null rather than an empty buffer.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 开始上报
 */
public class DtuStartReporting extends DtuMessageRoot {

    public DtuStartReporting(){
        header.setMessageID(0x8ff0);
    }

    @Override
    protected void setBodyContent(ByteBuffer content) {

    }

    @Override
    protected ByteBuffer getBodyContent() {
        return null;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader()).append("\n");
        sb.append("#消息体#：").append("(空)");
        return sb.toString();
    }
}
