/*
 * encryptPassword and decryptPassword are inverses under one key derived on each call from
 * SEIMSdkConfig.DB_SECRET. Both read the config's switch on every call, so turning it off makes
 * decryptPassword return stored cipher text as it is.
 */
package com.solveren.im.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdkConfig;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values the SDK stores in its database (owner, jids, bodies) with AES under a key made
 * from SEIMSdkConfig.DB_SECRET, while the config's encryptByAESForData is on. The same text always
 * gives the same cipher text, so stored values can be matched in SQL against encryptPassword(x).
 * Null and empty values pass through unchanged.
 */
public class AESUtil {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encryptPassword(String clearText) {
		if (TextUtils.isEmpty(clearText) || !SEIMSdk.getConfigInstance().isEncryptByAESForData()) {
			return clearText;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key());
			// PKCS5 pads to whole 16-byte blocks and NO_WRAP keeps the Base64 on one line: a
			// 5-byte text gives 16 bytes and 24 characters, a 16-byte text gives 32 bytes and 44
			// characters.
			return Base64.encodeToString(cipher.doFinal(clearText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			// On any failure the clear text is returned, so such a value is stored unencrypted and
			// later read back unchanged by decryptPassword.
			return clearText;
		}
	}

	/**
	 * A value that is not cipher text of this key (stored before encryption was on) comes back as it
	 * is.
	 */
	public static String decryptPassword(String cipherText) {
		if (TextUtils.isEmpty(cipherText) || !SEIMSdk.getConfigInstance().isEncryptByAESForData()) {
			return cipherText;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key());
			return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return cipherText;
		}
	}

	private static SecretKeySpec key() throws Exception {
		// The 16-byte MD5 digest of the secret's UTF-8 bytes makes an AES-128 key.
		byte[] digest = MessageDigest.getInstance("MD5").digest(SEIMSdkConfig.DB_SECRET.getBytes("UTF-8"));
		return new SecretKeySpec(digest, "AES");
	}
}
