/*
 * Builds RSA public and private keys from a modulus and exponent, and encrypts or decrypts with a
 * JCA Cipher. The String overloads parse both numbers as decimal text and the byte-array overloads
 * read the modulus as big-endian two's-complement bytes; all of them delegate to the BigInteger
 * versions. The key builders print any failure and return null, while encrypt and decrypt throw
 * instead.
 */
package com.torvodor.dtu.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

	public static PublicKey generatePublicKey(BigInteger modulus,
			BigInteger publicExponent) {
		PublicKey publicKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus,
					publicExponent);
			publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicKey;
	}

	public static PublicKey generatePublicKey(String n, String e) {
		BigInteger modulus = new BigInteger(n);
		BigInteger publicExponent = new BigInteger(e);
		return generatePublicKey(modulus, publicExponent);
	}

	public static PublicKey generatePublicKey(byte[] n, String e) {
		// BigInteger(byte[]) treats a set top bit as a sign, so a modulus whose first byte is 0x80
		// or higher becomes negative unless a zero byte comes first.
		BigInteger modulus = new BigInteger(n);
		BigInteger publicExponent = new BigInteger(e);
		return generatePublicKey(modulus, publicExponent);
	}

	public static PrivateKey generatePrivateKey(BigInteger modulus,
			BigInteger privateExponent) {
		PrivateKey privateKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(modulus, privateExponent);
            privateKey = keyFactory.generatePrivate(privateSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return privateKey;
	}

	public static PrivateKey generatePrivateKey(String n, String e) {
		BigInteger modulus = new BigInteger(n);
		BigInteger privateExponent = new BigInteger(e);
		return generatePrivateKey(modulus, privateExponent);
	}

	public static PrivateKey generatePrivateKey(byte[] n, String e) {
		// The same sign rule as in the public-key overload applies to this modulus array.
		BigInteger modulus = new BigInteger(n);
		BigInteger privateExponent = new BigInteger(e);
		return generatePrivateKey( modulus, privateExponent);
	}

	/**
	 * 加密
	 * 
	 * @param publicKey
	 *            公钥
	 * @param srcBytes
	 *            明文数据
	 */
	public static byte[] encrypt(PublicKey publicKey , byte[] srcBytes) throws Exception {
		// "RSA" takes the provider's default mode and padding, which in the standard JDK provider
		// is PKCS#1 v1.5, so the input may be at most the modulus length in bytes minus 11.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(srcBytes);
	}

	/**
	 * 解密
	 * 
	 * @param privateKey
	 *            私钥
	 * @param encBytes
	 *            密文数据
	 */
	public static byte[] decrypt(PrivateKey privateKey , byte[] encBytes) throws Exception {
		// Uses the same transformation string as encrypt so the padding matches on both sides.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(encBytes);
	}
}
