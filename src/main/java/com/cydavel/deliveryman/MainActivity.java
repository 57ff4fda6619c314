/*
 * Login screen. On start it sends any saved token to loginCheck and goes straight to WebActivity
 * if the server returns code 200. Otherwise the account and password entered are posted to the
 * login endpoint, and on code 200 the token and account are saved in the "info" preferences before
 * WebActivity opens. Both successful paths finish this activity, so Back does not return here.
 */
package com.cydavel.deliveryman;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ccom.aglhz.mall.deliveryman.R;

import com.cydavel.deliveryman.module.LoginBean;
import com.cydavel.deliveryman.utils.httputils.HttpCallBack;
import com.cydavel.deliveryman.utils.httputils.HttpClient;
import com.cydavel.deliveryman.utils.httputils.ResultBean;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    private Button btLogin;
    private EditText etUserName ,etPassWord;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkLogin runs before the layout is set. Its request is asynchronous, so the form still
        // appears and is left behind only when the check succeeds.
        checkLogin();
        setContentView(R.layout.activity_main);
        btLogin = findViewById(R.id.bt_login);
        etUserName = findViewById(R.id.et_username);
        etPassWord = findViewById(R.id.et_password);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("account",etUserName.getText().toString());
                hashMap.put("pwd",etPassWord.getText().toString());
                HttpClient.post(ServiceApi.HEADAPI + "/mall/deliver/login.do", hashMap, new HttpCallBack<LoginBean>() {
                    @Override
                    public void onSuccess(ResultBean<LoginBean> result) {
                        super.onSuccess(result);
                        LoginBean bean = result.getBean();
                        // Any code other than 200 shows the server's message, or a default
                        // login-failed text when that message is empty.
                        if (bean.getOther().getCode() == 200) {
                            SharedPreferences info = getSharedPreferences("info", MODE_PRIVATE);
                            // commit writes synchronously, so the token and account are stored
                            // before WebActivity reads the account and before FristActivity reads
                            // it on a later launch.
                            info.edit().putString("token", bean.getData().getToken()).putString("account",etUserName.getText().toString()).commit();
                            updateAlias(bean);
                        } else {
                            String msg = bean.getOther().getMessage();
                            if (TextUtils.isEmpty(msg)) {
                                msg = "登录失败";
                            }
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String result) {
                        super.onFailure(result);
                        Toast.makeText(MainActivity.this, "请检查你的网络", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a saved token. A network failure only shows a toast and leaves the
     * login form in place.
     */
    private void checkLogin(){
        SharedPreferences info = getSharedPreferences("info", MODE_PRIVATE);
        final String token = info.getString("token", null);
        if (!TextUtils.isEmpty(token)){
            HashMap<String,String> hashMap = new HashMap<>();
            hashMap.put("token",token);
            HttpClient.post(ServiceApi.HEADAPI + "/mall/deliver/loginCheck.do",hashMap,new HttpCallBack<LoginBean>(){
                @Override
                public void onSuccess(ResultBean<LoginBean> result) {
                    super.onSuccess(result);
                    LoginBean bean = result.getBean();
                    if (bean.getOther().getCode() == 200){
                        actionWebActivity(token,null);
                    }
                }

                @Override
                public void onFailure(String result) {
                    super.onFailure(result);
                    Toast.makeText(MainActivity.this, "请检查你的网络", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * An empty alias from the server passes the bean, so isAliasType becomes true. A non-empty
     * alias passes null, so it becomes false.
     */
    private void updateAlias(LoginBean bean) {
        if (TextUtils.isEmpty(bean.getData().getAlias())){
            actionWebActivity(bean.getData().getToken(),bean);
        }else {
            actionWebActivity(bean.getData().getToken(),null);
        }

    }

    /**
     * isAliasType is true only when a bean is given, and checkLogin always passes null.
     */
    private void actionWebActivity(String token,LoginBean bean) {
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("isAliasType",bean!=null);
        startActivity(intent);
        finish();
    }
}
