/*
 * Drives the activity's login, pay and exit calls through the JSON and array entry points. It
 * checks what the activity logs under the SDK's tag, what it toasts and what it sends the game.
 * The SDK's pay result is static and is set before each pay call.
 */
package com.evtenix.sp2.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.lsf.gamesdk.LenovoGameApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LenovoTest extends GameTestBase {

	private static final String PAY = "{\"method\":\"pay\",\"item_id\":\"i1\",\"item_name\":\"Gems\","
			+ "\"price\":6.99,\"user_id\":\"u1\"";

	@After
	public void unpaid() {
		// The pay result is static, so each test begins from the cancel result whatever the last
		// test set.
		LenovoGameApi.setPayResult(LenovoGameApi.PAY_CANCEL);
	}

	@Test
	public void loginSendsTheTokenToTheGame() {
		YxActivity activity = start();
		activity.callNativeJSON("{\"method\":\"login\"}");
		idle();
		// Entry 0 is the doInit logged at start, so entry 1 holds the auto-login. Its tail is the
		// token the game must receive as both token and plat_id.
		String token = messages(LenovoGameApi.TAG).get(1).substring("doAutoLogin ".length());
		assertEquals(Arrays.asList("Global.NativeCallBack {\"method\":\"login\",\"token\":\"" + token
				+ "\",\"plat_id\":\"" + token + "\"}"), sent());
	}

	@Test
	public void payRequestsThePriceInCentsAndAnswersByResult() {
		YxActivity activity = start();
		activity.callNativeJSON(PAY + ",\"product_id\":\"P100\"}");
		String request = messages(LenovoGameApi.TAG).get(1);
		assertTrue(request, request.contains("waresid=P100"));
		// A price of 6.99 must become 600, not 699: whole units times 100.
		assertTrue(request, request.contains("price=600"));
		assertTrue(request, request.contains("cpprivateinfo=u1_i1"));
		assertEquals("sample:取消支付", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), sent());

		LenovoGameApi.setPayResult(1001);
		activity.callNativeJSON(PAY + ",\"product_id\":\"P100\"}");
		assertEquals(Arrays.asList("Global.NativeCallBack {\"pay_success\":\"true\",\"method\":\"pay\"}"), sent());

		LenovoGameApi.setPayResult(6000);
		activity.callNativeJSON(PAY + ",\"product_id\":\"P100\"}");
		assertEquals("sample:支付失败", ShadowToast.getTextOfLatestToast());

		// Without product_id no request is made, so the tag holds doInit and the three earlier
		// requests, four in all.
		activity.callNativeJSON(PAY + "}");
		assertEquals(4, messages(LenovoGameApi.TAG).size());
	}

	/** Runs the call and tells whether it ended the process with System.exit. */
	private static boolean exits(Runnable call) {
		trapExits();
		try {
			call.run();
			// An exit from work posted to the main looper happens here, so idling stays inside the
			// try.
			idle();
			return false;
		} catch (SecurityException e) {
			// Only status 0 counts; a trapped exit with any other status returns false.
			return e.getMessage().equals("exit 0");
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void platExitAndExitFinishAndEndTheProcess() {
		YxActivity activity = start();
		activity.finish();
		// The activity's own finish() leaves it running, so the isFinishing() seen later comes
		// from platExit and exit.
		assertFalse(activity.isFinishing());

		assertTrue(exits(() -> activity.callNativeJSON("{\"method\":\"platExit\"}")));
		List<String> quit = messages(LenovoGameApi.TAG);
		assertEquals("doQuit", quit.get(quit.size() - 1));
		assertTrue(activity.isFinishing());

		YxActivity second = start();
		assertTrue(exits(() -> second.callNative("exit", new String[0])));
		assertTrue(second.isFinishing());
	}
}
