package com.alvetec.mahjong.tdh.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alvetec.mahjong.tdh.MainActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import wxapiserver.WXApiServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	/**
	 * There is one server per test instance, so access and refresh tokens never carry over between
	 * tests; login codes are kept in a static set.
	 */
	private final WXApiServer server = new WXApiServer();
	private MainActivity activity;

	/** Calls loginToWX() from another thread, as the engine does, while this main thread plays the system's part. */
	public static String login(final MainActivity activity) throws InterruptedException {
		// A one-element array lets the Runnable hand back its answer; seeing isAlive() return
		// false makes the thread's write visible here.
		final String[] result = new String[1];
		Thread engine = new Thread(new Runnable() {
			public void run() {
				result[0] = activity.loginToWX();
			}
		});
		engine.start();
		while (engine.isAlive()) {
			// Each pass runs the queued main-thread work, then opens any WXEntryActivity the stub
			// started, so the answer carried in its intent is handled while loginToWX is still
			// waiting.
			shadowOf(Looper.getMainLooper()).idle();
			openWXEntryActivity(activity);
			Thread.sleep(10);
		}
		return result[0];
	}

	/** Opens the WXEntryActivity that WeChat started, if it did, and says whether it finished. */
	static boolean openWXEntryActivity(MainActivity activity) {
		// getNextStartedActivity consumes the intent, so each activity is opened once; only
		// create() runs, and true means the activity finished itself during create.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null && Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing();
	}

	@Before
	public void setUp() throws Exception {
		MainActivity.API_URL = server.start();
		// sentReq is static, so a request from an earlier test would otherwise still be seen here.
		WXAPIFactory.sentReq = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.SetWXParams("wx-app", "wx-secret", "snsapi_userinfo", "state");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginReturnsTheUserInfoWithIssuedTokens() throws Exception {
		JSONObject user = new JSONObject(login(activity));
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		// The nickname matches WXApiServer's userinfo answer, which uses the first 8 characters of
		// the openid; 36 is the length of a UUID string, which the server issues as tokens.
		assertEquals("user " + user.getString("openid").substring(0, 8), user.getString("nickname"));
		assertEquals(36, user.getString("access_token").length());
		assertEquals(36, user.getString("refresh_token").length());
		assertEquals("7200", user.getString("expires_in"));
	}

	@Test
	public void deniedAndCancelledShowTheirToastAndReturnNothing() throws Exception {
		activity.SetLoginWXTimeOut(1);
		// The stub applies nextAuthErrCode to the next login request only and then resets it to
		// ERR_OK, so it is set again before each login.
		WXAPIFactory.nextAuthErrCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		assertEquals("", login(activity));
		assertEquals("您已拒绝授权", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.nextAuthErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		assertEquals("", login(activity));
		assertEquals("您已取消授权", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshTokenOfALoginGivesANewAccessToken() throws Exception {
		JSONObject user = new JSONObject(login(activity));
		MainActivity.REFRESH_TOKEN = user.getString("refresh_token");
		// A new activity has none of the first one's state, so the refresh rests on the static
		// REFRESH_TOKEN and the server's record of it.
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
		JSONObject refreshed = new JSONObject(relaunched.refreshAccessToken());
		assertEquals(user.getString("openid"), refreshed.getString("openid"));
		// The server keeps the openid bound to the refresh token and issues a fresh access token
		// on each refresh.
		assertNotEquals(user.getString("access_token"), refreshed.getString("access_token"));
	}

	@Test
	public void tokenCheckSaysValidOnlyForAnIssuedToken() throws Exception {
		// Before any login the server knows no token and answers 40001; after login the check
		// passes with 0.
		assertEquals(40001, new JSONObject(activity.isAccessTokenValid()).getInt("errcode"));
		login(activity);
		assertEquals(0, new JSONObject(activity.isAccessTokenValid()).getInt("errcode"));
	}

	@Test
	public void webPageShareReachesWeChat() {
		activity.sharedToWx("http://example.org/room/7", 1, "Room 7", "Join us");
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReq;
		assertEquals("http://example.org/room/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("Room 7", req.message.title);
		assertEquals("Join us", req.message.description);
		assertEquals(1, req.scene);
		// The share's answer comes back through WXEntryActivity, which is expected to finish as
		// soon as it is created.
		assertTrue(openWXEntryActivity(activity));
	}

	/**
	 * A 640x360 source must give a 160x90 thumbnail whose bytes begin with the PNG signature.
	 */
	private static void assertThumbnail(byte[] thumbData) {
		Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
		assertEquals(160, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(thumbData, 4));
	}

	@Test
	public void imageFileShareCarriesItsPathAndAThumbnail() throws Exception {
		String path = activity.getCacheDir() + "/shot.png";
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		activity.shareImgToWx(path, 0);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReq;
		assertEquals(path, ((WXImageObject) req.message.mediaObject).imagePath);
		assertThumbnail(req.message.thumbData);
		assertTrue(openWXEntryActivity(activity));
	}

	@Test
	public void bitmapShareCarriesTheImageAndAThumbnail() {
		activity.shareImgBinToWx(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888), 1);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReq;
		byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
		assertEquals(640, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertThumbnail(req.message.thumbData);
	}

	@Test
	public void missingOrUndecodableImageFileShowsTheToastAndSendsNothing() throws Exception {
		activity.shareImgToWx("/nowhere/shot.png", 0);
		// The toast text starts with a space and names the path that failed.
		assertEquals(" path = /nowhere/shot.png", ShadowToast.getTextOfLatestToast());
		String path = activity.getCacheDir() + "/notes.txt";
		FileOutputStream out = new FileOutputStream(path);
		out.write("not an image".getBytes());
		out.close();
		// Robolectric's ShadowBitmapFactory decodes any bytes by default; with this turned off,
		// the text file really fails to decode and reaches the same toast.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity.shareImgToWx(path, 0);
		assertEquals(" path = " + path, ShadowToast.getTextOfLatestToast());
		// Neither failed share reached WeChat, since setUp cleared sentReq.
		assertNull(WXAPIFactory.sentReq);
	}
}
