// Stand-in for xUtils 2 (not served): downloads a file over HTTP off the main thread and reports on it.
// autoResume and autoRename are taken but not acted on: the app deletes the target before each download.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    private final Handler mMain = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing, whereas xUtils 2 returns an HttpHandler through which the download can be
     * cancelled.
     */
    public void download(final String url, final String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        callBack.onStart();
        new Thread(() -> {
            final File file = new File(target);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                final long total = conn.getContentLength();
                long current = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                        final long done = current += n;
                        mMain.post(() -> callBack.onLoading(total, done, false));
                    }
                }
                mMain.post(() -> callBack.onSuccess(new ResponseInfo<>(file)));
            } catch (Exception e) {
                mMain.post(() -> callBack.onFailure(new HttpException(e.toString()), e.toString()));
            }
        }).start();
    }
}
