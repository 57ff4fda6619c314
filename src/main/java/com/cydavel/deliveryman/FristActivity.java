/*
 * Splash screen that opens MainActivity after 4 seconds and then finishes itself. If an account
 * was saved at an earlier login, it first removes that account's push alias, which WebActivity
 * adds again once it has a device token.
 */
package com.cydavel.deliveryman;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ccom.aglhz.mall.deliveryman.R;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

public class FristActivity extends Activity{
	private PushAgent mPushAgent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frist);
		SharedPreferences info = getSharedPreferences("info", MODE_PRIVATE);
		String account = info.getString("account", null);
		if (!TextUtils.isEmpty(account)){
			mPushAgent = PushAgent.getInstance(this);
			mPushAgent.onAppStart();
			mPushAgent.removeAlias(account,MyApplication.AliasType, new UTrack.ICallBack() {
				@Override
				public void onMessage(boolean isSuccess, String message) {

				}
			});
		}
		// The delayed message reaches mHandler, which switches to MainActivity. onDestroy removes
		// the message, so leaving the splash early does not open MainActivity later.
		mHandler.sendEmptyMessageDelayed(ACTIONMAINACTIVITY,4000);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeMessages(ACTIONMAINACTIVITY);
		super.onDestroy();
	}

	/**
	 * 进入主页面
	 * */
	public void onEventEnterMainActivity() {
		Intent intent = new Intent(FristActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public static final int ACTIONMAINACTIVITY = 0;
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ACTIONMAINACTIVITY) {
				onEventEnterMainActivity();
			}

		}

	};

}
