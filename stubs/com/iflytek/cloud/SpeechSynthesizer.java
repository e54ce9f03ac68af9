/*
 * Stand-in for the iFlytek speech synthesizer: there is no speech service here, so the text to
 * speak is written to Android's log (tag "iFlytek").
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechSynthesizer {

	public static SpeechSynthesizer createSynthesizer(Context context, Object initListener) {
		return new SpeechSynthesizer();
	}

	public int startSpeaking(String text, Object synthesizerListener) {
		Log.i(SpeechUtility.TAG, "startSpeaking " + text);
		return 0;
	}
}
