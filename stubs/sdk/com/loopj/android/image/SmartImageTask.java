// Stand-in for loopj's image loading task (own code): loads a WebImage off the UI thread and hands
// the bitmap to its view on the UI thread.
package com.loopj.android.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class SmartImageTask implements Runnable {
    public interface OnCompleteListener {
        void onComplete();
    }

    private final WebImage image;
    private final SmartImageView view;
    private final OnCompleteListener listener;

    SmartImageTask(WebImage image, SmartImageView view, OnCompleteListener listener) {
        this.image = image;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void run() {
        final Bitmap bitmap = image.getBitmap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.loaded(SmartImageTask.this, bitmap, listener);
            }
        });
    }
}
