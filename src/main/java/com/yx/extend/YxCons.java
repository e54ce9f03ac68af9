package com.yx.extend;

import android.os.Environment;

/**
 * Settings shared by the app: the log folder and debug flag that init sets, the project name and
 * the pay server's URL.
 */
public class YxCons {

	public static String logPath = "";
	public static final String STR_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	public static boolean isOnDebug = false;
	public static String STR_PROJ_NAME = "";
	public static String baseUrl = "";

	/**
	 * The keys of init's JSON that name the game's callback object and method, and the object and
	 * method that speech replies go to.
	 */
	public static class NativeConst {
		public static final String NATIVE_TO_UNITY_OBJ = "Global";
		public static final String NATIVE_TO_UNITY_METHOD = "NativeCallBack";
	}
}
