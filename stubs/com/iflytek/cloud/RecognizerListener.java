/*
 * Stand-in for the iFlytek speech service: what a recognition session tells its listener.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {

	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onVolumeChanged(int volume);

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onEvent(int eventType, int arg1, int arg2, Bundle bundle);
}
