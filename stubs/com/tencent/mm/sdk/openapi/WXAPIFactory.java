// Stand-in for the WeChat SDK (no registry serves this package) and the WeChat app behind it (a sign-in
// service, not rebuilt). sendReq keeps the request in sentReq and answers at once by starting the app's
// wxapi.WXEntryActivity: a login agrees with a fresh code from WXApiServer, unless a test's own call set
// nextAuthErrCode for it; a share succeeds. handleIntent reads that answer back for the handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import wxapiserver.WXApiServer;

public class WXAPIFactory {
	public static BaseReq sentReq = null;
	public static int nextAuthErrCode = BaseResp.ErrCode.ERR_OK;

	/**
	 * Unlike the WeChat SDK, this stub ignores appId and checkSignature; only the id given to
	 * registerApp lets sendReq act.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String mAppId = null;

			@Override
			public void registerApp(String appId) {
				mAppId = appId;
			}

			@Override
			public void sendReq(BaseReq req) {
				if (mAppId == null)
					return;
				sentReq = req;
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				if (req instanceof SendAuth.Req) {
					intent.putExtra("wx_type", ConstantsAPI.COMMAND_SENDAUTH);
					intent.putExtra("wx_errcode", nextAuthErrCode);
					if (nextAuthErrCode == BaseResp.ErrCode.ERR_OK)
						intent.putExtra("wx_code", WXApiServer.issueCode());
					nextAuthErrCode = BaseResp.ErrCode.ERR_OK;
				} else {
					intent.putExtra("wx_type", ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
					intent.putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
				}
				context.startActivity(intent);
			}

			@Override
			public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new SendMessageToWX.Resp();
				if (intent.getIntExtra("wx_type", 0) == ConstantsAPI.COMMAND_SENDAUTH) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				}
				resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
			}
		};
	}
}
