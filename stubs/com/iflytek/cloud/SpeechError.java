/*
 * Stand-in for the iFlytek speech service: an error that a session ends with.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	public SpeechError(String description) {
		super(description);
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
