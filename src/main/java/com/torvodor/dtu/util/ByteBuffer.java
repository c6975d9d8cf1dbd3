/*
 * Growable byte array used to build and parse binary fields, big-endian for short, int and long.
 * Appends allocate a larger array and copy into it; read methods look at the front without
 * consuming, while remove methods read and then drop those bytes, so a parser takes fields off the
 * front in order. A read needing more bytes than are held throws
 * NotEnoughDataInByteBufferException. Floats differ in byte order: toBytes(float) and readFloat
 * both use little-endian.
 */
package com.torvodor.dtu.util;

import com.torvodor.dtu.exception.NotEnoughDataInByteBufferException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ByteBuffer {

    /**
     * Never null: setBuffer swaps null for an empty array, and each change replaces the whole
     * array through setBuffer instead of editing it.
     */
    private byte[] buffer = new byte[0];

    public ByteBuffer() {

    }

    public ByteBuffer(byte[] buffer) {
        this.setBuffer(buffer);
    }

    public int length() {
        return buffer.length;
    }

    /**
     * Copies old and new bytes into a fresh array of len + data.length, and setBuffer copies it
     * again, so adding n bytes one at a time costs copying that grows with n squared.
     */
    public void appendBytes(byte[] data) {
        int len = this.length();
        byte[] newBuff = new byte[len + data.length];
        if (len > 0) {
            System.arraycopy(buffer, 0, newBuff, 0, len);
        }
        System.arraycopy(data, 0, newBuff, len, data.length);
        this.setBuffer(newBuff);
    }

    public void appendByte(byte data) {
        this.appendBytes(toBytes(data));
    }

    public void appendShort(short data) {
        this.appendBytes(toBytes(data));
    }

    public void appendInt(int data) {
        this.appendBytes(toBytes(data));
    }

    public void appendLong(long data) {
        this.appendBytes(toBytes(data));
    }

    public void appendFloat(float data) {
        this.appendBytes(toBytes(data));
    }

    public void appendString(String data) {
        this.appendString(data, null);
    }

    /**
     * A null encoding uses the platform default charset; an unknown name is rethrown unchecked.
     */
    public void appendString(String data, String encoding) {
        byte[] b;
        if (encoding == null) {
            b = data.getBytes();
        } else {
            try {
                b = data.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        this.appendBytes(b);
    }

    public void appendZeroByte(int count) {
        if (count > 0) {
            this.appendBytes(new byte[count]);
        }
    }

    /**
     * Padding is count minus the string's char length, not its encoded byte length, so the total
     * equals count only when each char takes one byte; e.g. "ab" with count 6 adds 4 zero bytes,
     * and a string longer than count is written whole.
     */
    public void appendString(String data, int count) {
        this.appendString(data);
        if (count > data.length()) {
            this.appendZeroByte(count - data.length());
        }
    }

    public void appendString(String data, int count, String encoding) {
        this.appendString(data, encoding);
        if (count > data.length()) {
            this.appendZeroByte(count - data.length());
        }
    }

    public void appendBuffer(ByteBuffer buffer) {
        if (buffer.length() > 0) {
            this.appendBytes(buffer.getBuffer());
        }
    }

    /**
     * Returns null, not an empty array, for a count of zero or less; otherwise a copy of the first
     * count bytes, leaving the buffer unchanged.
     */
    public byte[] readBytes(int count) throws NotEnoughDataInByteBufferException {
        byte[] bytes = null;
        if (count > 0) {
            int len = this.length();
            if (len < count) {
                throw new NotEnoughDataInByteBufferException(len, count);
            }
            bytes = Arrays.copyOf(buffer, count);
        }
        return bytes;
    }

    public byte readByte() throws NotEnoughDataInByteBufferException {
        int len = this.length();
        if (len < 1) {
            throw new NotEnoughDataInByteBufferException(len, 1);
        }
        return buffer[0];
    }

    public short readShort() throws NotEnoughDataInByteBufferException {
        int len = this.length();
        if (len < 2) {
            throw new NotEnoughDataInByteBufferException(len, 2);
        }

        byte b[] = buffer;
        short n = 0;
        // Masking with 0xff stops sign extension of each byte; e.g. bytes 0x12, 0x34 give 0x1234
        // and 0xFF, 0x01 give (short) 0xFF01 = -255.
        n = (short) (b[0] & 0xff | n);
        n = (short) (n << 8);
        n = (short) (b[1] & 0xff | n);
        return n;
    }

    public int readInt() throws NotEnoughDataInByteBufferException {
        int len = this.length();
        if (len < 4) {
            throw new NotEnoughDataInByteBufferException(len, 4);
        }
        int n = 0;
        // 获取的是0-4这四位，因为是高字节在数组的前头，所以需要向左移24位，依次类推
        n = (n | buffer[0] & 0xFF) << 8;
        n = (n | buffer[1] & 0xFF) << 8;
        n = (n | buffer[2] & 0xFF) << 8;
        n = n | buffer[3] & 0xFF;
        return n;
    }

    public float readFloat() throws NotEnoughDataInByteBufferException {
        int len = this.length();
        if (len < 4) {
            throw new NotEnoughDataInByteBufferException(len, 4);
        }
        // Little-endian, unlike readInt: bytes 00 00 80 3F give bits 0x3F800000, i.e. 1.0f. The
        // masks after the middle ORs clear sign extension from the (long) casts; bits above 31
        // from the last one are dropped by the (int) cast.
        long l = (buffer[0] & 0xFF);
        l |= ((long) buffer[1] << 8);
        l &= 0xffff;
        l |= ((long) buffer[2] << 16);
        l &= 0xffffff;
        l |= ((long) buffer[3] << 24);
        return Float.intBitsToFloat((int) l);
    }

    public long readLong() throws NotEnoughDataInByteBufferException {
        int len = this.length();
        if (len < 8) {
            throw new NotEnoughDataInByteBufferException(len, 8);
        }
        long l = 0;
        // Big-endian: each byte is ORed into the low end and the whole value shifted left 8, with
        // no shift after the last byte, e.g. 00 00 00 00 00 00 01 00 gives 256.
        for (int i = 0; i < 8; i++) {
            l |= buffer[i] & 0xFF;
            if (i != 7) {
                l <<= 8;
            }
        }
        return l;
    }

    public String readString(int count) throws NotEnoughDataInByteBufferException {
        String result = null;
        try {
            result = this.readString(count, null);
        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    public String readString(int count, String decoding) throws NotEnoughDataInByteBufferException, UnsupportedEncodingException {
        int len = this.length();
        if (len < count) {
            throw new NotEnoughDataInByteBufferException(len, count);
        }
        byte[] b = Arrays.copyOf(buffer, count);
        String result;
        if (decoding == null) {
            result = new String(b);
        } else {
            result = new String(b, decoding);
        }
        // indexOf receives char 0, so the text is cut at the first NUL; zero padding written by
        // appendString(data, count) is dropped.
        int index = result.indexOf((byte) 0x00);
        if (index != -1) {
            result = result.substring(0, index);
        }
        return result;
    }

    public byte[] removeBytes(int count) throws NotEnoughDataInByteBufferException {
        // A short buffer throws in readBytes before anything is dropped; e.g. removing 2 from 5
        // bytes keeps bytes 2 to 4, and removing all of them leaves an empty array.
        byte[] result = this.readBytes(count);
        int left = this.length() - count;
        if (left > 0) {
            this.setBuffer(Arrays.copyOfRange(buffer, count, count + left));
        } else {
            this.setBuffer(null);
        }
        return result;
    }

    public byte removeByte() throws NotEnoughDataInByteBufferException {
        byte result = this.readByte();
        this.removeBytes(1);
        return result;
    }

    public short removeShort() throws NotEnoughDataInByteBufferException {
        short result = this.readShort();
        this.removeBytes(2);
        return result;
    }

    public int removeInt() throws NotEnoughDataInByteBufferException {
        int result = this.readInt();
        this.removeBytes(4);
        return result;
    }

    public float removeFloat() throws NotEnoughDataInByteBufferException {
        float result = this.readFloat();
        this.removeBytes(4);
        return result;
    }

    public long removeLong() throws NotEnoughDataInByteBufferException {
        long result = this.readLong();
        this.removeBytes(8);
        return result;
    }

    public String removeString(int count) throws NotEnoughDataInByteBufferException {
        // Consumes all count bytes even when the returned string stops earlier at a NUL, keeping
        // parsing aligned to fixed-width fields.
        String result = this.readString(count);
        this.removeBytes(count);
        return result;
    }

    public String removeString(int count, String decoding) throws NotEnoughDataInByteBufferException {
        String result;
        try {
            result = this.readString(count, decoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        this.removeBytes(count);
        return result;
    }

    public ByteBuffer removeBuffer(int count) throws NotEnoughDataInByteBufferException {
        ByteBuffer result = new ByteBuffer();
        result.setBuffer(this.removeBytes(count));
        return result;
    }

    public static byte[] converPosition(byte[] datas) {
        byte target[] = new byte[datas.length];
        // Reverses byte order, e.g. {1, 2, 3} becomes {3, 2, 1}; toBytes(float) uses it to turn
        // big-endian int bytes into little-endian.
        for (int i = 0, n = datas.length - 1; i < datas.length; i++, n--) {
            target[i] = datas[n];
        }
        return target;
    }

    public static byte[] toBytes(byte data) {
        byte[] b = {data};
        return b;
    }

    public static byte[] toBytes(short data) {
        // Big-endian: 0x1234 gives {0x12, 0x34}; each (byte) cast keeps only the low 8 bits of its
        // shift.
        byte[] b = {(byte) (data >> 8), (byte) data};
        return b;
    }

    public static byte[] toBytes(int data) {
        byte[] b = {(byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
        return b;
    }

    public static byte[] toBytes(long data) {
        byte[] b = {(byte) (data >> 56), (byte) (data >> 48), (byte) (data >> 40), (byte) (data >> 32), (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data};
        return b;
    }

    public static byte[] toBytes(float data) {
        // 1.0f has bits 0x3F800000, giving {3F, 80, 00, 00}, reversed to {00, 00, 80, 3F}, which
        // readFloat turns back into 1.0f.
        int intBits = Float.floatToIntBits(data);
        return converPosition(toBytes(intBits));
    }

    public static byte toByte(byte[] b) {
        int len = b.length;
        if (b.length <= 0) {
            // Thrown with no throws clause, so NotEnoughDataInByteBufferException is unchecked;
            // these static to* methods decode the front of an array by the same rules as the
            // matching read* methods.
            throw new NotEnoughDataInByteBufferException(len, 1);
        }
        return b[0];
    }

    public static short toShort(byte[] b) {
        int len = b.length;
        if (len < 2) {
            throw new NotEnoughDataInByteBufferException(len, 2);
        }

        short n = 0;
        n = (short) (b[0] & 0xff | n);
        n = (short) (n << 8);
        n = (short) (b[1] & 0xff | n);
        return n;
    }

    public static int toInt(byte[] b) {
        int len = b.length;
        if (len < 4) {
            throw new NotEnoughDataInByteBufferException(len, 4);
        }
        int n = 0;
        // 获取的是0-4这四位，因为是高字节在数组的前头，所以需要向左移24位，依次类推
        n = (n | b[0] & 0xFF) << 8;
        n = (n | b[1] & 0xFF) << 8;
        n = (n | b[2] & 0xFF) << 8;
        n = n | b[3] & 0xFF;
        return n;
    }

    public static long toLong(byte[] b) {
        int len = b.length;
        if (len < 8) {
            throw new NotEnoughDataInByteBufferException(len, 8);
        }
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l |= b[i] & 0xFF;
            if (i != 7) {
                l <<= 8;
            }
        }
        return l;
    }

    public byte[] getBuffer() {
        // Hands out a copy, so callers cannot alter the held bytes.
        return this.buffer == null ? new byte[0] : Arrays.copyOf(buffer, buffer.length);
    }

    public void setBuffer(byte[] buffer) {
        if (buffer == null) {
            this.buffer = new byte[0];
        } else {
            // Keeps a copy, so later changes to the caller's array do not reach this buffer.
            this.buffer = Arrays.copyOf(buffer, buffer.length);
        }
    }
}
