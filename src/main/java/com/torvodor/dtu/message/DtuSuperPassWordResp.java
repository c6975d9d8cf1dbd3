/*
 * Carries the one-byte unlock result for a password request under header ID 0x0fd2; setBodyContent
 * reads that byte into unlockRequest and getBodyContent writes it back.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 超级密码解锁结果
 */
public class DtuSuperPassWordResp extends DtuMessageRoot {

    /**
     * 解锁结果
     */
    private byte unlockRequest;

    public DtuSuperPassWordResp(){
        header.setMessageID(0x0fd2);
    }

    @Override
    protected void setBodyContent(ByteBuffer content) {
        unlockRequest = content.removeByte();
    }

    @Override
    protected ByteBuffer getBodyContent() {
        ByteBuffer bb = new ByteBuffer();
        bb.appendByte(unlockRequest);
        return bb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader().toString()).append("\n");
        sb.append("#消息体#：");
        // Printed as a signed byte, so values above 0x7F appear negative.
        sb.append(" 解锁结果 ").append(unlockRequest);
        return sb.toString();
    }

    public byte getUnlockRequest() {
        return unlockRequest;
    }

    public void setUnlockRequest(byte unlockRequest) {
        this.unlockRequest = unlockRequest;
    }
}
