/*
 * Runs the Unity game and exposes methods for it to call: login and sharing through the WeChat
 * SDK, recording and playback via HahaAudioRecord, and device status. Login is split across
 * threads: loginToWX posts a message to mHandler, which sends the auth request, and then loginToWX
 * polls mUserInfo. mOpenidReceiver fills mUserInfo when the login result comes back as a
 * broadcast. Battery and Wi-Fi receivers cache their latest readings in fields, which the getters
 * return. SetWXParams must run before any login or share, because it creates mIwxapi.
 */
package com.alvetec.mahjong.tdh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.Toast;

import com.alvetec.mlike.android.http.HttpClient;
import com.alvetec.mlike.android.http.NetworkUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends UnityPlayerActivity {
	public static String APP_ID = null;
	public static String SECRET = null;
	public static String API_URL = "https://api.weixin.qq.com";
	public String SCOPE = null;
	public String STATE = null;
	public static final String OPENID_ACTION = "OPENID_ACTION_broadcast_receiver_hahamj";
	public static String REFRESH_TOKEN = "";
	private TelephonyManager mTelephonyManager = null;
	private HahaAudioRecord mAudioRecord;
	private static final int THUMB_SIZE_WIDTH = 160;
	private static final int THUMB_SIZE_HEIGHT = 90;
	private Button mButton = null;
	private Button mButtonShare = null;
	private IWXAPI mIwxapi = null;
	private HttpClient mHttpClient;
	private int mTimeout = 40;
	private String mWXCode = null;
	private String mOpenId = null;
	private String mAccessToken = null;
	public String mUserInfo = null;
	/**
	 * Starts at 100 and stays there until the first battery broadcast arrives.
	 */
	private int mPowerPercent = 100;
	/**
	 * Starts at 200 and stays there until the first Wi-Fi state broadcast arrives.
	 */
	private int mWifiLevel =200;
	private int mPhoneLevel = -50;

	/**
	 * Created on the main thread, so the auth request it sends in case 1000 runs on the main
	 * looper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {
				sendLoginRquestTOWX();
			}
				break;
			default:
				break;
			}
		}

	};
	
	public String mAccessTokenRefresh = null;
	public String mAccessTokenCheck = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioRecord = new HahaAudioRecord();
		mHttpClient = new HttpClient();
		registerBroadcast();
	}

	@Override
	public void onBackPressed() {
		runOnUiThread(new Runnable() {
			public void run() {
				mUnityPlayer.quit();
			}
		});
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBroadcast();
		stopRecorder();
		stopPlayRecord();
	}

	public void SetWXParams(String appid, String secret, String scope,
			String state) {
		APP_ID = appid;
		SECRET = secret;
		SCOPE = scope;
		STATE = state;
		// Replaces any earlier API instance and registers the app id with WeChat.
		mIwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true);// appId
		mIwxapi.registerApp(APP_ID);
	}

	public void SetLoginWXTimeOut(int seconds) {
		mTimeout = seconds;
	}

	/**
	 * Posts message 1000 so the auth request goes out on the main thread. It then checks mUserInfo
	 * every 100 ms, up to mTimeout * 10 times; with the default of 40 that is 400 checks, about 40
	 * seconds. The caller must not be the main thread, because the handler and mOpenidReceiver
	 * both need that thread to run. It returns "" on timeout; otherwise it returns the user info
	 * JSON and caches its access_token.
	 */
	public String loginToWX() {
		System.out.println("loginToWX=================");
		// Cleared first so a result left over from an earlier login does not end the loop at once.
		mUserInfo = null;
		mHttpClient = new HttpClient();
		Message message = mHandler.obtainMessage();
		message.what = 1000;
		message.sendToTarget();
		String result = "";
		for (int i = 0; i < mTimeout * 10; i++) {
			if (mUserInfo != null) {
				result = mUserInfo;
				mAccessToken = getJsonValue(mUserInfo, "access_token");
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public void sendLoginRquestTOWX() {
		System.out
				.println("sendLoginRquestTOWX, appid=" + APP_ID + "]]scope="
						+ SCOPE + "]]state=" + STATE);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = SCOPE;
		req.state = STATE;
		mIwxapi.sendReq(req);
	}

	/**
	 * Builds the refresh URL from APP_ID and the stored REFRESH_TOKEN. The HttpClient listener
	 * stores its response in mAccessTokenRefresh, and the method returns whatever that field holds
	 * when it returns.
	 */
	public String refreshAccessToken() {
		String get_request_url = API_URL + "/sns/oauth2/refresh_token?appid="
				+ APP_ID
				+ "&grant_type=refresh_token&refresh_token="
				+ REFRESH_TOKEN;
		System.out.println("refreshAccessToken url is " + get_request_url);
		mHttpClient.get(get_request_url, null, new HttpClient.HttpListener() {

			@Override
			public void success(int flag, String responseStr) {
				System.out.println("responstr is " + responseStr);
				mAccessTokenRefresh = responseStr;
			}

			@Override
			public void failed(int error_code) {

			}
		});
		return mAccessTokenRefresh;
	}
	
	/**
	 * Checks the cached access token and open id against the auth endpoint. The HttpClient
	 * listener stores its response in mAccessTokenCheck, and the method returns whatever that
	 * field holds when it returns.
	 */
	public String isAccessTokenValid()
	{
		String get_request_url =  API_URL + "/sns/auth?access_token="+mAccessToken +
				"&openid="+ mOpenId;
		System.out.println("isAccessTokenValid url is " + get_request_url);
		mHttpClient.get(get_request_url, null, new HttpClient.HttpListener() {

			@Override
			public void success(int flag, String responseStr) {
				System.out.println("responstr is " + responseStr);
				mAccessTokenCheck = responseStr;
			}

			@Override
			public void failed(int error_code) {

			}
		});
		
		return mAccessTokenCheck;
	}

	/**
	 * Shares a link with a title and description; scene picks the WeChat destination and is passed
	 * through unchanged.
	 */
	public void sharedToWx(String url, int scene, String title, String desp) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desp;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		mIwxapi.sendReq(req);
	}

	/**
	 * Encodes the bitmap as PNG. When needRecycle is true the bitmap is recycled after encoding,
	 * so the caller must not use it afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The full bitmap goes into the image object. A 160x90 copy is encoded as the thumbnail, and
	 * both bitmaps are then recycled.
	 */
	public void shareImgBinToWx(Bitmap bmp, int scene) {
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap
				.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
		bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scene;
		mIwxapi.sendReq(req);
	}

	public void shareImgToWx(String path, int scene) {
		File file = new File(path);
		Bitmap bmp = BitmapFactory.decodeFile(path);
		// A missing file or an undecodable image shows the path in a toast, and nothing is sent.
		if (!file.exists() || bmp == null) {
			Toast.makeText(this, " path = " + path, Toast.LENGTH_LONG).show();
			return;
		}
		// The full image goes by file path; only the 160x90 thumbnail is held in memory.
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(path);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		Bitmap thumbBmp = Bitmap
				.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
		bmp.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scene;
		mIwxapi.sendReq(req);
	}

	public void QuitActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				mUnityPlayer.quit();
				finish();
			}
		});
	}

	public void setAutoRotation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	public void setAudioSavePath(String audioPath) {
		mAudioRecord.SetAudioSavePath(audioPath);
	}

	public void stopRecorder() {
		mAudioRecord.stopRecord();
	}

	public void startRecorder() {
		mAudioRecord.startRecord();
	}

	public void initializeAudio() {
	}

	private void startPlayRecord() {
		mAudioRecord.playRecord();
	}

	private void stopPlayRecord() {
		mAudioRecord.stopPlayRecord();
	}
	
	public int getBatteryState(){
		return mPowerPercent;
	}

	public int getNetType() {
		return NetworkUtil.getCurrentNetworkType(MainActivity.this);
	}

	public int getSignalStrength() {
		// Returns the cached Wi-Fi level only when NetworkUtil reports type 1; any other type
		// gives 0.
		return (getNetType() == 1)?mWifiLevel:0;
	}

	/**
	 * Gives each request a unique transaction id: the type followed by the current millisecond
	 * clock, for example "img" plus the clock value.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private BroadcastReceiver mOpenidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int code = intent.getIntExtra("code", -1);
			mOpenId = intent.getStringExtra("openid");
			mWXCode = intent.getStringExtra("wxcode");
			switch (code) {
			case 0:
				String userinfo = intent.getStringExtra("userinfo");
				if (userinfo.equals("0000")) {
					Toast.makeText(MainActivity.this, "登陆失败",
							1000).show();
				} else {
					Toast.makeText(MainActivity.this, "登陆成功",
							1000).show();
					mUserInfo = userinfo;
				}
				break;
			case 1:
				Toast.makeText(MainActivity.this, "您已取消授权",
						1000).show();
				break;
			case 2:
				Toast.makeText(MainActivity.this, "您已拒绝授权",
						1000).show();
				break;

			default:
				break;
			}
		}
	};

	private BroadcastReceiver mPowerChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percent of the full scale. For example, level 37 with scale 50 gives
				// 3700 / 50 = 74.
				mPowerPercent = (level * 100) / scale;
			}
		}
		
	};
	private BroadcastReceiver mWifiChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			// RSSI is negative dBm and stored as its absolute value, so -65 becomes 65.
			int level=Math.abs(wifiManager.getConnectionInfo().getRssi());
			// Disabled, disabling and unknown states force 0. Any other state keeps the RSSI
			// value.
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
				level = 0;
				break;
			case WifiManager.WIFI_STATE_DISABLING:
				level = 0;
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				level = 0;
				break;
			}
			mWifiLevel = level;
		}
		
	};

	private String getJsonValue(String json, String keyName) {
		JSONObject jsonObject;
		String value = null;
		try {
			jsonObject = new JSONObject(json);
			value = jsonObject.getString(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(OPENID_ACTION);
		// The permission argument restricts this receiver to broadcasts from senders that hold
		// that permission.
		super.registerReceiver(mOpenidReceiver, filter, "com.alvetec.mahjong.tdh.permission.OPENID", null);
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		super.registerReceiver(mPowerChangedReceiver, batteryFilter);
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		super.registerReceiver(mWifiChangedReceiver, wifiFilter);
	}

	/**
	 * Unregisters all three receivers registered in registerBroadcast, which onCreate always
	 * calls.
	 */
	private void unregisterBroadcast() {
		super.unregisterReceiver(mOpenidReceiver);
		super.unregisterReceiver(mPowerChangedReceiver);
		super.unregisterReceiver(mWifiChangedReceiver);
	}
}
