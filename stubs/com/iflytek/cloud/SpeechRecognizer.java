/*
 * Stand-in for the iFlytek speech recognizer. There is no speech service here: a session keeps its
 * listener (reachable through getRecognizer().getListener(), so that a test can play the service
 * with volumes and results), and stopping it ends with an error that says so.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

	private static SpeechRecognizer recognizer;

	private final Map<String, String> parameters = new HashMap<String, String>();
	private RecognizerListener listener;
	private boolean listening;

	public static SpeechRecognizer createRecognizer(Context context, Object initListener) {
		recognizer = new SpeechRecognizer();
		return recognizer;
	}

	/** The recognizer created last, or null. */
	public static SpeechRecognizer getRecognizer() {
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public RecognizerListener getListener() {
		return listener;
	}

	public int startListening(RecognizerListener listener) {
		Log.i(SpeechUtility.TAG, "startListening " + parameters);
		this.listener = listener;
		listening = true;
		listener.onBeginOfSpeech();
		return 0;
	}

	public boolean isListening() {
		return listening;
	}

	public void stopListening() {
		Log.i(SpeechUtility.TAG, "stopListening");
		listening = false;
		listener.onEndOfSpeech();
		listener.onError(new SpeechError("no speech service here"));
	}

	public void cancel() {
		Log.i(SpeechUtility.TAG, "cancel");
		listening = false;
	}
}
