/*
 * Robolectric tests that drive YxActivity through its native bridge in two forms: JSON
 * (callNativeJSON, callNativeJSONRet) and a method name plus a string array (callNative,
 * callNativeRet). They check that init sets the callback target, servers, log folder, debug flag
 * and product ids; that queries answer in each form; that user info and events reach FlurryAgent;
 * and that the invite dialog starts the right e-mail or SMS intent. Messages to the game are read
 * back through sent(), each written as object, a dot, the method, a space and the message.
 */
package com.evtenix.sp2.lenovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.yx.extend.YxBaseAct;
import com.yx.extend.YxCons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends GameTestBase {

	/**
	 * The message the game receives after a "test" call.
	 */
	private static final String TEST_MSG = "{\"method\":\"test\",\"param\":{\"param\":\"test\"}}";

	/**
	 * Builds init JSON whose "Global" and "NativeCallBack" keys name the game's callback object
	 * and method, with the given debug string and two comma-separated product ids.
	 */
	private static String initJson(String debug) {
		return "{\"method\":\"init\",\"Global\":\"GameRoot\",\"NativeCallBack\":\"OnNative\","
				+ "\"file_path\":\"logs\",\"pay_server\":\"http://pay\",\"http_server\":\"http://api\","
				+ "\"debug\":\"" + debug + "\",\"product_id\":\"a,b\"}";
	}

	@Test
	public void initJsonSetsCallbackServersLogFolderDebugAndProducts() throws Exception {
		YxActivity activity = start();
		activity.callNativeJSON(initJson("1"));
		// Storage is unmounted by default here, as queriesAnswerBothForms shows, so the log folder
		// falls under the app's files directory.
		String logPath = activity.getFilesDir().getPath() + "/logs/";
		assertEquals(logPath, YxCons.logPath);
		assertEquals("http://pay", YxBaseAct.payServer);
		assertEquals("http://api", YxBaseAct.httpServer);
		assertArrayEquals(new String[] { "a", "b" }, activity.getProductIds());

		activity.callNative("test", new String[0]);
		assertEquals(Arrays.asList("GameRoot.OnNative " + TEST_MSG), sent());
		String log = new String(Files.readAllBytes(new File(logPath, "log.txt").toPath()), "UTF-8");
		// The launch line from YxTool.logLaunchApp gives the package and then the version name;
		// the version code that follows in brackets is not checked.
		assertTrue(log, log.contains("[launch] com.evtenix.sp2.lenovo 1.0"));
		// Debug "1" turns on the file log, so the "test" call leaves its own line there as well.
		assertTrue(log, log.contains("method : test"));
	}

	@Test
	public void initArrayUsesExternalStorageWhenMountedAndNoProducts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		YxActivity activity = start();
		// Array order: callback object, callback method, log folder, pay server, HTTP server,
		// debug flag; no product entry is given.
		activity.callNative("init", new String[] { "Obj", "Cb", "logs", "p", "h", "0" });
		assertEquals(YxCons.STR_SDCARD_PATH + "/logs/", YxCons.logPath);
		assertFalse(YxCons.isOnDebug);
		// With no products the id array holds one empty string rather than no entries.
		assertArrayEquals(new String[] { "" }, activity.getProductIds());
		activity.callNative("test", new String[0]);
		assertEquals(Arrays.asList("Obj.Cb " + TEST_MSG), sent());
		// Debug "0" keeps YxTool.log from writing the file, so none exists in the folder.
		assertFalse(new File(YxCons.logPath, "log.txt").exists());
	}

	@Test
	public void initMissingAKeyChangesNothing() {
		YxActivity activity = start();
		// With the debug key renamed, init changes nothing: the log path stays empty and messages
		// still go to the default Global.NativeCallBack.
		activity.callNativeJSON(initJson("1").replace("\"debug\"", "\"nodebug\""));
		assertEquals("", YxCons.logPath);
		activity.callNative("test", new String[0]);
		assertEquals(Arrays.asList("Global.NativeCallBack " + TEST_MSG), sent());
	}

	@Test
	public void queriesAnswerBothForms() {
		YxActivity activity = start();
		// getMiei reports the device id set here on the shadowed TelephonyManager.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000012345678");
		assertEquals("{\"miei\":\"A1000012345678\"}", activity.callNativeJSONRet("{\"method\":\"getMiei\"}"));
		assertArrayEquals(new String[] { "A1000012345678" }, activity.callNativeRet("getMiei", null));
		assertEquals("{\"sysLanguage\":\"en_US\"}", activity.callNativeJSONRet("{\"method\":\"getSysLanguage\"}"));
		assertArrayEquals(new String[] { "en_US" }, activity.callNativeRet("getSysLanguage", null));

		// Storage starts unmounted, so hasSDCard reads false until the state is set to
		// MEDIA_MOUNTED.
		assertEquals("{\"hasSDCard\":\"false\"}", activity.callNativeJSONRet("{\"method\":\"hasSDCard\"}"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("{\"hasSDCard\":\"true\"}", activity.callNativeJSONRet("{\"method\":\"hasSDCard\"}"));
		assertArrayEquals(new String[] { "true" }, activity.callNativeRet("hasSDCard", null));

		// An empty ANDROID_ID makes is_emulator true; the non-empty id set below makes it false.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		assertEquals("{\"is_emulator\":\"true\"}", activity.callNativeJSONRet("{\"method\":\"is_emulator\"}"));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("{\"is_emulator\":\"false\"}", activity.callNativeJSONRet("{\"method\":\"is_emulator\"}"));

		// isTokenValid answers "{}" in JSON form and null in array form. An unknown method gives
		// "{}" or an empty array, and text that is not JSON also gives "{}".
		assertEquals("{}", activity.callNativeJSONRet("{\"method\":\"isTokenValid\"}"));
		assertNull(activity.callNativeRet("isTokenValid", null));
		assertEquals("{}", activity.callNativeJSONRet("{\"method\":\"nothing\"}"));
		assertEquals("{}", activity.callNativeJSONRet("not json"));
		assertEquals(0, activity.callNativeRet("nothing", null).length);
	}

	@Test
	public void userInfoReachesFlurryInBothForms() {
		YxActivity activity = start();
		activity.callNativeJSON("{\"method\":\"userInfo\",\"user_id\":\"u7\",\"level\":\"12\",\"gender\":\"0\"}");
		assertEquals("u7", YxBaseAct.uId);
		assertTrue(messages("FlurryAgent").containsAll(Arrays.asList("setUserId u7", "setAge 12", "setGender 0")));

		activity.callNative("userInfo", new String[] { "u8", "3", "1" });
		assertEquals("u8", YxBaseAct.uId);
		assertTrue(messages("FlurryAgent").containsAll(Arrays.asList("setUserId u8", "setAge 3", "setGender 1")));

		try {
			// A level that is not a number throws NumberFormatException to the caller and leaves
			// uId at its previous value.
			activity.callNativeJSON("{\"method\":\"userInfo\",\"user_id\":\"u9\",\"level\":\"high\",\"gender\":\"1\"}");
			fail("a non-numeric level reaches the caller");
		} catch (NumberFormatException expected) {
		}
		assertEquals("u8", YxBaseAct.uId);
	}

	@Test
	public void flurryEventsCarryTheParamsAddedSinceTheLastOne() {
		YxActivity activity = start();
		// A param added with addMarkParam goes only with the next markParam event; the event after
		// that carries an empty map, and markEvt logs its event with no map.
		activity.addMarkParam("stage", "3");
		activity.markParam("clear");
		activity.markParam("retry");
		activity.markEvt("level_up");
		activity.markErr("e1", "boom", "Main");
		assertTrue(messages("FlurryAgent").containsAll(Arrays.asList("logEvent clear {stage=3}",
				"logEvent retry {}", "logEvent level_up", "onError e1 boom Main")));
	}

	/**
	 * Opens the invite dialog through either the mail_sms JSON call or inviteFrd, and returns it
	 * once it is showing.
	 */
	private static AlertDialog showInvite(YxActivity activity, boolean byJson) {
		if (byJson) {
			activity.callNativeJSON("{\"method\":\"mail_sms\"}");
		} else {
			activity.inviteFrd();
		}
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void inviteDialogStartsEmailOrSmsOrCloses() {
		YxActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		AlertDialog dialog = showInvite(activity, true);
		assertEquals("Invite a friend", shadowOf(dialog).getTitle().toString());
		ListView list = dialog.getListView();
		assertEquals("By e-mail", list.getAdapter().getItem(0));
		assertEquals("By SMS", list.getAdapter().getItem(1));
		// Choosing e-mail closes the dialog and starts a chooser, with request code 3101, that
		// wraps the mail intent.
		shadowOf(dialog).clickOnItem(0);
		assertFalse(dialog.isShowing());
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(3101, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "friend@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Come and play with me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.email_content), mail.getStringExtra(Intent.EXTRA_TEXT));

		dialog = showInvite(activity, false);
		// Choosing SMS starts an ACTION_SENDTO to an smsto: number with request code 3102.
		shadowOf(dialog).clickOnItem(1);
		ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
		assertEquals(3102, sms.requestCode);
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto:5550100", sms.intent.getDataString());
		assertEquals(activity.getString(R.string.sms_content), sms.intent.getStringExtra("sms_body"));

		dialog = showInvite(activity, false);
		// The negative button only dismisses the dialog; no activity is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadow.getNextStartedActivityForResult());
	}
}
