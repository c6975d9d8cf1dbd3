// Stand-in for loopj's SmartImageView (own code): an ImageView that shows the image at the URL it is
// given once loaded; the complete listener runs after a bitmap was set. Only the latest request counts.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SmartImageView extends ImageView {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SmartImageView");
            t.setDaemon(true);
            return t;
        }
    });

    private SmartImageTask current;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        setImage(new WebImage(url));
    }

    public void setImage(WebImage image) {
        setImage(image, null);
    }

    public void setImage(WebImage image, SmartImageTask.OnCompleteListener listener) {
        // The earlier task is not cancelled as in loopj; loaded() just drops its late bitmap.
        current = new SmartImageTask(image, this, listener);
        LOADER.execute(current);
    }

    void loaded(SmartImageTask task, Bitmap bitmap, SmartImageTask.OnCompleteListener listener) {
        if (task != current || bitmap == null) return;
        setImageBitmap(bitmap);
        if (listener != null) listener.onComplete();
    }
}
