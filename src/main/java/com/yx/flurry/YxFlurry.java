/*
 * Static wrapper over the FlurryAgent analytics API that logs each call through YxTool.log and
 * then forwards it. onStart opens a session with location reporting off and onStop ends it. Events
 * with parameters take two steps: addMarkParam calls fill one shared static map, then markParam
 * sends the event with that map and empties it.
 */
package com.yx.flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.yx.extend.YxTool;

import java.util.HashMap;
import java.util.Map;

public class YxFlurry {

	private static final String TAG = "YxFlurry";
	/**
	 * Shared by all callers; created on the first addMarkParam and cleared after each markParam,
	 * so parameters build up only between those calls.
	 */
	private static Map<String, String> param;

	public static void onStart(Context context, String apiKey) {
		YxTool.log(TAG, "[onStart]");
		FlurryAgent.setReportLocation(false);
		// 5 * 1000 gives a 5000 ms session continuation window.
		FlurryAgent.setContinueSessionMillis(5 * 1000);
		FlurryAgent.onStartSession(context, apiKey);
	}

	public static void onStop(Context context) {
		YxTool.log(TAG, "[onStop]");
		FlurryAgent.onEndSession(context);
	}
	
	public static void setUserInfo(String userID, int age, boolean isBoy){
		YxTool.log(TAG, "[setUserInfo] id: " + userID + ", lv: " + age + ", isBoy: " + isBoy);
		FlurryAgent.setUserId(userID);
		FlurryAgent.setAge(age);
		// true is sent as gender byte 1 and false as 0.
		FlurryAgent.setGender(isBoy ? (byte) 1 : (byte) 0);
	}

	public static void markErr(String errId, String msg, Object obj) {
		// obj must be non-null; its toString() text is reported as the error class.
		String className = obj.toString();
		YxTool.log(TAG, "[markErr] errId: " + errId + ", msg: " + msg + ", class: " + className);
		FlurryAgent.onError(errId, msg, className);
	}

	public static void markEvt(String evtId) {
		YxTool.log(TAG, "[markEvt] " + evtId);
		FlurryAgent.logEvent(evtId);
	}

	public static void markParam(String evtId) {
		YxTool.log(TAG, "[markParam] " + evtId);
		// If addMarkParam was never called, param is still null here and is passed as null.
		FlurryAgent.logEvent(evtId, param);
		if (param != null) {
			param.clear();
		}
	}
	
	public static void addMarkParam(String key, Object value){
		YxTool.log(TAG, "[addMarkParam] key: " + key + ", val: " + value);
		if(param == null){
			param = new HashMap<String, String>();
		}
		// value must be non-null; a repeated key replaces the earlier value.
		param.put(key, value.toString());
	}
}
