/*
 * Sets up shared services when the process starts. It constructs HttpClient and registers with the
 * Umeng push service. It stores the device token in the "info" preferences and posts it as an
 * UpdateUMengPushEvent for WebActivity.setPush. For each push notification it plays an alert sound
 * and posts an UmengNotificationEvent, which makes WebActivity reload.
 */
package com.cydavel.deliveryman;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import ccom.aglhz.mall.deliveryman.R;

import com.cydavel.deliveryman.event.UmengNotificationEvent;
import com.cydavel.deliveryman.event.UpdateUMengPushEvent;
import com.cydavel.deliveryman.utils.httputils.HttpClient;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import org.greenrobot.eventbus.EventBus;

public class MyApplication extends Application {
	/**
	 * The same alias type is used to add and remove the account alias and is sent to the server
	 * with the device token.
	 */
	public static String AliasType = "DeliverType";
	@Override
	public void onCreate() {
		super.onCreate();
		new HttpClient();

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(true);
		mPushAgent.setNotificationPlaySound(1);
		mPushAgent.setResourcePackageName("ccom.aglhz.mall.deliveryman");

		mPushAgent.register(new IUmengRegisterCallback() {

			@Override
			public void onSuccess(String deviceToken) {
				System.out.println(deviceToken);
				SharedPreferences info = getSharedPreferences("info", MODE_PRIVATE);
				// The saved token covers a WebActivity created after registration finished. The
				// event covers one that is already subscribed.
				info.edit().putString("device_token",deviceToken).commit();
				UpdateUMengPushEvent event = new UpdateUMengPushEvent();
				event.setDeviceToken(deviceToken);
				EventBus.getDefault().post(event);
			}

			@Override
			public void onFailure(String errorCode, String errorMessage) {
				System.out.println("register failed: " + errorCode + " ---  " + errorMessage);
			}
		});
		UmengMessageHandler messageHandler = new UmengMessageHandler(){
			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {

			}

			@Override
			public Notification getNotification(Context context, UMessage msg) {
				// Each notification creates its own MediaPlayer, which releases itself when
				// playback completes. The notification itself is still built by the default
				// handler.
				MediaPlayer mp = MediaPlayer.create(MyApplication.this, R.raw.soundfile2);
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();//报警音
				EventBus.getDefault().post(new UmengNotificationEvent());
				return super.getNotification(context, msg);
			}
		};
		mPushAgent.setMessageHandler(messageHandler);
	}
}
