/*
 * Robolectric tests of a Google Play activity's purchase flow, with a LocalServer at the
 * activity's pay URL. In the last test a Billing object is also bound as the billing service
 * through Robolectric's shadows. What the activity sends to Unity is read back from log tag
 * "Unity" by sent(). One static RSA pair backs both the public key the activity reports and the
 * signatures made by sign(). serve builds a fresh server before each test and stop closes it.
 * Tests wait on the main looper with LocalServer.await or settle before checking.
 */
package com.yx.gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.plugin.downloader.UnityDownloaderService;
import com.yx.extend.YxBase64;
import com.yx.extend.YxBaseAct;
import com.yx.extend.Utils.LocalServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Static and made only when still null, so all tests share one 1024-bit RSA pair.
	 */
	private static KeyPair keys;
	/**
	 * Static so that PlayActivity.GetPayUrl can reach the server of the running test.
	 */
	private static LocalServer server;

	/** The caller's Google Play activity. */
	public static class PlayActivity extends GGBaseAct {
		@Override
		public String GetPublicKey() {
			// Base64 of the public key's X.509 encoding, matching signatures that sign() makes
			// with the private half.
			return YxBase64.encode(keys.getPublic().getEncoded());
		}

		@Override
		public String[] GetPayItemId() {
			// The one SKU; purchase() uses it as productId and the tests buy it with GGPay.
			return new String[] { "gems" };
		}

		@Override
		public String GetProjName() {
			return "sp2";
		}

		@Override
		public String GetPayUrl() {
			return server.url("/pay");
		}

		@Override
		public String getFlurryKey() {
			return "";
		}

		@Override
		public void pay(JSONObject json) {
		}

		@Override
		public void pay(String[] param) {
		}
	}

	/** Google Play's billing service, as the test plays it. */
	static class Billing extends IInAppBillingService.Stub {
		final ArrayList<String> ownedData = new ArrayList<String>();
		final ArrayList<String> ownedSignatures = new ArrayList<String>();
		final List<String> consumed = new CopyOnWriteArrayList<String>();
		String payload;

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// 0 means OK and 3 means billing unavailable, so only version 3 with type "inapp" is
			// supported.
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			// Kept so a test can check which developer payload GGPay passed.
			this.payload = payload;
			Bundle out = new Bundle();
			out.putInt("RESPONSE_CODE", 0);
			out.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy." + sku), PendingIntent.FLAG_IMMUTABLE));
			return out;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle out = new Bundle();
			// Pages owned purchases: the first call (null token) gives index 0 and token "page2";
			// any later token gives indexes 1 to the end and no token. With two owned items, page
			// one holds "owned" and page two "forged". ownedData must hold at least one entry.
			int from = token == null ? 0 : 1;
			int to = token == null ? 1 : ownedData.size();
			out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData.subList(from, to)));
			out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
					new ArrayList<String>(ownedSignatures.subList(from, to)));
			out.putString("INAPP_CONTINUATION_TOKEN", token == null ? "page2" : null);
			return out;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Every token is recorded, duplicates included, and every consume reports 0.
			consumed.add(purchaseToken);
			return 0;
		}
	}

	@Before
	public void serve() throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		server = new LocalServer();
		// ret_val "0" is the answer the tests expect to yield pay_success "true"; "5" yields
		// "false".
		server.answer = "{\"ret_val\":\"0\"}";
		// These names make up the "Global.NativeCallBack " prefix that sent() strips from each
		// Unity log message.
		YxBaseAct.globalGameObjectName = "Global";
		YxBaseAct.globalNativeCallbackName = "NativeCallBack";
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Builds purchase JSON whose orderId is "o-" plus the token, with productId "gems" and
	 * developerPayload "u1".
	 */
	private static String purchase(String token) {
		return "{\"orderId\":\"o-" + token + "\",\"packageName\":\"com.evtenix.sp2.lenovo\",\"productId\":\"gems\","
				+ "\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"u1\",\"purchaseToken\":\"" + token + "\"}";
	}

	/**
	 * SHA1withRSA over the data's default-charset bytes, Base64 encoded; the JSON here is ASCII.
	 */
	private static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return YxBase64.encode(signature.sign());
	}

	private static List<JSONObject> sent() throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			out.add(new JSONObject(item.msg.substring("Global.NativeCallBack ".length())));
		}
		return out;
	}

	private static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asserts the form the activity posts to /pay: msg=pay, cmd=4, the given signature,
	 * signed_data as Base64 of the purchase JSON, and gz_encode=1.
	 */
	private static void checkRequest(LocalServer.Request request, String data, String signature) throws Exception {
		Map<String, String> form = request.form();
		assertEquals("/pay", request.path);
		assertEquals("pay", form.get("msg"));
		assertEquals("4", form.get("cmd"));
		assertEquals(signature, form.get("signature"));
		assertEquals(data, new String(YxBase64.decode(form.get("signed_data"))));
		assertEquals("1", form.get("gz_encode"));
	}

	@Test
	public void withoutBillingServiceSetupFailsAndPayFails() throws Exception {
		PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
		assertTrue(logged("GGBaseAct", "Problem setting up in-app billing"));
		// Asserts that the activity copied its public key into the downloader service.
		assertEquals(activity.GetPublicKey(), UnityDownloaderService.BASE64_PUBLIC_KEY);
		activity.GGPay("gems", "u1");
		assertTrue(logged("GGBaseAct", "Error purchasing"));
		// A failed setup must start no buy flow and send nothing to Unity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, sent().size());
	}

	@Test
	public void paySuccessChecksThePurchaseWithTheServer() throws Exception {
		PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
		String data = purchase("t1");
		// "sig1" is not a real signature, yet the server still receives it, so this path passes
		// the signature on without checking it locally.
		String param = "{\"sd\":\"" + YxBase64.encode(data.getBytes()) + "\",\"st\":\"sig1\"}";
		activity.PaySuccess(new String[] { param });
		assertTrue(LocalServer.await(() -> ShadowLog.getLogsForTag("Unity").size() == 1));
		checkRequest(server.requests.get(0), data, "sig1");
		assertEquals("{\"method\":\"pay\",\"pay_success\":\"true\"}", sent().get(0).toString());

		server.answer = "{\"ret_val\":\"5\"}";
		activity.PaySuccess(new String[] { param });
		// After the refusal, the Unity message carries the signature and signed data back along
		// with pay_success "false".
		assertTrue(LocalServer.await(() -> ShadowLog.getLogsForTag("Unity").size() == 2));
		JSONObject refused = sent().get(1);
		assertEquals("false", refused.getString("pay_success"));
		assertEquals("sig1", refused.getString("signature"));
		assertEquals(data, new String(YxBase64.decode(refused.getString("signed_data"))));

		// Three bad inputs: sd that is not Base64, an empty array, and a missing st. settle then
		// shows that none of them produced a request or a message.
		activity.PaySuccess(new String[] { "{\"sd\":\"@@@\",\"st\":\"sig1\"}" });
		activity.PaySuccess(new String[0]);
		activity.PaySuccess(new String[] { "{\"sd\":\"" + YxBase64.encode(data.getBytes()) + "\"}" });
		LocalServer.settle();
		assertEquals(2, server.requests.size());
		assertEquals(2, sent().size());
	}

	@Test
	public void withBillingServiceOwnedPurchasesAndNewOnesAreCheckedAndConsumed() throws Exception {
		Billing billing = new Billing();
		String owned = purchase("owned");
		billing.ownedData.addAll(Arrays.asList(owned, purchase("forged")));
		// "forged" gets a signature over other text, so it fails verification against
		// GetPublicKey.
		billing.ownedSignatures.addAll(Arrays.asList(sign(owned), sign("something else")));
		Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = IabHelper.VENDING_PACKAGE;
		info.serviceInfo.name = "BillingService";
		// Resolving and binding the Play billing intent now reaches billing instead of failing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(IabHelper.VENDING_PACKAGE, "BillingService"), billing);

		PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
		assertTrue(LocalServer.await(() -> ShadowLog.getLogsForTag("Unity").size() == 1));
		// The asserts show "owned" consumed twice and "forged" never, with a single server
		// request.
		assertTrue(LocalServer.await(() -> billing.consumed.size() == 2));
		assertEquals(Arrays.asList("owned", "owned"), billing.consumed);
		assertEquals(1, server.requests.size());
		checkRequest(server.requests.get(0), owned, sign(owned));
		assertEquals("true", sent().get(0).getString("pay_success"));

		activity.GGPay("gems", "u1");
		assertEquals("u1", billing.payload);
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(GGBaseAct.RC_REQUEST, buy.requestCode);

		String bought = purchase("bought");
		// Plays Google Play's result for the buy flow, with a valid signature.
		activity.onActivityResult(GGBaseAct.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought)
				.putExtra("INAPP_DATA_SIGNATURE", sign(bought)));
		assertTrue(LocalServer.await(() -> billing.consumed.contains("bought")));
		checkRequest(server.requests.get(1), bought, sign(bought));
		assertEquals(2, sent().size());
		assertEquals("true", sent().get(1).getString("pay_success"));

		String forged = purchase("forged2");
		// The signature of "bought" does not match "forged2": an error is logged, the server gets
		// no new request, and consumed grows only by the earlier "bought".
		activity.onActivityResult(GGBaseAct.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", forged)
				.putExtra("INAPP_DATA_SIGNATURE", sign(bought)));
		LocalServer.settle();
		assertTrue(logged("GGBaseAct", "Error purchasing"));
		assertEquals(2, server.requests.size());
		assertEquals(3, billing.consumed.size());
	}
}
