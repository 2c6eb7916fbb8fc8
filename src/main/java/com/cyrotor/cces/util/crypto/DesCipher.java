package com.cyrotor.cces.util.crypto;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the remembered password: the one instance holds a random key made at its first use (stored
 * beside the cipher text), encrypt gives Base64 text, and decrypt reads it back with the key (both Base64).
 */
public class DesCipher {

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	private static DesCipher instance;

	private final byte[] key;

	private DesCipher(byte[] key) {
		this.key = key;
	}

	/** The cipher whose key encrypt uses and getKey gives. */
	public static synchronized DesCipher getInstance() {
		if (instance == null) {
			byte[] key = new byte[8];
			new SecureRandom().nextBytes(key);
			instance = new DesCipher(key);
		}
		return instance;
	}

	/** The key, Base64. */
	public String getKey() {
		return Base64.encodeToString(key, Base64.NO_WRAP);
	}

	/** plain encrypted with the key, Base64; "" if it cannot. */
	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/** The text that encrypt gave as cipherText with key; "" if there is none or it cannot. */
	public static String decrypt(String cipherText, String key) {
		if (cipherText == null || cipherText.length() == 0 || key == null || key.length() == 0) return "";
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(Base64.decode(key, Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static SecretKey secretKey(byte[] key) throws Exception {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
	}
}
