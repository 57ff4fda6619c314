/*
 * Does nothing while this app's notifications are enabled; otherwise shows one dialog that can
 * lead to their settings page.
 */
package com.cydavel.deliveryman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * 通知被关闭时提示用户，并打开本应用的通知设置
     */
    public static void checkNotificationPermissions(final Activity activity) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        // The package extra selects this app's page in the notification settings; the negative
        // button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("通知已关闭，将收不到新订单提醒，是否去打开？")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
                .show();
    }
}
