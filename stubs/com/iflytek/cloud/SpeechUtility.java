/*
 * Stand-in for the iFlytek speech service, which can't be had here: creating the utility is only
 * logged (tag "iFlytek").
 */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {

	static final String TAG = "iFlytek";

	public static SpeechUtility createUtility(Context context, String params) {
		Log.i(TAG, "createUtility " + params);
		return new SpeechUtility();
	}
}
