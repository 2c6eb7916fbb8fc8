package com.cyrotor.cces.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's answer to a login / binding request or a share. The login code is left in authCode for
 * the screen that asked (it takes it on resume and clears it).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/** The code of the last WeChat login or binding, null when none is waiting. */
	public static String authCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareUtils.getApi(this).handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		ShareUtils.getApi(this).handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				authCode = ((SendAuth.Resp) resp).code;
			}
		} else if (resp instanceof SendMessageToWX.Resp) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				ShareUtils.onShared(getApplicationContext());
			} else {
				ShareUtils.pendingShare = null;
			}
		}
		finish();
	}
}
