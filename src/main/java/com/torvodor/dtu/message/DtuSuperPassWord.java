/*
 * Sends a password body under header ID 0x8fd2; setBodyContent takes exactly six bytes, and
 * getBodyContent writes the stored array whatever its length.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.util.ByteBuffer;

/**
 * 超级密码
 */
public class DtuSuperPassWord extends DtuMessageRoot {

    /**
     * 超级密码数组
     */
    private byte[] superPassWord;

    public DtuSuperPassWord(){
        header.setMessageID(0x8fd2);
    }

    @Override
    protected void setBodyContent(ByteBuffer content) {
        superPassWord = content.removeBytes(6);
    }

    @Override
    protected ByteBuffer getBodyContent() {
        ByteBuffer bb = new ByteBuffer();
        bb.appendBytes(superPassWord);
        return bb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#消息头#：").append(getHeader().toString()).append("\n");
        sb.append("#消息体#：");
        sb.append(" 超级密码：");
        if(superPassWord != null && superPassWord.length>0) {
            // Bytes are printed last to first as signed decimals with no separators, so {1, 2, 3,
            // 4, 5, 6} shows as 654321.
            for (int i = superPassWord.length-1;i>=0;i--) {
                sb.append(superPassWord[i]);
            }
        }
        return sb.toString();
    }

    public byte[] getSuperPassWord() {
        return superPassWord;
    }

    public void setSuperPassWord(byte[] superPassWord) {
        this.superPassWord = superPassWord;
    }
}
