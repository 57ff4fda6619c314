/*
 * Shows the web home page in a WebView, with the login token in the URL and a JavaScript bridge
 * named "android" whose getLogout removes the token and returns to MainActivity. While alive it is
 * registered with EventBus. setPush uploads the device token, account alias and token to the
 * server once, and each push notification event reloads the page. It also asks for storage
 * permission and starts the update check.
 */
package com.cydavel.deliveryman;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ccom.aglhz.mall.deliveryman.R;

import com.cydavel.deliveryman.event.UmengNotificationEvent;
import com.cydavel.deliveryman.event.UpdateUMengPushEvent;
import com.cydavel.deliveryman.utils.NotificationUtils;
import com.cydavel.deliveryman.utils.httputils.HttpCallBack;
import com.cydavel.deliveryman.utils.httputils.HttpClient;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WebActivity extends Activity {

    private WebView webView;
    private String mToken;
    private String mAccount;
    private boolean isAliasType;
    private PushAgent mPushAgent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        EventBus.getDefault().register(this);
        NotificationUtils.checkNotificationPermissions(this);
        mToken = getIntent().getStringExtra("token");
        isAliasType = getIntent().getBooleanExtra("isAliasType",true);
        webView = findViewById(R.id.webview);
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.addJavascriptInterface(new JavaScriptObject(this),"android");
        webView.loadUrl(ServiceApi.HEADAPI + "/mall/m/deliver/home.html?appType=2&token="+mToken);
		// Returning true after loadUrl keeps every link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
        webView.setWebChromeClient(new WebChromeClient());

        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        // Passing null makes setPush use the device token saved in preferences. If registration
        // has not finished yet, the later UpdateUMengPushEvent calls it again with the event's
        // token.
        setPush(null);
        checkPermissions();
        new AppUpdate(this).getVersionInfo();
    }

    private void checkPermissions(){
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

    }
    /**
     * Cleared only after a non-empty device token has been sent, so the upload and alias add
     * happen at most once for each activity instance.
     */
    private boolean isFrist = true;
    @Subscribe
    public void setPush(UpdateUMengPushEvent event) {
        if (isFrist){
            SharedPreferences info = getSharedPreferences("info", MODE_PRIVATE);
            String deviceToken = info.getString("device_token", null);
            // A token carried by the event is used instead of the stored one.
            if (event!=null){
                deviceToken = event.getDeviceToken();
            }
            if (!TextUtils.isEmpty(deviceToken)){
                String url = ServiceApi.HEADAPI + "/mall/deliver/updateUMengParams.do";
                mAccount = info.getString("account", null);
                HashMap<String,String> hashMap = new HashMap<String,String>();
                hashMap.put("token",mToken);
                hashMap.put("deviceToken",deviceToken);
                hashMap.put("alias",mAccount);
                hashMap.put("aliasType", MyApplication.AliasType);
                HttpClient.post(url, hashMap, new HttpCallBack<Object>() {

                    @Override
                    public void onSuccess(String resultStr) {
                        super.onSuccess(resultStr);
                    }
                });
                // The alias is added to the push agent only when an account is saved, although the
                // server request is sent either way.
                if (mAccount != null) {
                    mPushAgent.addAlias(mAccount, MyApplication.AliasType, new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            Log.i("isS", "isSuccess:" + isSuccess + "," + message);
                            if (isSuccess) {
                                System.out.println("Success");
                            }
                        }
                    });
                }
                isFrist = false;
            }
        }
    }

    /**
     * Back moves through the WebView history first. On the first page it finishes the activity and
     * still passes the key on to super.
     */
    public  boolean  onKeyDown(int keyCode, KeyEvent event){
        if (keyCode  == KeyEvent.KEYCODE_BACK ){
            if (webView.canGoBack()){
                webView.goBack();
                return  true ;
            }else {
                finish();
            }
        }
        return   super .onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe
    public void onEventUmengNotification(UmengNotificationEvent event){
        webView.reload();
    }
    public class JavaScriptObject {
        private Activity mActivity;

        public JavaScriptObject(Activity activity){
            mActivity = activity;
        }
        /*** 此方法为java注入到JS的对象，如果需要JS调用请使用如下方法***/
        /*** Webview 将获取到这个方法用于交互****/
        @JavascriptInterface
        public void getLogout() {
            // The token is removed and MainActivity opened inside the alias-removal callback,
            // whatever isSuccess is. Only the token is removed and the account stays saved, so
            // MainActivity's checkLogin skips the server check and shows the login form.
            mPushAgent.removeAlias(mAccount, MyApplication.AliasType, new UTrack.ICallBack() {
                @Override
                public void onMessage(boolean isSuccess, String message) {
                    SharedPreferences info = mActivity.getSharedPreferences("info", MODE_PRIVATE);
                    info.edit().remove("token").commit();
                    Intent intent = new Intent(mActivity,MainActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
            });

        }

    }

}
