// Stand-in for the push service SDK's agent (its cloud cannot be had here): keeps this install's device token
// and the aliases, answers on the main thread, and shows what the host hands to onMessageArrived.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static PushAgent sInstance;
    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Set<String> mAliases = new HashSet<>();
    private UmengMessageHandler mMessageHandler = new UmengMessageHandler();
    private int mNotificationId;

    private PushAgent(Context context) {
        mContext = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context gets a new agent, dropping the aliases and the message
        // handler; the real push SDK keeps a single agent per process.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PushAgent(app);
        }
        return sInstance;
    }

    // Statistics and settings of the cloud service: nothing to do without it.
    public void onAppStart() {
    }

    public void setDebugMode(boolean debug) {
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void setResourcePackageName(String packageName) {
    }

    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = mContext.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            // The token is made locally from a random UUID, while the real push SDK receives it
            // from its push service.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).commit();
        }
        final String deviceToken = token;
        mMain.post(() -> callback.onSuccess(deviceToken));
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        boolean ok = !TextUtils.isEmpty(alias);
        if (ok) {
            mAliases.add(type + ":" + alias);
        }
        answer(callback, ok);
    }

    public void removeAlias(String alias, String type, UTrack.ICallBack callback) {
        answer(callback, !TextUtils.isEmpty(alias) && mAliases.remove(type + ":" + alias));
    }

    private void answer(final UTrack.ICallBack callback, final boolean ok) {
        mMain.post(() -> callback.onMessage(ok, ok ? "success" : "alias not set"));
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void onMessageArrived(UMessage msg) {
        Notification notification = mMessageHandler.getNotification(mContext, msg);
        if (notification != null) {
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(++mNotificationId, notification);
        }
    }
}
