/*
 * A static encrypt and decrypt pair. Both build the key the same way from the key string's UTF-8
 * bytes, so decrypt only reverses text that encrypt produced with the same key.
 */
package com.dorneren.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import android.util.Base64;

/**
 * DES (ECB, PKCS5 padding) with Base64 text, so the result can be kept in preferences.
 * The key must have at least 8 bytes; only the first 8 are used.
 */
public class DesUtils {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	public static String encrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
		byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
		// NO_WRAP keeps the output on one line, with no line breaks inserted.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
		// Throws when the text is not valid Base64 or the padding does not check out, as after
		// decrypting with a different key.
		byte[] data = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}

	private static Key makeKey(String key) throws Exception {
		DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
		return SecretKeyFactory.getInstance("DES").generateSecret(spec);
	}
}
