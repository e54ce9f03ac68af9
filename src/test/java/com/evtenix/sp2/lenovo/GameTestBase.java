package com.evtenix.sp2.lenovo;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the app wrote to Android's log, where the stand-ins write what they were given. */
public abstract class GameTestBase {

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
}
