/*
 * Base class for every message type. Subclasses set their message ID in their constructors and
 * supply only the body encoding and decoding. setMessage reads the header from the first
 * headerLength bytes, decrypts the rest with the server private key when encryption is on, and
 * hands it to setBodyContent. getMessage asks for the body, encrypts it with publicKey when
 * encryption is on and the body is non-null, records its length in the header, puts the header in
 * front, appends a check code and escapes the whole frame. Whether encryption applies is read from
 * the global DtuData setting each time, not from this object's field.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.DtuData;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;
import com.torvodor.dtu.util.RSAUtil;

import java.security.PublicKey;

public abstract class DtuMessageRoot implements DtuMessage {

    /**
     * This key is used only to encrypt outgoing bodies in getMessage, and it is set through
     * setPublicKey.
     */
    protected PublicKey publicKey;

    protected DtuMessageHeader header = null;
    protected String hexString = null;
    protected boolean valid = false;
    protected boolean encrypted = false;

    public DtuMessageRoot(){
        header = new DtuMessageHeader();
    }

    /**
     * 返回手机号，去掉开头的一个0
     *
     * @return 手机号
     */
    public String getPhoneNum() {
        String phoneNum = getHeader().getDtuNum();
        // Only one leading zero is removed, so "013800000000" becomes "13800000000".
        if (phoneNum.charAt(0) == '0') {
            phoneNum = phoneNum.substring(1);
        }
        return phoneNum;
    }

    public DtuMessageHeader getHeader() {
        return header;
    }

    public void setHeader(DtuMessageHeader header) {
        this.header = header;
    }

    protected abstract void setBodyContent(ByteBuffer buffer);

    @Override
    public void setMessage(ByteBuffer buffer, int headerLength) {
        // The caller must pass 12 or 16 to match the header's subpackage flag; any other length
        // shifts where the body starts.
        header.setHeaderContent(buffer.removeBuffer(headerLength));
        if (isEncrypted()) {
            try {
                // The bytes left after the header are treated as one encrypted block, and the
                // plaintext replaces the buffer passed to setBodyContent.
                byte[] decBytes = RSAUtil.decrypt(DtuData.getServerKeyPair().getPrivate(),buffer.getBuffer());
                buffer = new ByteBuffer(decBytes);
            } catch (Exception e) {
                // Checked crypto failures are rethrown unchecked, so decoding has no checked
                // exceptions in its signature.
                throw new RuntimeException(e);
            }
        }
        setBodyContent(buffer);
    }

    protected abstract ByteBuffer getBodyContent();

    @Override
    public ByteBuffer getMessage() {
        ByteBuffer bodyBuffer = getBodyContent();
        // 消息体为空时不加密
        if (isEncrypted() && bodyBuffer != null) {
            try {
                byte[] encBytes = RSAUtil.encrypt(publicKey,bodyBuffer.getBuffer());
                bodyBuffer = new ByteBuffer(encBytes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The length is recorded after encryption, so an encrypted message carries the length of
        // the ciphertext, not of the plain body.
        if (bodyBuffer == null) {
            header.setContentLength((short) 0);
        } else {
            header.setContentLength((short) bodyBuffer.length());
        }
        ByteBuffer messageBuffer = header.getHeaderContent();
        if (bodyBuffer != null) {
            messageBuffer.appendBytes(bodyBuffer.getBuffer());
        }
        // The check code is computed over the header and body before escaping, and the escaping
        // runs last, so the check byte is escaped along with the rest.
        messageBuffer.appendByte(ByteData.calcCheckCode(messageBuffer.getBuffer()));
        return new ByteBuffer(ByteData.transferDtuBuffer(messageBuffer.getBuffer()));
    }

    @Override
    public String getHexString() {
        return hexString;
    }

    @Override
    public void setHexString(String hexString) {
        this.hexString = hexString;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isEncrypted() {
        // The field is overwritten from DtuData on every call, so a value given to setEncrypted
        // holds only until the next isEncrypted call.
        encrypted = DtuData.isEncrypted();
        return encrypted;
    }

    @Override
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setPublicKey(PublicKey publicKey){this.publicKey = publicKey;}
}
