// Stand-in for loopj's web image source (own code): fetches the URL's bytes over HTTP and decodes them.
package com.loopj.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImage {
    private final String url;

    public WebImage(String url) {
        this.url = url;
    }

    /** The decoded image, or null when the URL cannot be fetched or decoded. */
    public Bitmap getBitmap() {
        // No cache here, unlike loopj's WebImage: every call fetches the URL again.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                byte[] bytes = out.toByteArray();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
