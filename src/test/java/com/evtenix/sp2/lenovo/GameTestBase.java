package com.evtenix.sp2.lenovo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yx.extend.YxBaseAct;
import com.yx.extend.YxCons;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts YxActivity as Android does and reads what the app wrote to Android's log, where the
 * stand-ins write what they were given (tag "Unity": what the game was sent).
 */
public abstract class GameTestBase {

	@Before
	public void resetGameState() {
		// The app's static settings outlive a test in Robolectric's class loader.
		YxBaseAct.globalGameObjectName = "Global";
		YxBaseAct.globalNativeCallbackName = "NativeCallBack";
		YxCons.isOnDebug = false;
		YxCons.logPath = "";
	}

	protected static YxActivity start() {
		return Robolectric.buildActivity(YxActivity.class).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Until System.setSecurityManager(null), System.exit(status) throws SecurityException("exit status"). */
	protected static void trapExits() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	protected static List<String> messages(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	protected static boolean logged(String tag, String msg) {
		return messages(tag).contains(msg);
	}

	/** What the game was sent, as "object.method text". */
	protected static List<String> sent() {
		return messages("Unity");
	}
}
