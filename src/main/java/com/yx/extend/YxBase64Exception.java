/*
 * Checked exception carrying the message of a failed Base64 decode.
 */
package com.yx.extend;

public class YxBase64Exception extends Exception {

	public YxBase64Exception(String message) {
		super(message);
	}
}
