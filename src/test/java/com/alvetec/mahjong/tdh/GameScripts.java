package com.alvetec.mahjong.tdh;

import android.graphics.Bitmap;

import com.alvetec.mahjong.tdh.wxapi.WXEntryActivityTest;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wxapiserver.WXApiServer;

/** The start: plays the game scripts' part, calling MainActivity as the engine's C# does, and prints each answer. */
@RunWith(RobolectricTestRunner.class)
public class GameScripts {
	@Test
	public void run() throws Exception {
		WXApiServer server = new WXApiServer();
		// start() binds a loopback port chosen by the OS and returns its base URL, which is put in
		// MainActivity.API_URL before the activity is built.
		MainActivity.API_URL = server.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.SetWXParams(System.getProperty("wx.appid", "wx-app"), System.getProperty("wx.secret", "wx-secret"),
				"snsapi_userinfo", "game");
		activity.SetLoginWXTimeOut(10);
		String user = WXEntryActivityTest.login(activity);
		System.out.println("loginToWX: " + user);
		// As in WXEntryActivityTest, the static REFRESH_TOKEN is filled from the login answer
		// before refreshAccessToken is called.
		MainActivity.REFRESH_TOKEN = new JSONObject(user).getString("refresh_token");
		System.out.println("refreshAccessToken: " + activity.refreshAccessToken());
		System.out.println("isAccessTokenValid: " + activity.isAccessTokenValid());

		activity.sharedToWx(System.getProperty("share.url", "http://127.0.0.1/room/1"), 0, "Room 1", "Join my table");
		// The WXAPIFactory stub keeps the last request it was handed in the static sentReq; the
		// casts hold only if sharedToWx sent a web page message.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReq;
		System.out.println("sharedToWx sent: " + ((WXWebpageObject) req.message.mediaObject).webpageUrl + ", " + req.message.title + ", " + req.message.description + ", scene " + req.scene);
		String image = System.getProperty("share.image", activity.getCacheDir() + "/shot.png");
		// Only when share.image is not set is a 320x180 PNG written to the default cache path, so
		// the share reads a real file.
		if (System.getProperty("share.image") == null) {
			FileOutputStream out = new FileOutputStream(image);
			Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// Cleared so that a null afterwards means shareImgToWx sent nothing, as happens for a file
		// that is missing or cannot be decoded.
		WXAPIFactory.sentReq = null;
		activity.shareImgToWx(image, 1);
		req = (SendMessageToWX.Req) WXAPIFactory.sentReq;
		System.out.println("shareImgToWx sent: " + (req == null ? "nothing" : req.message.thumbData.length + " bytes of thumbnail, scene " + req.scene));

		activity.setAudioSavePath(System.getProperty("audio.path", activity.getCacheDir() + "/voice.3gp"));
		activity.startRecorder();
		activity.stopRecorder();
		System.out.println("getBatteryState: " + activity.getBatteryState());
		System.out.println("getNetType: " + activity.getNetType());
		System.out.println("getSignalStrength: " + activity.getSignalStrength());
		activity.setAutoRotation();
		System.out.println("setAutoRotation: requested orientation " + activity.getRequestedOrientation());
		activity.QuitActivity();
		System.out.println("QuitActivity: finishing " + activity.isFinishing());
		server.stop();
	}
}
