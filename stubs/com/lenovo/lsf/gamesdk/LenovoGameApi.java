/*
 * Stand-in for the Lenovo game SDK (sign-in, pay and quit services), which can't be had here. Each
 * call is written to Android's log (tag "LenovoGameApi"). Sign-in always succeeds with a new
 * token; pay answers unpaid (1003) unless a test's own call to setPayResult says otherwise; quit
 * answers at once.
 */
package com.lenovo.lsf.gamesdk;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LenovoGameApi {

	public static final String TAG = "LenovoGameApi";
	public static final int PAY_CANCEL = 1003;

	private static int tokenCount = 0;
	private static int payResult = PAY_CANCEL;

	public interface IAuthResult {
		void onFinished(boolean ret, String data);
	}

	public interface IPayResult {
		void onPayResult(int resultCode, String signValue, String resultInfo);
	}

	public interface IQuitCallback {
		void onFinished(String data);
	}

	public static class GamePayRequest {
		private final Map<String, Object> params = new LinkedHashMap<String, Object>();

		public void addParam(String key, Object value) {
			params.put(key, value);
		}

		@Override
		public String toString() {
			return params.toString();
		}
	}

	public static void doInit(Activity activity, String appId) {
		Log.i(TAG, "doInit " + appId);
	}

	public static void doAutoLogin(Activity activity, IAuthResult callback) {
		tokenCount++;
		String token = "token-" + tokenCount + "-" + System.currentTimeMillis();
		Log.i(TAG, "doAutoLogin " + token);
		callback.onFinished(true, token);
	}

	/** For tests only: the result code that the next pay calls answer. */
	public static void setPayResult(int resultCode) {
		payResult = resultCode;
	}

	public static void doPay(Activity activity, String privateKey, GamePayRequest request,
			IPayResult callback) {
		Log.i(TAG, "doPay " + request);
		callback.onPayResult(payResult, "", "");
	}

	public static void doQuit(Activity activity, IQuitCallback callback) {
		Log.i(TAG, "doQuit");
		callback.onFinished("");
	}
}
