package com.sf.msso;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES/CBC/PKCS5Padding; the cipher text is kept as Base64 text so that it
 * survives being stored as a String.
 */
public class CipherUtil {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] encryptIvS(byte[] key, byte[] iv, byte[] data) throws Exception {
		return Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
	}

	public static byte[] decryptIvS(byte[] key, byte[] iv, byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(data));
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
