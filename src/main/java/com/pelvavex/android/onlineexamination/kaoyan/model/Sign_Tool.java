/*
 * Produces lowercase hex MD5 digests, and request signatures built from a fixed prefix followed by
 * the given values.
 */
package com.pelvavex.android.onlineexamination.kaoyan.model;

import java.security.MessageDigest;
import java.util.ArrayList;

public class Sign_Tool {

	/**
	 * 小写十六进制的MD5
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps each signed byte to the range 0 to 255, and %02x pads it
				// to two digits, so the result is always 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按给定顺序对参数值签名
	 */
	public String getSign(ArrayList<String> values) {
		StringBuilder sb = new StringBuilder("YOUR_SIGN_SALT|");
		// Values are joined in list order with no separator, so the order the caller passes
		// decides the signature.
		for (String value : values) {
			sb.append(value);
		}
		return getMD5(sb.toString());
	}
}
