/*
 * Receives the result of an authorization request from the SDK, trades the returned code for
 * tokens and a user profile over HTTP, and broadcasts the outcome to this app's own package before
 * closing. onCreate hands the launching intent to the SDK, which calls onResp. A granted request
 * starts a worker thread that runs getToken, whose synchronous HttpClient callback calls
 * getUserInfo. The final broadcast is posted back through mHandler. Denial or cancellation skips
 * the network and broadcasts at once.
 */
package com.alvetec.mahjong.tdh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alvetec.mahjong.tdh.MainActivity;
import com.alvetec.mlike.android.http.HttpClient;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private HttpClient mHttpClient;
	private IWXAPI mIwxapi;
	private Handler mHandler;
	private String mOpenId = null;
	private String mAccessToken = null;
	public String mUserInfo = null;
	private String mRefreshToken = null;
	public String mExpires = null;
	
	/**
	 * Broadcast as "code": 0 granted, 1 cancelled, 2 denied; any other SENDAUTH error code leaves
	 * it at -1, and that value goes out unchanged.
	 */
	private int code = -1;
	private String wxCode = null;
	public static final int REQUEST_CODE=65537;
	public static final int RESULT_CODE=65538;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHttpClient = new HttpClient();
		// Bound to the looper of the thread running onCreate, so runnables posted from the network
		// thread run back on that thread.
		mHandler = new Handler();

		mIwxapi = WXAPIFactory.createWXAPI(this, MainActivity.APP_ID, true);
		// Dispatches the intent to onReq or onResp; without this call no response is processed.
		mIwxapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}
	
	public void onResp(BaseResp resp) {
		Bundle bundle = new Bundle();
		switch (resp.getType()) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				System.out.println("用户拒绝授权");
				code = 2;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				System.out.println("用户取消授权");
				code = 1;
				break;
			case BaseResp.ErrCode.ERR_OK:
				System.out.println("用户同意授权");
				// The cast holds because the type is COMMAND_SENDAUTH, and the code is read only
				// on the success path.
				wxCode = ((SendAuth.Resp) resp).code;
				code = 0;
				break;
			}
			// Any non-zero result is broadcast at once with null ids and empty user info.
			if (code == 0)
				branchGetToken(wxCode);
			else
				resultToMain(code, null, null, "");
			break;
		// Share responses need no follow-up, so the activity just closes.
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
			finish();
			break;

		}
		
	}
	
	private String getToken(String code) {
		String get_request_url = MainActivity.API_URL + "/sns/oauth2/access_token?appid="
				+ MainActivity.APP_ID
				+ "&secret="
				+ MainActivity.SECRET
				+ "&code="
				+ code
				+ "&grant_type=authorization_code";
	
		// HttpClient.get runs the request on this thread and calls the listener before it returns,
		// so on success respStr is already set when the return below runs.
		mHttpClient.get(get_request_url, null, new HttpClient.HttpListener() {

			@Override
			public void success(int flag, String responseStr) {
				System.out.println("access token response received");
				mOpenId = getOpenid(responseStr);
				mAccessToken = getAccessToken(responseStr);
				mRefreshToken = getJsonValue(responseStr, "refresh_token");
				mExpires = getJsonValue(responseStr, "expires_in");
				respStr = responseStr;
				// Chains straight into the profile request on the same worker thread.
				getUserInfo(wxCode, mOpenId,mAccessToken,mRefreshToken,mExpires);

			}

			@Override
			public void failed(int error_code) {

			}
		});
		return respStr;
	}
	
	public String respStr = null;
	
	public String getUserInfo(final String wxCode,final String openid,final String accessToken,final String refreshToken,final String expires) {
		String get_request_url = MainActivity.API_URL + "/sns/userinfo?access_token="
				+ accessToken
				+ "&openid=" + openid;

		mHttpClient.get(get_request_url, null, new HttpClient.HttpListener() {

			@Override
			public void success(int flag, String responseStr) {
				System.out.println("responstr is " + responseStr);
				try {
					// Adds the token fields to the profile JSON, so a response like {"openid":...}
					// also carries access_token, refresh_token and expires_in for the receiver.
					JSONObject jsonObject = new JSONObject(responseStr);
					jsonObject.put("access_token", accessToken);
					jsonObject.put("refresh_token", refreshToken);
					jsonObject.put("expires_in", expires);
					mUserInfo = jsonObject.toString();
					// Posts so that the broadcast and finish() run on mHandler's thread rather
					// than the worker thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							resultToMain(code, wxCode,openid,mUserInfo);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int error_code) {

			}
		});
		return mUserInfo;
	}
	
	private String getOpenid(String json) {
		String openid = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			openid = jsonObject.getString("openid");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return openid;
	}

	/**
	 * Returns null and prints a stack trace when the text is not JSON or lacks the key; getOpenid
	 * and getAccessToken follow the same pattern with fixed keys.
	 */
	private String getJsonValue(String json, String keyName) {
		String value = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			value = jsonObject.getString(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	private String getAccessToken(String json) {
		String accessToken = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			accessToken = jsonObject.getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return accessToken;
	}

	private void branchGetToken(final String code) {
		// Keeps the network calls off the calling thread; this thread runs getToken and, through
		// it, getUserInfo.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getToken(code);
			}
		}).start();

	}
	
	private void resultToMain(int code,final String wxCode,final String openid,final String userInfo) {
		Intent intent = new Intent();
		intent.setAction(MainActivity.OPENID_ACTION);
		// Limits delivery of the broadcast to this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra("code", code);
		intent.putExtra("openid", openid);
		intent.putExtra("wxcode", wxCode);
		// An empty user info string is replaced by a fixed marker value, so the extra is never
		// empty.
		if(userInfo.isEmpty()){
			intent.putExtra("userinfo", "0000");
		}else{
			intent.putExtra("userinfo", userInfo);
		}
		sendBroadcast(intent);
		// Closes the activity after every SENDAUTH outcome that reaches this point.
		finish();
	}
}
