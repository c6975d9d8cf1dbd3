/*
 * Offers a blocking download that streams a URL into a folder. downLoadFileByTask hands the same
 * arguments to a DownLoadTask on an executor, which reports to the listener.
 */
package com.prisavel.app.car.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads chat files into a folder; results are {"down_success", path} or {"down_fail", reason}.
 */
public class HTTPDownloadUtil {

    public static String[] downloadFile(String url, String saveDir) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 returns down_fail with the code and reason phrase, such as
            // "404 Not Found". Nothing is written in that case.
            if (conn.getResponseCode() != 200) {
                return new String[]{"down_fail", conn.getResponseCode() + " " + conn.getResponseMessage()};
            }
            // The file name is the text after the last slash of the URL, so a URL ending in
            // /chat/a.jpg is saved as a.jpg. An existing file with that name is overwritten.
            File file = new File(saveDir, url.substring(url.lastIndexOf('/') + 1));
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return new String[]{"down_success", file.getAbsolutePath()};
        } finally {
            // IOExceptions reach the caller, and the connection is released on every path.
            conn.disconnect();
        }
    }

    public static void downLoadFileByTask(String url, String saveDir, DownloadListener listener) {
        DownLoadTask.newInstance(url, saveDir, listener).executeOnExecutor();
    }
}
