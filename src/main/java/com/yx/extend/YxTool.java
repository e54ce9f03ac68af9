package com.yx.extend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.yx.extend.Utils.HttpUtils;
import com.yx.extend.Utils.SdkHttpListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Static helpers: logging, resources by name, the device id, messages to the game and posts to
 * the servers.
 */
public class YxTool {

	private static final String TAG = "YxTool";
	private static final String LOG_FILE = "log.txt";
	private static Context deftContext;

	public static void setDeftContext(Context context) {
		deftContext = context;
	}

	/**
	 * Writes to Android's log and, while debug is on and init has set the log folder, appends a
	 * time-stamped line to the log file there.
	 */
	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		if (YxCons.isOnDebug && !TextUtils.isEmpty(YxCons.logPath)) {
			File dir = new File(YxCons.logPath);
			dir.mkdirs();
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			try {
				FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true);
				try {
					writer.write(time + " " + tag + " " + msg + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "log file: " + e.getMessage());
			}
		}
	}

	/** Marks the app's launch in the log with its package name and version. */
	public static void logLaunchApp() {
		String version = "";
		try {
			PackageInfo info = deftContext.getPackageManager().getPackageInfo(
					deftContext.getPackageName(), 0);
			version = info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown";
		}
		log(TAG, "[launch] " + deftContext.getPackageName() + " " + version);
	}

	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getMeid(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static void sendMsgToGame(JSONObject json) {
		sendMsgToGame(json.toString());
	}

	public static void sendMsgToGame(String msg) {
		UnityPlayer.UnitySendMessage(YxBaseAct.globalGameObjectName,
				YxBaseAct.globalNativeCallbackName, msg);
	}

	/**
	 * Posts each key of params as a form field to url, off the main thread. A non-empty cookie is
	 * sent as the Cookie header. The listener gets the response body, or null when there was no
	 * response, on the main thread.
	 */
	public static void doPost(final Context context, final SdkHttpListener listener,
			final JSONObject params, final String url, final String cookie) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					pairs.add(new BasicNameValuePair(key, params.optString(key)));
				}
				if (!TextUtils.isEmpty(cookie)) {
					pairs.add(new BasicNameValuePair("Cookie", cookie));
				}
				HttpResponse response = HttpUtils.post(context, url, pairs);
				if (response == null || response.getEntity() == null) {
					return null;
				}
				try {
					return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onResponse(result);
			}

			@Override
			protected void onCancelled() {
				listener.onCancelled();
			}
		}.execute();
	}
}
