/*
 * Stand-in for the Unity engine's activity: a plain Android activity, as there is no engine here
 * to draw the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
