package com.yx.extend;

import android.util.Base64;

/**
 * Standard Base64, as the pay server and Google Play use it.
 */
public class YxBase64 {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws YxBase64Exception {
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new YxBase64Exception(e.getMessage());
		}
	}
}
