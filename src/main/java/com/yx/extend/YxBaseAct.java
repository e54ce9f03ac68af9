/*
 * Bridges a Unity game and Android through a base activity: the game sends a method name either
 * through callNativeJSON and callNative, which return nothing, or through callNativeJSONRet and
 * callNativeRet, which return a value, and each dispatcher routes the name to a handler. Many
 * handlers are empty hooks for subclasses, which must also supply the Flurry key and payment
 * handling. The activity runs iFlytek speech recognition and synthesis and reports results to
 * Unity as JSON strings. It also plays raw PCM files at full music volume, runs a photo
 * pick-and-crop flow through activity results, and forwards analytics to YxFlurry. onCreate must
 * run before any dispatch, since it builds mpt, emailSMS and the audio player that later calls
 * use.
 */
package com.yx.extend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yx.extend.Utils.JsonParser;
import com.yx.extend.camera.CropImageIntentBuilder;
import com.yx.flurry.YxFlurry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement getFlurryKey and both pay overloads; every other hook here has a
 * default, mostly a no-op.
 */
public abstract class YxBaseAct extends UnityPlayerActivity {

	private static final String TAG = "YxBaseAct";
	/**
	 * Created in onCreate; mailSMS and inviteFrd both open its UI.
	 */
	private EMailSMS emailSMS = null;
	/**
	 * Static and replaced on every onCreate; all getPhoto paths call through it, so they need
	 * onCreate to have run.
	 */
	public static YxPhoto mpt = null;
	/**
	 * Cleared in onCreate and set only by userInfo.
	 */
	public static String uId = "";
	/**
	 * Holds its default until init overwrites it; the speech callbacks below address Unity through
	 * YxCons.NativeConst names rather than these fields.
	 */
	public static String globalGameObjectName = "Global";
	public static String globalNativeCallbackName = "NativeCallBack";
	public static String payServer = "";
	public static String httpServer = "";
	/**
	 * Preference key and file from which initPicParams restores the picture path.
	 */
	public static final String PIC_PATH = "pic_path";
	public static final String PREFS_NAME = "com.evtenix.picpath";
	/**
	 * Stays null until init runs, then holds the comma-split product list.
	 */
	private static String[] productIds;
	// 音频播放器
	private AudioPlayer mAudioPlayer;
	//语音
	private SpeechRecognizer iatRecognizer;
	private SpeechSynthesizer mSpeechSynthesizer;
	private Handler mHandler;
	private AudioManager mAudioManager;
	/**
	 * Stream maximum and the user's volume, both saved by playSound so the handler can restore the
	 * volume after playback.
	 */
	private int max;
	private int current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		YxTool.log(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常量
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mpt = new YxPhoto(this);
		uId = "";
		emailSMS = new EMailSMS(this);

		YxTool.log(TAG,"[onCreate] 11111111111 ");
		// The speech utility is set up here, before any recognizer or synthesizer is created later
		// in this class.
		SpeechUtility.createUtility(this, "appid=" + "YOUR_APP_ID"); 
		YxTool.log(TAG,"[onCreate] 2222222222222222");
		YxTool.setDeftContext(getApplicationContext());
		// Must run in onCreate because onDestroy releases mAudioPlayer, which only initLogic
		// creates.
		initLogic();
	}

	public boolean isEmulator() {
		// Reports an emulator when ANDROID_ID is null or empty, or when Build.MODEL is exactly
		// "google_sdk" or "sdk".
		String device_info = android.provider.Settings.Secure.getString(
				getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(device_info) || "google_sdk".equals(Build.MODEL) ||
				"sdk".equals(Build.MODEL)) {
			return true;
		} else {
			return false;
		}
	}

	public String getProduct() {
		return Build.PRODUCT;
	}

	/**
	 * 
	 * @param param
	 *            {"method":"func_name", ...}
	 */
	public void callNativeJSON(String param) {
		// Parses the string and reads "method". Unknown names, and the listed names with empty
		// branches, do nothing. A parse failure or a missing "method" key is logged and ignored.
		// Only JSONException is caught, so other exceptions from a handler propagate to the
		// caller.
		YxTool.log("[YxBaseAct.callNativeJSON] param : ", param);
		try {
			JSONObject json = new JSONObject(param);
			String method = json.getString("method");
			if ("init".equals(method)) {
				init(json);
			} else if ("getMiei".equals(method)) {
			} else if ("userInfo".equals(method)) {
				setUserInfo(json);
			} else if ("getPhoto".equals(method)) {
				// Can throw JSONException when "file_path" is missing, or when "width" is given
				// without "height".
				getPhoto(json);
			} else if ("baseUrl".equals(method)) {
			} else if ("isDebug".equals(method)) {
			} else if ("payChoose".equals(method)) {
				choose(json);
			} else if ("pay".equals(method)) {
				pay(json);
			} else if ("mail_sms".equals(method)) {
				mailSMS(json);
			} else if ("setPaySaveFile"
					.equals(method)) {
				setPaySaveFile(json);
			} else if ("test".equals(method)) {
			} else if ("login".equals(method)) {
				login(json);
			} else if ("getToken".equals(method)) {
				getToken(json);
			} else if ("logout".equals(method)) {
				logout(json);
			} else if ("exit".equals(method)) {
				exit(json);
			} else if ("autoLogin".equals(method)) {
				autoLogin(json);
			} else if ("switchAccount".equals(method)) {
				switchAccount(json);
			} else if ("platExit".equals(method)) {
				platExit(json);
			} else if ("OpenListener".equals(method)) {
				OpenListener(json);
			} else if ("readRecord".equals(method)) {
			   // Plays the PCM file named by "file_path".
			   readRecord(json);
			}
			else if ("showSpeechSynthesizer".equals(method)) {
				showSpeechSynthesizer(json);
			}
			else if ("closeSpeeck".equals(method)) {
				// Stops capture but still lets a pending result arrive, whereas cancelSpeeck
				// discards it.
				closeSpeeck(json);
			}
			else if ("cancelSpeeck".equals(method)) {
				cancelSpeeck(json);
			} else if ("requestLocation".equals(method)) {
			} else if ("submitInfo".equals(method)) {
				SubmitInfo(json);
			} else if ("showGameCenter".equals(method)) {
				showGameCenter(json);
			}
		} catch (JSONException e) {
			YxTool.log("[YxBaseAct.callNativeJSON] exception : ", e.getMessage());
		}
	}

	/**
	 * show game center
	 * 
	 * @param json
	 */
	public void showGameCenter(JSONObject json) {
	}

	/**
	 * submit info
	 * 
	 * @param json
	 */
	public void SubmitInfo(JSONObject json) {
	}

	public boolean isGoogleMarket() {
		return false;
	}

	/**
	 * 调用系统短信分享 json
	 * 
	 * @param json
	 */
	private void mailSMS(JSONObject json) {
		emailSMS.callUI();
	}

	/**
	 * 
	 * @param param
	 * @return JSON string
	 */
	public String callNativeJSONRet(String param) {
		YxTool.log("[YxBaseAct.callNativeJSON] param : ", param);
		// Always returns a JSON object string: "{}" when the method is unmatched, has an empty
		// branch, or the input fails to parse.
		JSONObject retJsonObject = new JSONObject();
		try {
			JSONObject json = new JSONObject(param);
			String method = json.getString("method");
			if ("init".equals(method)) {

			} else if ("getMiei".equals(method)) {
				String miei = getMiei();
				retJsonObject.put("miei", miei);
			} else if ("getSysLanguage".equals(method)) {
				//获取系统语言
				String sysLanguage = getLocaleString();
				retJsonObject.put("sysLanguage", sysLanguage);
			} else if ("userInfo".equals(method)) {

			} else if ("getPhoto".equals(method)) {

			} else if ("baseUrl".equals(method)) {

			} else if ("isDebug".equals(method)) {

			} else if ("payChoose".equals(method)) {

			} else if ("pay".equals(method)) {

			} else if ("hasSDCard".equals(method)) {
				boolean hasSDCard = hasSDCard();
				if (hasSDCard) {
					// Booleans go back as the strings "true" and "false", not as JSON booleans.
					retJsonObject.put("hasSDCard", "true");
				} else {
					retJsonObject.put("hasSDCard", "false");
				}
			} else if ("isTokenValid".equals(method)) {
				// Subclasses fill the object in place; the default leaves it empty.
				isTokenValid(retJsonObject);
			} else if ("is_emulator".equals(method)) {
				boolean is_emulator = isEmulator();
				if (is_emulator) {
					retJsonObject.put("is_emulator", "true");
				} else {
					retJsonObject.put("is_emulator", "false");
				}
			}
		} catch (JSONException e) {
			YxTool.log("[YxBaseAct.callNativeJSON] exception : ", e.getMessage());
		}
		return retJsonObject.toString();
	}

	/**
	 * 
	 * @param method
	 * @param param
	 *            void - 任何类型存成string
	 */
	public void callNative(String method, String[] param) {
		YxTool.log("[YxBaseAct.callNative] ", " param object[] method : " + method);
		// The parameters are only logged here; later branches index param directly, so the caller
		// must supply enough elements: init needs 6, userInfo 3, getPhoto 1 or 3, and baseUrl and
		// isDebug 1.
		if (param != null && param.length > 0) {
			String paramString = "";
			for (int i = 0; i < param.length; i++) {
				paramString += ", " + param[i];
			}
			YxTool.log("[YxBaseAct.callNative] ", " param vals : " + paramString);
		}

		if ("init".equals(method)) {
			init(param);
		} else if ("getMiei".equals(method)) {

		} else if ("userInfo".equals(method)) {
			// param[1] must parse as an int; only "1" in param[2] means boy.
			userInfo(param[0], Integer.parseInt(param[1]), "1".equals(param[2]) ? true
					: false);
		} else if ("getPhoto".equals(method)) {
			// Any length above one reads three elements, e.g. {"a.jpg","200","300"} crops to 200
			// by 300.
			if (param.length > 1) {
				getPhoto(param[0], param[1], param[2]);
			} else {
				getPhoto(param[0]);
			}
		} else if ("baseUrl".equals(method)) {
			baseUrl(param[0]);
		} else if ("isDebug".equals(method)) {
			isDebug(param[0]);
		} else if ("payChoose".equals(method)) {
			choose(param);
		} else if ("pay".equals(method)) {
			pay(param);
		} else if ("setPaySaveFile"
				.equals(method)) {
			setPaySaveFile(param);
		} else if ("test".equals(method)) {
			test(param);
		} else if ("login".equals(method)) {
			login(param);
		} else if ("getToken".equals(method)) {
			getToken(param);
		} else if ("logout".equals(method)) {
			logout(param);
		} else if ("exit".equals(method)) {
			exit(param);
		} else if ("autoLogin".equals(method)) {
			autoLogin(param);
		} else if ("switchAccount".equals(method)) {
			switchAccount(param);
		} else if ("platExit".equals(method)) {
			platExit(param);
		} else if ("OpenListener".equals(method)) {
			OpenListener(param);
		}
		else if ("showSpeechSynthesizer".equals(method)) {
			showSpeechSynthesizer(param);
		}
		else if ("closeSpeeck".equals(method)) {
			closeSpeeck(param);
		}
		else if ("cancelSpeeck".equals(method)) {
			cancelSpeeck(param);
		} else if ("requestLocation".equals(method)) {
		}
	}

	/**
	 * 
	 * @param method
	 * @param param
	 */
	public String[] callNativeRet(String method, String[] param) {
		// An unmatched method returns an empty array, not null.
		String[] ret = new String[0];

		if ("init".equals(method)) {
		} else if ("getMiei".equals(method)) {
			String miei = getMiei();
			ret = new String[]{miei};
		} else if ("getSysLanguage".equals(method)) {
			//获取系统语言  
			String sysLanguage = getLocaleString();
			ret = new String[]{sysLanguage};
		} else if ("userInfo".equals(method)) {
		} else if ("getPhoto".equals(method)) {
		} else if ("baseUrl".equals(method)) {
		} else if ("isDebug".equals(method)) {
		} else if ("payChoose".equals(method)) {
		} else if ("pay".equals(method)) {
		} else if ("hasSDCard".equals(method)) {
			boolean hasSDCard = hasSDCard();
			ret = new String[1];
			ret[0] = hasSDCard ? "true" : "false";
		} else if ("isTokenValid".equals(method)) {
			// The default isTokenValid returns null, so this branch can return null.
			ret = isTokenValid();
		}
		return ret;
	}

	//获取当前的系统语言  
	private String getLocaleString(){ 
		// Yields strings such as "en_US" or "zh_CN".
		return Locale.getDefault().toString(); 
	}

	public void platExit(JSONObject json) {
	}

	public void platExit(String[] param) {
	}

	public void switchAccount(JSONObject json) {
	}

	public void switchAccount(String[] param) {
	}

	public void autoLogin(JSONObject json) {
	}

	public void autoLogin(String[] param) {
	}

	public void isTokenValid(JSONObject retJsonObject) {
	}

	public String[] isTokenValid() {
		return null;
	}

	private void init(JSONObject json) {
		// All seven keys are required; the first missing one aborts the whole init and keeps the
		// previous globals.
		try {
			String gameObjectName = json
					.getString(YxCons.NativeConst.NATIVE_TO_UNITY_OBJ);
			String nativeCallbackName = json
					.getString(YxCons.NativeConst.NATIVE_TO_UNITY_METHOD);
			String logFile = json.getString("file_path");
			String payServer = json.getString("pay_server");
			String httpServer = json.getString("http_server");
			String debug = json.getString("debug");
			String productIds = json.getString("product_id");
			YxTool.log("[YxBaseAct.init] debug : ", debug);
			init(gameObjectName, nativeCallbackName, logFile, payServer,
					httpServer, debug, productIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void init(String gameObjectName, String nativeCallbackName,
			String logFile, String payServer, String httpServer, String debug,
			String paramProductIds) {
		// Sets the Unity target used by the rest of the game bridge, then the log path, servers,
		// debug flag and products.
		globalGameObjectName = gameObjectName;
		globalNativeCallbackName = nativeCallbackName;
		// With no mounted external storage, logs go under the internal files directory; e.g.
		// logFile "log" gives "<filesDir>/log/".
		if (hasSDCard() == false) {
			YxCons.logPath = getWriteFileDir() + "/" + logFile + "/";
		} else {
			YxCons.logPath = YxCons.STR_SDCARD_PATH + "/" + logFile + "/";
		}
		YxBaseAct.payServer = payServer;
		YxBaseAct.httpServer = httpServer;

		isDebug(debug);
		// "a,b" becomes ["a","b"]; an empty string becomes a single empty element.
		productIds = paramProductIds.split(",");

		YxTool.log("[YxBaseAct.init]", YxCons.logPath);

	}

	/**
	 * Returns null until init has run.
	 */
	public String[] getProductIds() {
		return productIds;
	}

	private void init(String[] param) {
		// Passes "" for products, so productIds becomes a one-element array holding an empty
		// string.
		init(param[0], param[1], param[2], param[3], param[4], param[5], "");
	}

	protected void exit(JSONObject json) {
	}

	protected void exit(String[] param) {
		// The JSON overload does nothing; this one ends the process through onFinish on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});

	}

	protected void logout(JSONObject json) {
	}

	protected void logout(String[] param) {
	}

	protected void getToken(JSONObject object) {
	}

	protected void getToken(String[] param) {
	}

	protected void login(JSONObject json) {
	}

	protected void login(String[] param) {
	}

	public void choose(JSONObject json) throws JSONException {
	}

	public void choose(String[] param) {
	}

	private void test(String[] param) {
		try {
			// Sends {"method":"test","param":{"param":"test"}} to the game as a round-trip probe.
			JSONObject json = new JSONObject();
			JSONObject paramJSON = new JSONObject();
			paramJSON.put("param", "test");
			json.put("method", "test");
			json.put("param", paramJSON);
			YxTool.sendMsgToGame(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * flurry related
	 */

	@Override
	protected void onStart() {
		super.onStart();
		String mFlurryKey = getFlurryKey();
		// Flurry starts only with a non-null, non-empty key, and any failure it throws is
		// swallowed.
		if (mFlurryKey != null && !"".equals(mFlurryKey)) {
			try {
				YxFlurry.onStart(this, mFlurryKey);
			} catch (Exception e) {
			}
		}
	}

	public abstract String getFlurryKey();

	public abstract void pay(JSONObject json) throws JSONException;

	public abstract void pay(String[] param);

	@Override
	protected void onStop() {
		super.onStop();
		// Called on every stop, even when onStart skipped Flurry because the key was empty.
		YxFlurry.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAudioPlayer.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	//读取音频文件
	public void readRecord(JSONObject json) {
	   String filePath = null;
	   try {
		filePath = json.getString("file_path");
	   } catch (JSONException e) {
		e.printStackTrace();
	   }
	   if(filePath != null) {
		   YxTool.log("YxBaseAct", "-------------------------readRecord " + filePath);
		   playSound(filePath);
	   }
	}

	//播报文字
	public void showSpeechSynthesizer(JSONObject json) {
	   // The "sound_key" value itself is the text spoken.
	   String soundKey = null;
	   try {
		soundKey = json.getString("sound_key");
	   } catch (JSONException e) {
		e.printStackTrace();
	   }
	   if(soundKey != null) {
		   YxTool.log("YxBaseAct", "-------------------------showSpeechSynthesizer error" + soundKey);
		   showSpeechSynthesizer(new String[] { soundKey });
	   }
	}

	public void showSpeechSynthesizer(String[] param) {
		if(param == null || param.length == 0) return;
		
		// Created lazily on first use and reused afterwards; speech starts with no listener, and
		// failures are only logged.
		if (mSpeechSynthesizer == null) {
			mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(this, null);
		}
		try {
			mSpeechSynthesizer.startSpeaking(param[0], null);
		} catch (Exception e) {
			Log.e("YxBaseAct", "-------------------------showSpeechSynthesizer error" + e.getMessage());
		}
	}
	
	//开启语音识别
	public void showSpeakRecognizer(JSONObject json) {
		// reqTime defaults to the current date string. A missing "req_time" throws before
		// "save_path" is read, so savePath stays null as well.
		String reqTime = new Date().toString();
		String savePath = null;
		try {
			reqTime = json.getString("req_time");
			savePath = json.getString("save_path");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    YxTool.log("YxBaseAct", "===========================showSpeakRecognizer reqTime:" + reqTime + ", savePath:" + savePath);
	    showSpeakRecognizer(new String[] { reqTime, savePath });
	}

	//开启语音识别
	public void showSpeakRecognizer(String[] param) {
		// param[0] is required; the save path is optional.
		String savePath = param.length >= 2 ? param[1] : null;
		showSpeakRecognizer(param[0], savePath);
	}
	
	public void showSpeakRecognizer(String reqTime, String savePath) {
		
		//音量相关的日志
		totalVolume = 0;
		volumeCount = 0;
		
		// A running session is stopped before the replacement below starts; stopping, unlike
		// cancelling, keeps its result.
		if(iatRecognizer != null && iatRecognizer.isListening()) {
			iatRecognizer.stopListening();
		}
		// Marks a session as pending until onResult with text, onError or cancelSpeeck sets it
		// back.
		hasReturn = false;
		
		// A fresh recognizer is created for every session and replaces the field.
		iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
		iatRecognizer.setParameter("cloud_grammar", null);
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("request_audio_focus", "1");
		iatRecognizer.setParameter("sample_rate", "16000");
		iatRecognizer.setParameter("timeout", "6000");
		iatRecognizer.setParameter("asr_ptt", "0");
		// Audio is saved only when a non-empty path is given.
		if (!TextUtils.isEmpty(savePath)) {
			YxTool.log("YxBaseAct", "===========================showSpeakRecognizersavePath:" + savePath) ;
			iatRecognizer.setParameter("asr_audio_path", savePath);
		}
		// The listener keeps reqTime, so every reply for this session echoes it back as
		// "time_stamp".
		iatRecognizer.startListening(new CustomRecognizerListener(reqTime));
		
		
	}
	
	//开启语音识别
	public void showSpeakRecognizer(String reqTime) {
		showSpeakRecognizer(reqTime , null);
	}

	//开启语音识别
	public void OpenListener(JSONObject json) {
		YxTool.log("YxBaseAct", "OpenListener");
		// Cancels first, discarding any pending result, so the stop branch in showSpeakRecognizer
		// finds nothing listening.
		if(iatRecognizer != null && iatRecognizer.isListening()) {
			iatRecognizer.cancel();
		}
		showSpeakRecognizer(json);

	}
	

	//开启语音识别
	public void OpenListener(String[] param) {
		YxTool.log("YxBaseAct", "OpenListener");
		if(iatRecognizer != null && iatRecognizer.isListening()) {
			iatRecognizer.cancel();
		}
		showSpeakRecognizer(param);
	}

	//确保iFlyrec在工作。
	public void checkAndOpenListener(String[] param) {
		YxTool.log("YxBaseAct", "checkAndOpenListen");
		//有iFlyrec collect？
		if((iatRecognizer != null  && iatRecognizer.isListening()) || (iatRecognizer != null && hasReturn == false)){
			JSONObject retJsonObject = new JSONObject();
			try {
				// Instead of starting a second session, tells Unity with cmd "check" that one is
				// already under way.
				retJsonObject.put("plat", "android_iflytek");
				retJsonObject.put("cmd", "check");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        UnityPlayer.UnitySendMessage(YxCons.NativeConst.NATIVE_TO_UNITY_OBJ,
	                YxCons.NativeConst.NATIVE_TO_UNITY_METHOD, retJsonObject.toString());
		} else {
			showSpeakRecognizer(param);
		}
	}	

	public void closeSpeeck(JSONObject json) {
		if (iatRecognizer != null && iatRecognizer.isListening()) {
			iatRecognizer.stopListening();
		}
	}

	public void closeSpeeck(String[] param) {
		if (iatRecognizer != null && iatRecognizer.isListening()) {
			iatRecognizer.stopListening();
		}
	}

	public void cancelSpeeck(JSONObject json) {
		// cancelSpeeck ignores its argument, so an empty array is enough.
		String[] param = {};
		cancelSpeeck(param);
	}

	public void cancelSpeeck(String[] param) {
		if (iatRecognizer != null && iatRecognizer.isListening()) {
			// Set before cancel because a cancelled session yields no result, which lets
			// checkAndOpenListener start a new one.
			hasReturn = true;
			iatRecognizer.cancel();
		}
	}

	/**
	 * game relative
	 */

	private void setPaySaveFile(JSONObject json) {
	}

	private void setPaySaveFile(String[] param) {
	}

	private void isDebug(boolean isDebug) {
		YxCons.isOnDebug = isDebug;
		YxTool.logLaunchApp();
	}

	private void isDebug(String debug) {
		// Only the exact string "1" enables debug; anything else, null included, disables it.
		boolean isDebug = "1".equals(debug) ? true : false;
		YxCons.isOnDebug = isDebug;
		YxTool.logLaunchApp();
	}

	/*
	 * 获得 SDCard 根目录
	 */
	public String GetExternalStorageDirectory() {
		// Ends with a trailing slash, so callers append names directly.
		return Environment.getExternalStorageDirectory().toString() + "/";
	}

	public void baseUrl(String url) {
		YxTool.log(TAG, "[baseUrl] " + url);
	}

	private void setUserInfo(JSONObject json) {
		try {
			String userIdString = json
					.getString("user_id");
			// "level" must be an integer string; parseInt throws NumberFormatException, which the
			// catch below does not handle.
			String level = json.getString("level");
			// Only gender "1" sets isBoy.
			boolean isBoy = "1"
					.equals(json.getString("gender"));
			userInfo(userIdString, Integer.parseInt(level), isBoy);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void userInfo(String id, int lv, boolean isBoy) {
		YxFlurry.setUserInfo(id, lv, isBoy);
		uId = id;
	}

	/**
	 * 
	 * @param errId
	 * @param msg
	 * @param cls
	 */
	public void markErr(String errId, String msg, String cls) {
		YxFlurry.markErr(errId, msg, cls);
	}

	/**
	 * 标记一个事件
	 * 
	 * @param eventId
	 */
	public void markEvt(String eventId) {
		YxFlurry.markEvt(eventId);
	}

	/**
	 * 记录一个事件的参数
	 */
	public void markParam(String evtId) {
		YxFlurry.markParam(evtId);
	}

	/**
	 * 添加事件参数
	 * 
	 * @param key
	 * @param val
	 */
	public void addMarkParam(String key, String val) {
		YxFlurry.addMarkParam(key, val);
	}

	private void getPhoto(JSONObject json) throws JSONException {
		String filePath = json.getString("file_path");
		// "width" decides the branch; once it is present, "height" is required.
		if (json.has("width")) {
			String width = json.getString("width");
			String height = json.getString("height");
			getPhoto(filePath, width, height);

		} else {
			getPhoto(filePath);
		}
	}

	private void getPhoto(String filePath) {
		// Without a size the crop defaults to 400 by 400.
		int width = 400, height = 400;
		mpt.getPhoto(filePath, width, height, 3026);
	}

	private void getPhoto(String filePath, String width, String height) {

		// Non-numeric sizes throw NumberFormatException.
		mpt.getPhoto(filePath, Integer.parseInt(width), Integer.parseInt(height),
				3026);
	}

	private void CropScreenShot(final String srcPath) {
		Log.e("CropScreenShot", srcPath);
		mpt.CropScreenShot(srcPath);
	}

	public void EditImg(String srcPath, String outPath, String width,
			String height) {

	}

	public void openMarket() {
	}

	public void inviteFrd() {
		emailSMS.callUI();
	}

	public static boolean hasSDCardStatic() {
		// Only MEDIA_MOUNTED counts; read-only media returns false.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			return true;
		} else
			return false;
	}

	public boolean hasSDCard() {
		return hasSDCardStatic();
	}

	public String getWriteFileDir() {
		return getFilesDir().getPath();
	}

	public String getMeid() {
		return YxTool.getMeid(this);
	}

	public String getMiei() {
		return YxTool.getMeid(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the game gets no reply.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Restores the paths, then starts a 400 by 400 crop of cropSrcUri into YxPhoto.uri,
			// and the result returns as 3024.
			case 3022:
				initPicParams();
				CropImageIntentBuilder imgCropIntentBuilder = new CropImageIntentBuilder(
						400, 400, YxPhoto.uri);
				imgCropIntentBuilder.setSourceImage(YxPhoto.cropSrcUri);
				startActivityForResult(imgCropIntentBuilder.getIntent(this),
						3024);
				break;
			case 3024:
				// The crop is done, so the saved file path goes back to the game under method
				// "getPhoto".
				initPicParams();
				JSONObject json = new JSONObject();
				try {
					json.put("method", "getPhoto");
					json.put("param", YxPhoto.picFilePath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				YxTool.sendMsgToGame(json);
				if (data != null && data.getExtras() != null) {
					data.getExtras().clear();
				}
				break;
			case 3025:
				// A crop starts only when the result carries a data URI; it uses YxPhoto's stored
				// width and height and also returns as 3024.
				initPicParams();
				if (data != null && data.getData() != null) {
					CropImageIntentBuilder pickedCropIntentBuilder = new CropImageIntentBuilder(
							YxPhoto.mWidth, YxPhoto.mHieght,YxPhoto.mWidth, YxPhoto.mHieght, YxPhoto.uri);
					pickedCropIntentBuilder.setSourceImage(data.getData());
					startActivityForResult(pickedCropIntentBuilder.getIntent(this),
							3024);
				}
				break;
			}

		}
	}

	private void initPicParams() {
		// Fills the path and both URIs from preferences only when the static path is empty and a
		// saved value exists; otherwise nothing changes.
		if (TextUtils.isEmpty(YxPhoto.picFilePath)) {
			SharedPreferences prefPic = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String picPath = prefPic.getString(PIC_PATH, "");
			if (!TextUtils.isEmpty(picPath)) {
				YxPhoto.picFilePath = picPath;
				File file = new File(picPath);
				YxPhoto.uri = YxPhoto.cropSrcUri = Uri.fromFile(file);
			}
		}

	}

	@Override
	public void finish() {
		// Back-navigation or finish calls only send the task to the background; onFinish is the
		// real exit.
		moveTaskToBack(false);
	}

	public void onFinish() {
		// Finishes, runs onDestroy directly to release the audio player, then kills the process.
		super.finish();
		onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	//播放音频初始化地方
	public void initLogic() {
		// On the UI thread's looper; after playback stops or completes it restores the saved
		// volume and resets the player.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case AudioPlayer.STATE_MSG_ID: {
					int playState = (Integer) msg.obj;
					switch (playState) {
					case AudioPlayer.STATE_STOPPED:
					case AudioPlayer.STATE_COMPLETED:
						// 恢复系统音乐音量
						if (max != current) {
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									current, AudioManager.FLAG_ALLOW_RINGER_MODES);
						}
						mAudioPlayer.reset();
						break;
					default:
						break;
					}
				}
					break;
				default:
					break;
				}
			}
		};


		mAudioPlayer = new AudioPlayer(mHandler);
		// 16 kHz mono 16-bit PCM, the same rate the recognizer is set to.
		AudioParam audioParam = getAudioParam();
		mAudioPlayer.setAudioParam(audioParam);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// 游戏声音，与系统按键音	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	private void playSound(String filePath) {
		try {
			// A request made while audio is already playing is dropped, not queued.
			if (!mAudioPlayer.IsPlaying()) {
				byte [] data = getPCMData(filePath);
				if(data != null) {
					// Saves both volumes before raising music to its maximum; the handler puts
					// current back when playback ends.
					max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// 改变系统音乐音量到最大音量
		
					if (max != current) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max,
								AudioManager.FLAG_ALLOW_RINGER_MODES);
					}
		
					mAudioPlayer.setDataSource(data);
					mAudioPlayer.prepare();
					mAudioPlayer.play();
				}
			}

		} catch (Exception e) {
			Log.e("playSound", e.getMessage());
			// Any failure stops the player; a volume already raised is restored only if that stop
			// reaches the handler.
			mAudioPlayer.stop();
		}
	}

	public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();
		audioParam.mFrequency = 16000;
		audioParam.mChannel = AudioFormat.CHANNEL_OUT_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}

	public byte [] getPCMData(String filePath) {
		// Reads the whole file into one array sized from its length. A missing file returns null;
		// a read error also returns null.
		File file = new File(filePath); 
		if (file == null) { 
			return null; 
		} 
		FileInputStream inStream = null; 
		try { 
			inStream = new FileInputStream(file); 
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
			return null; 
		} 
		if (inStream == null) { 
			return null; 
		}

		long size = file.length(); 
		// An empty file gives a zero-length array, which playSound still plays.
		byte [] b = new byte[(int) size]; 

		try { 
			inStream.read(b); 
		} catch (IOException e) { 
			e.printStackTrace(); 
			b = null; 
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}
	
	private SpeechListener listener = new SpeechListener() {
		
		@Override
		public void onData(byte[] buffer) {
			YxTool.log(TAG, "SpeechListener onData");
		}
		
		@Override
		public void onEvent(int error, Bundle params) {
			YxTool.log(TAG, "SpeechListener onEvent");
			
		}
		
		@Override
		public void onCompleted(SpeechError error) {
			YxTool.log(TAG, "SpeechListener onCompleted");
			if(error != null) {
				YxTool.log(TAG, error.getErrorDescription());
			}
		}
	};
	
	private class CustomRecognizerListener implements RecognizerListener {

		public String timeStamp;
		public CustomRecognizerListener(String timeStamp) {
			this.timeStamp = timeStamp;
		}

		/**
		 * 开始说话
		 */
		@Override
		public void onBeginOfSpeech() {
			YxTool.log(TAG, "开始说话");
		}

		/**
		 * 出现错误
		 */
		@Override
		public void onError(SpeechError error) {
			YxTool.log(TAG, error.getErrorDescription());
			// Errors reach Unity as cmd "speek" with status "1".
			SendRecogizerFailMess();
		}

		private void SendRecogizerFailMess() {
			hasReturn = true;
			String json = "{\"plat\":\"android_iflytek\", " +
					"\"time_stamp\":\"" + timeStamp + "\", \"cmd\":\"speek\", \"status\":\"1\"}";
	    	YxTool.log(TAG,json);
	        UnityPlayer.UnitySendMessage(YxCons.NativeConst.NATIVE_TO_UNITY_OBJ,
	        		YxCons.NativeConst.NATIVE_TO_UNITY_METHOD, json);
		}
		

		/**
		 * 音量变化
		 */
		@Override
		public synchronized void onVolumeChanged(int volume) {
	        // Every volume change is forwarded to Unity; only positive readings feed the average.
	        String json = "{\"plat\":\"android_iflytek\", \"volume\":\"" + volume + "\", \"cmd\":\"volumeChange\"}";
		    YxTool.log(TAG, "onVolumeChanged: " + json);
		    UnityPlayer.UnitySendMessage(YxCons.NativeConst.NATIVE_TO_UNITY_OBJ,
				YxCons.NativeConst.NATIVE_TO_UNITY_METHOD, json);
		    if(volume > 0) {
		    	volumeCount++;
		    	totalVolume += volume;
		    	YxTool.log(TAG, "volume: " + volume + ", volumeCount: " + volumeCount + " , totalVolume: " + totalVolume);
		    }
		}

		/**
		 * 结束说话
		 */
		@Override
		public void onEndOfSpeech() {
			YxTool.log(TAG, "结束说话");
		}

		/**
		 * 获取识别结果
		 */
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			YxTool.log(TAG, results.getResultString() + ", isLast: " + isLast);
			// Empty parsed text is only logged and leaves hasReturn false, so the session still
			// counts as pending.
			String text = JsonParser.parseIatResult(results.getResultString());

			if (TextUtils.isEmpty(text)) {
				YxTool.log(TAG, "识别无效:" + text + ", isLast: " + isLast);
			} else {
				hasReturn = true;
				YxTool.log(TAG, text);
				// Integer division: a total of 45 over 4 readings gives 11; with no readings it
				// divides by 1, giving 0.
				int avgVolume =  totalVolume / (volumeCount != 0 ? volumeCount : 1);
				String json = "{\"plat\":\"android_iflytek\", " +
						"\"time_stamp\":\"" + timeStamp + "\", \"cmd\":\"speek\", \"status\":\"0\", \"text\":\"" + text + "\", \"avgVolume\":\"" + avgVolume + "\"}";
		    	YxTool.log(TAG,json);
		        UnityPlayer.UnitySendMessage(YxCons.NativeConst.NATIVE_TO_UNITY_OBJ,
		        		YxCons.NativeConst.NATIVE_TO_UNITY_METHOD, json);			
			}

		}

		/**
		 * 会话事件回调接口
		 */
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
		}

		public void onEvent(int eventType, int arg1, int arg2, String msg) {
			YxTool.log(TAG, "eventType: " + eventType + ", arg1: " + arg1+ " , arg2: " + arg2 + " , msg: " + msg);
			
		}
	}

	/**
	 * Both are reset at the start of each session and grow only in onVolumeChanged.
	 */
	private int totalVolume = 0;
	private int volumeCount = 0;
	/**
	 * Starts true, so no session counts as pending before the first one is opened.
	 */
	private boolean hasReturn = true;
}
