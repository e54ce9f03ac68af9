/*
 * Connects the game to the Lenovo game SDK for login, payment and quitting. Login results travel
 * from the SDK callback through myHandler to the game as JSON via YxTool.sendMsgToGame. Only a
 * successful payment is reported back to the game.
 */
package com.evtenix.sp2.lenovo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.id.pay.sample.data.Config;
import com.lenovo.lsf.gamesdk.LenovoGameApi;
import com.yx.extend.YxBaseAct;
import com.yx.extend.YxTool;

import org.json.JSONException;
import org.json.JSONObject;

public class YxActivity extends YxBaseAct {
	public static final String TAG = "YxActivity";

	@Override
	public String getFlurryKey() {
		return "YOUR_FLURRY_KEY";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised when the activity is created, before any login, pay or quit call.
		LenovoGameApi.doInit(this, "YOUR_LENOVO_APP_ID");
	}
	
	/**
	 * The Handler is created with the activity, so it is bound to that thread's looper;
	 * handleMessage runs there whichever thread posts to it.
	 */
	private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOGIN_AUTO_ONEKEY:// auto login finished, forward the token to the game
            	JSONObject tempJson = new JSONObject();
        		try {
            		tempJson.put("method", "login");
    				// The token and plat_id fields both carry the data string from the auto-login
    				// callback.
    				tempJson.put("token", msg.obj.toString());
    				tempJson.put("plat_id", msg.obj.toString());
    				YxTool.sendMsgToGame(tempJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		break;
            	
            }
        }
	};

	@Override
	protected void login(JSONObject json) {
		PlatLogin();
	}
	
    /**
     * PlatLogin posts this code and myHandler handles it.
     */
    private static final int MSG_LOGIN_AUTO_ONEKEY = 2;
	public void PlatLogin() {
		LenovoGameApi.doAutoLogin(YxActivity.this, new LenovoGameApi.IAuthResult() {
			@Override
			public void onFinished(boolean ret, String data) {
				Message msg = new Message();
				msg.what = MSG_LOGIN_AUTO_ONEKEY;
				msg.obj = data;
				// A failed login is only logged, so the game gets no reply.
				if (ret) {
					myHandler.sendMessage(msg);
				} else {
					Log.i(Config.TAG, "login fail");
				}
			}
		});
	}

	@Override
	public void pay(JSONObject json) throws JSONException {
		Log.e("YxActivity", json.toString());
		String itemId = json.getString("item_id");//道具ID
		json.getString("item_name");//道具名称
		double dollor = json.getDouble("price");
		// The cast truncates, so a price of 6.5 becomes 6 and is sent as 600 fen.
		int rmb = (int)(dollor);
		String userId = json.getString("user_id");//用户ID
		String productid = json.getString("product_id");//联想商品ID

		LenovoGameApi.GamePayRequest payRequest = new LenovoGameApi.GamePayRequest();
		payRequest.addParam("notifyurl", "");
		payRequest.addParam("appid", "YOUR_LENOVO_APP_ID");
		payRequest.addParam("waresid", productid);
		payRequest.addParam("exorderno", "sample" + System.currentTimeMillis());
		// 价格以分为单位，例如支付1元时值为100
		payRequest.addParam("price", rmb * 100);

		// User and item ids are joined with an underscore, for example user 42 and item 7 give
		// "42_7".
		payRequest.addParam("cpprivateinfo", userId+"_"+itemId);

		LenovoGameApi.doPay(YxActivity.this,
				"YOUR_RSA_PRIVATE_KEY",
				payRequest, new LenovoGameApi.IPayResult()
				{
					@Override
					public void onPayResult(int resultCode, String signvalue,
							String resultInfo) {// 支付结果返回
						// Code 1001 counts as paid and sends pay_success to the game. Code 1003 is
						// treated as a cancel, and any other code as a failure; both only show a
						// toast and log.
						if (1001 == resultCode) {
							JSONObject json = new JSONObject();
		        			try {
		        				json.put("pay_success", "true");
		        				json.put("method", "pay");
								YxTool.sendMsgToGame(json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (1003 == resultCode) {
							Toast.makeText(YxActivity.this,
									"sample:取消支付", Toast.LENGTH_SHORT).show();
							Log.e(Config.TAG, "return cancel");
						} else {
							Toast.makeText(YxActivity.this,
									"sample:支付失败", Toast.LENGTH_SHORT).show();
							Log.e(Config.TAG, "return Error");
						}

					}

				});
	}
	
	@Override
	public void pay(String[] param) {
		
	}

	@Override
	public void platExit(JSONObject json) {

		LenovoGameApi.doQuit(YxActivity.this, new LenovoGameApi.IQuitCallback() {

						@Override
						public void onFinished(String data) {
							// Once the quit flow finishes, exit is called with an empty array,
							// whatever data the flow returns.
							String[] param = {};
							exit(param);
						}
					});
	}
	
}
