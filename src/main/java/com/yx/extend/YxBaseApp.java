package com.yx.extend;

import android.app.Application;

/**
 * Base class of the game's application: keeps the application context for YxTool.
 */
public class YxBaseApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		YxTool.setDeftContext(this);
	}
}
