/*
 * Holds the lookup keys of one synchronous exchange (message ID, terminal number and sequence
 * number) together with a result slot that the waiting side reads once the wait ends. The keys are
 * filled either in one step from a message header or one at a time through the setters, and a
 * LockSelector is handed an instance to decide whether it matches.
 */
package com.torvodor.dtu.lock;

import com.torvodor.dtu.message.DtuMessageHeader;

/**
 *     这是一个同步锁，同时也包含了一些检索的数据。
 *         同步锁上附有返回值，可以在完成等待后被操作方获得，作为下一步操作的依据。
 *         这个类也就是作为操作等待获取结果的凭证，检索结果的钥匙。
 */
public class SyncLock {
    /**
     * 同步的操作所对应的报文的消息ID
     */
    private int messageID;
    /**
     * 同步的操作所对应的报文的终端手机号
     */
    private String dtuNum;
    /**
     * 同步的操作所对应的报文的消息流水号
     */
    private int seqID;

    /**
     * 同步的操作的返回值，完成后会被返回
     */
    private Object result;

    public SyncLock(){}

    public SyncLock(DtuMessageHeader header){
        // The three key values are copied from the header at this moment, so later changes to that
        // header object do not change this lock's keys.
        setMessageHeader(header);
    }

    /**
     * 使用报文头设置锁的检索数据
     * @param header    报文头
     */
    public void setMessageHeader(DtuMessageHeader header){
        messageID = header.getMessageID();
        dtuNum = header.getDtuNum();
        seqID = header.getSeqID();
    }

    public String getDtuNum() {
        return dtuNum;
    }

    public void setDtuNum(String dtuNum) {
        this.dtuNum = dtuNum;
    }

    public int getSeqID() {
        return seqID;
    }

    public void setSeqID(int seqID) {
        this.seqID = seqID;
    }

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public Object getResult() {
        return result;
    }

    /**
     * The result is an untyped Object that stays null until set, so the reader has to cast it to
     * whatever type the completing side stored.
     */
    public void setResult(Object result) {
        this.result = result;
    }
}
