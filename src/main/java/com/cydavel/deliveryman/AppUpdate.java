/*
 * Checks the server for a newer build, asks the user whether to download it, saves the APK under
 * an app subdirectory while an ongoing notification shows progress, and hands the file to the
 * system installer only if its package name and signatures match the running app. getVersionInfo
 * starts the flow, and the dialog's confirm button creates an UpdateVersionListener whose download
 * callbacks call setNotification, setNotificationProgress and install in turn. The notification
 * fields of the outer class are filled in by setNotification from onStart and read by the later
 * callbacks.
 */
package com.cydavel.deliveryman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import ccom.aglhz.mall.deliveryman.R;

import com.cydavel.deliveryman.utils.FileUtils;
import com.cydavel.deliveryman.utils.SystemUtils;
import com.cydavel.deliveryman.utils.httputils.HttpCallBack;
import com.cydavel.deliveryman.utils.httputils.HttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class AppUpdate {

	private Activity mActivity;
	private static final int NOTIFICATION_ID = 108;
	/**
	 * Kept as fields so that each progress update changes the same RemoteViews and re-posts the
	 * same Notification object under NOTIFICATION_ID.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private RemoteViews contentView;
	private Notification notification;

	public AppUpdate(Activity activity){
		mActivity = activity;
	}

	/**
	 * The dialog appears only when the server's versionCode is strictly greater than the installed
	 * one: installed 5 and server 6 prompts, while 6 and 6 does nothing.
	 */
	public void getVersionInfo() {
		String url = ServiceApi.HEADAPI + "/mall/member/center/getLatestVersion.do?type=1&appName=ZYSApp";
		HttpClient.get(url, null, new HttpCallBack<Object>() {
			@Override
			public void onSuccess(String resultStr) {
				super.onSuccess(resultStr);
				try {
					// The response must contain a "data" object with versionCode, url and
					// versionName; a missing key throws and ends in the catch, which shows a toast
					// that the version lookup failed.
					JSONObject jsonData = new JSONObject(resultStr).getJSONObject("data");
					final int versionCode = jsonData.getInt("versionCode");
					PackageInfo info  = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
					int version = info.versionCode;
					if (version < versionCode) {
						// Cancel only closes the dialog. Confirm downloads from the url field with
						// backslashes removed, into a file named after the app name, then
						// versionName, then ".apk".
						new AlertDialog.Builder(mActivity)
								.setTitle("发现新版本是否下载更新？")
								.setCancelable(false)
								.setNegativeButton("取消", null)
								.setPositiveButton("确定", new UpdateVersionListener(jsonData.getString("url").replace("\\", ""),
										mActivity.getResources().getString(R.string.app_name) + jsonData.getString("versionName") + ".apk"))
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "获取版本号失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void install(String filePath) {
		if (!hasAppSignature(filePath)) {
			Toast.makeText(mActivity, "安装包校验失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(i);
	}

	/**
	 * Returns false if the archive can't be parsed, has no signatures, or has a different package
	 * name, and otherwise compares both signature arrays element by element and in order. A
	 * NameNotFoundException also gives false.
	 */
	private boolean hasAppSignature(String filePath) {
		try {
			PackageManager pm = mActivity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			return mActivity.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	 /**
	  * Holds the download URL and target file name for one confirmed update.
	  */
	 class UpdateVersionListener implements DialogInterface.OnClickListener {
		 String urlDown;
		 String apkName;

		 public UpdateVersionListener(String urlDown,String apkName) {
		 this.urlDown = urlDown;
		 this.apkName = apkName;
		 }

		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			// Any file already at the target path is deleted before the download starts.
			String apkUri = FileUtils.getNatureAppSubDir("apkFile").toString() + File.separator + apkName;
			File mfile = new File(apkUri);
			if (mfile.exists()) {
			mfile.delete();
			}
			  try {
				  mActivity.openFileOutput("apk.apk", Context.MODE_WORLD_READABLE + Context.MODE_WORLD_WRITEABLE).close();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
			HttpUtils http = new HttpUtils();
			http.download(urlDown, apkUri,true,true,new RequestCallBack<File>() {

				@Override
				public void onStart() {
					setNotification();
					Toast.makeText(mActivity, "下载中...", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {

					// With total 2,000,000 and current 500,000, the progress is 100.0 * 500000 /
					// 2000000 = 25.
					double allFileSize = (int) total;
					double downFile = (int) current;

					setNotificationProgress((int) (100.0 * downFile / allFileSize));
				}

				@Override
				public void onFailure(HttpException exception, String message) {
					// Removes the progress notification. If a file exists at the target path,
					// SystemUtils.install is tried only after hasAppSignature passes, because &&
					// short-circuits, and a toast says the package already exists. Otherwise a
					// toast says the download failed.
					mNotificationManager.cancel(NOTIFICATION_ID);
					File file = new File(apkUri);
					if (file.exists()) {
						if (hasAppSignature(apkUri) && SystemUtils.install(mActivity, apkUri)) {

						}
						Toast.makeText(mActivity, "安装包已存在", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mActivity, "安装包下载失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// install checks the signature again before the installer is opened.
					Toast.makeText(mActivity, "安装包下载成功", Toast.LENGTH_SHORT).show();
					mNotificationManager.cancel(NOTIFICATION_ID);
					install(apkUri);
				}
			});
		}

		 /**
		  * FLAG_ONGOING_EVENT keeps the notification from being swiped away, and the custom layout
		  * supplies the progress text and bar.
		  */
		 private void setNotification() {
			 mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			 mBuilder = new NotificationCompat.Builder(mActivity);
			 contentView = new RemoteViews(mActivity.getPackageName(), R.layout.numberprogressbar);
			 mBuilder.setContentTitle("安装包下载中")
					 .setTicker("安装包下载中")
					 .setPriority(Notification.PRIORITY_DEFAULT)
					 .setSmallIcon(R.drawable.icon);
			 notification = mBuilder.build();
			 notification.flags = Notification.FLAG_ONGOING_EVENT;
			 notification.contentView = contentView;
			 notification.icon = R.drawable.icon;
			 mNotificationManager.notify(NOTIFICATION_ID, notification);
		 }

		 /**
		  * Sets the percent text and a determinate bar with a maximum of 100. It then notifies
		  * again with the same id, which replaces the notification already shown.
		  */
		 private void setNotificationProgress(int progress) {
			 contentView.setTextViewText(R.id.tv_updata, String.valueOf(progress) + "%");
			 contentView.setProgressBar(R.id.notification_Progress, 100, progress, false);
			 mNotificationManager.notify(NOTIFICATION_ID, notification);

		 }
	  }

}
