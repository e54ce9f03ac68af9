/*
 * Stand-in for the Unity engine's UnityPlayer: there is no engine here, so a message meant for a
 * game object is written to Android's log (tag "Unity") for tests and the start to read.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + " " + message);
	}
}
