/*
 * Stand-in for the iFlytek speech service: the listener of a speech service request.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SpeechListener {

	void onData(byte[] buffer);

	void onEvent(int eventType, Bundle params);

	void onCompleted(SpeechError error);
}
