/*
 * Hands a file URI with the package-archive MIME type to whatever activity views it, and reports a
 * missing handler as false.
 */
package com.cydavel.deliveryman.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SystemUtils {

    /**
     * 安装apkPath处的安装包，返回是否已开始安装
     */
    public static boolean install(Context context, String apkPath) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return false;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context, such as the application, start the installer.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
