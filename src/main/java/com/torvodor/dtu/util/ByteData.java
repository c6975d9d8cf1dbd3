/*
 * Converts between raw bytes and numbers, hex text, binary text and BCD, and handles the escaping
 * and XOR check byte used on DTU frames. The methods keep no state other than the constant digit
 * table that the private encodeBCD reads. The primitive toHexString and toBinaryString overloads
 * first turn the value into bytes through ByteBuffer.toBytes and then share the array versions.
 * transferDtuBuffer replaces 0x7d with 0x7d 0x01 and 0x7e with 0x7d 0x02, and
 * transferOriginalBuffer turns those pairs back into single bytes.
 */
package com.torvodor.dtu.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class ByteData {

	/**
	 * Digit table for encodeBCD: a character's index here is its nibble value, so '7' maps to 7
	 * and 'B' to 11.
	 */
	private static String HEX_CODE_STRING = "0123456789ABCDEFG";

	private ByteData() {
	}

	public static short decodeUnsigned(byte signed) {
		// Masking with 0xff reads the byte as 0..255, so (byte)0xF0, which is -16, becomes 240.
		return signed >= 0 ? (short) signed : (short) (signed & 0xff);
	}

	public static int decodeUnsigned(short signed) {
		return signed < 0 ? signed & 0xffff : signed;
	}

	public static long decodeUnsigned(int signed) {
		// Adding 2^32 lifts negative values into 0..4294967295, so -1 becomes 4294967295.
		return signed >= 0 ? signed : signed + 0x100000000L;
	}
	
	/**
	 * Writes each byte as two uppercase hex digits, so the BCD bytes {0x12, 0x05} read as "1205".
	 */
	public static String decodeBCD(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		String temp;
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			temp = Integer.toHexString(bytes[i] & 0xff);
			// Pads values below 0x10 to two characters: 0x05 gives "5", which becomes "05".
			if (temp.length() < 2)
				builder.append("0");
			builder.append(temp.toUpperCase());
		}
		return builder.toString();
	}

	/**
	 * These narrowing casts keep only the low bits, reversing decodeUnsigned: 200 becomes
	 * (byte)-56, which decodeUnsigned turns back into 200.
	 */
	public static byte encodeUnsigned(short positive) {
		return (byte) positive;
	}

	public static short encodeUnsigned(int positive) {
		return (short) positive;
	}

	public static int encodeUnsigned(long positive) {
		return (int) positive;
	}
	
	public static byte[] encodeBCD( String bcdStr ){
		// An odd-length string gets a leading zero so the digits pair up: "123" becomes "0123" and
		// encodes to {0x01, 0x23}.
		if( ( bcdStr.length() & 0x01 ) == 0x01 ){
			bcdStr = "0"+bcdStr;
		}
		
		int len = bcdStr.length()/2;
		byte[] bytes = new byte[ len ];
		char[] chars = bcdStr.toCharArray();
		for( int i=0;i<len;i++){
			// The first character of each pair fills the high nibble and the second fills the low
			// nibble.
			bytes[ i ] = (byte) ( encodeBCD( chars[i*2] )<< 4 | encodeBCD( chars[ i*2 +1 ] ) );
		}
		return bytes;
	}
	
	/**
	 * Only digits and uppercase letters are in the table; any other character makes indexOf return
	 * -1.
	 */
	private static byte encodeBCD( char c  ){
		return (byte) HEX_CODE_STRING.indexOf( c );
	}

	public static byte[] transferDtuBuffer(byte[] bytes) {
		// An auto-expanding buffer lets escape pairs grow the output, which gains one byte for
		// each 0x7d or 0x7e in the input.
		IoBuffer temp = IoBuffer.allocate(0).setAutoExpand(true);
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			byte b = bytes[i];
			if (b == 0x7d) {
				temp.put((byte) 0x7d);
				temp.put((byte) 0x01);
			} else if (b == 0x7e) {
				temp.put((byte) 0x7d);
				temp.put((byte) 0x02);
			} else
				temp.put(b);
		}
		// The backing array may hold spare capacity, so the copy is cut at limit().
		return Arrays.copyOf(temp.array(),temp.limit());
	}

	/**
	 * Turns 0x7d 0x01 back into 0x7d and 0x7d 0x02 back into 0x7e, using the byte after each 0x7d
	 * to decide.
	 */
	public static byte[] transferOriginalBuffer(byte[] bytes) {
		IoBuffer temp = IoBuffer.allocate(0).setAutoExpand(true);
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			byte b = bytes[i];
			if (b == 0x7d) {
				if (bytes[i + 1] == 1)
					temp.put((byte) 0x7d);
				else if (bytes[i + 1] == 2)
					temp.put((byte) 0x7e);
			} else {
				// A 1 or 2 directly after 0x7d was already used as the second byte of the pair, so
				// it is not copied again.
				if ((b == 1 || b == 2) && i > 0 && bytes[i - 1] == 0x7d) {
					// second byte of an escape sequence, already restored above
				} else {
					temp.put(b);
				}
			}
		}
		return Arrays.copyOf( temp.array() ,temp.limit() );
	}

	public static byte calcCheckCode(byte[] bytes) {
		return calcCheckCode(bytes, 0, bytes.length);
	}
	
	/**
	 * 计算校验码
	 * */
	public static byte calcCheckCode(byte[] bytes,int startPos, int length) {
		// Starts with the byte at startPos and XORs each later byte up to, but not including,
		// index length. For example, {0x01, 0x02, 0x04} with 0 and 3 gives 0x07.
		byte code = bytes[ startPos ];
		for (int i = startPos+1; i < length; i++) {
			code ^= bytes[i];
		}
		return code;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		int len = bytes.length;
		byte b = 0;
		String strTemp = "";
		for (int i = 0; i < len; i++) {
			b = bytes[i];
			strTemp = Integer.toHexString(b & 0xff);
			if (strTemp.length() == 1) {
				builder.append("0");
			}
			builder.append(strTemp);
		}
		// Uppercased once at the end, so {0x0a, 0xff} gives "0AFF".
		return builder.toString().toUpperCase();
	}
	
	public static String toHexString( byte data ){
		return toHexString( ByteBuffer.toBytes(data) );
	}
	
	public static String toHexString( short data ){
		return toHexString( ByteBuffer.toBytes(data) );
	}
	
	public static String toHexString( int data ){
		return toHexString( ByteBuffer.toBytes(data) );
	}
	
	public static String toHexString( long data ){
		return toHexString( ByteBuffer.toBytes(data) );
	}
	
	public static String toBinaryString( byte[] data ){
		StringBuffer builder = new StringBuffer();
		String value = "";
		for( byte b : data ){
			// Integer.toBinaryString sign-extends a negative byte to 32 digits, so only the last 8
			// are kept. A non-negative value gives fewer digits and is passed to
			// StringUtil.addZoreBefore with width 8.
			value = Integer.toBinaryString( b );
			if( value.length() == 32 ){
				builder.append( value.substring(24) );
			}else{
				builder.append( StringUtil.addZoreBefore( value , 8 ) );
			}
		}
		return builder.toString();
	}
	
	public static String toBinaryString( byte data ){
		return toBinaryString( ByteBuffer.toBytes(data) );
	}
	
	public static String toBinaryString( short data ){
		return toBinaryString( ByteBuffer.toBytes(data) );
	}
	
	public static String toBinaryString( int data ){
		return toBinaryString( ByteBuffer.toBytes(data) );
	}
	
	public static String toBinaryString( long data ){
		return toBinaryString( ByteBuffer.toBytes(data) );
	}
	
	/**
	 * Reads two hex digits per byte, so "0AFF" gives {0x0a, (byte)0xff}. A trailing odd character
	 * is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] toBytes( String hexString ){
		byte[] bytes = new byte[ hexString.length()/2 ];
		int len = bytes.length;
		for( int i=0; i<len; i++ ){
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i*2,i*2+2), 16);
		}
		return bytes;
	}

    /**
     * Cuts at every byte equal to s and leaves the separators out. Adjacent separators give an
     * empty piece, but a trailing separator adds no final empty piece, so {1,0,2,0} with s=0 gives
     * [1] and [2].
     */
    public static List<ByteBuffer> split( byte[] src , byte s ){
        List<ByteBuffer> list = new ArrayList<>();
        int start = 0;
        for( int i=0;i<src.length;i++ ){
            if( src[i] == s ){
                ByteBuffer buffer = new ByteBuffer( Arrays.copyOfRange( src ,start,i ) );
                list.add(buffer);
                start = i + 1;
            }
        }
        if( start < src.length ){
            ByteBuffer buffer = new ByteBuffer( Arrays.copyOfRange( src ,start,src.length ) );
            list.add(buffer);
        }
        return list;
    }
    /**
     * Pairs digits the same way as toBytes but through Character.digit, which returns -1 for a
     * non-hex character instead of throwing.
     */
    public static byte[] toByteArray(String s) {
        byte[] buf = new byte[s.length() / 2];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) ((Character.digit(s.charAt(j++), 16) << 4) | Character
                    .digit(s.charAt(j++), 16));
        }
        return buf;
    }
}
