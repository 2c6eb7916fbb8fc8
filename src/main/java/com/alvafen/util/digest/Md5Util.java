/*
 * Computes MD5 digests with the platform MessageDigest and renders them as uppercase hexadecimal
 * text.
 */
package com.alvafen.util.digest;

import java.security.MessageDigest;

public abstract class Md5Util {
	/**
	 * 计算MD5值
	 * 
	 * @param plain
	 *            输入字符串
	 * @return MD5值字符串
	 */
	public static String md5Hex(String plain) {
		String md5String = "";
		try {
			char[] chars = plain.toCharArray();

			byte[] bytes = new byte[chars.length];
			for (int m = 0; m < chars.length; m++) {
				bytes[m] = (byte) chars[m];
			}
			byte digestBytes[] = digest(bytes);
			StringBuffer hex = new StringBuffer();
			for (int m = 0; m < digestBytes.length; m++) {
				// Masking gives 0..255, so negative bytes print as positive values. Values under
				// 16 get a leading zero, so each byte is exactly two hex digits and the result is
				// 32 characters; byte 0x0A becomes "0A".
				int value = digestBytes[m] & 0xff;
				if (value < 16) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(value));
			}
			md5String = hex.toString().toUpperCase();
		} catch (Exception e) {
			// Any failure, including a null input, ends in an empty string instead of an
			// exception.
			md5String = "";
			e.printStackTrace();
		}
		return md5String;
	}

	/**
	 * 计算MD5值
	 * 
	 * @param plain
	 *            输入字节流
	 * @return MD5值字节流
	 */
	public static byte[] digest(byte[] plain) throws Exception {
		// A new MessageDigest is obtained on each call, so separate calls share no digest state.
		MessageDigest md = MessageDigest
				.getInstance("MD5");
		md.update(plain);
		return md.digest();
	}
}
