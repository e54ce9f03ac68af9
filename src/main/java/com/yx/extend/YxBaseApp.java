package com.yx.extend;

import android.app.Application;

/**
 * Base class of the game's application.
 */
public class YxBaseApp extends Application {
}
