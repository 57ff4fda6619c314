/*
 * Builds paths under a deliveryman folder at the external storage root; mkdirs also makes missing
 * parents and leaves existing folders as they are.
 */
package com.cydavel.deliveryman.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * 外部存储下本应用目录中的子目录name，不存在时创建
     */
    public static File getNatureAppSubDir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "deliveryman" + File.separator + name);
        dir.mkdirs();
        return dir;
    }
}
