/*
 * Decodes a picture file either at full size or down-sampled by a power of two, measuring its size
 * first so that no side exceeds the limit.
 */
package com.prisavel.app.car.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding of pictures stored on the device.
 */
public class BitmapUtil {

    /**
     * The picture at path; with maxSide above 0 it is sampled down (by powers of two) until
     * neither side exceeds maxSide, with -1 (or 0) it is decoded whole. Null when it cannot be
     * decoded.
     */
    public static Bitmap getBitmapFromSdcard(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSide > 0) {
            // The first pass reads only the dimensions, with no pixels, into outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // A 3000x2000 picture with maxSide 1000 tries 1 (3000), then 2 (1500), then stops at 4
            // (750x500). If the size cannot be read, both dimensions are -1 and the loop stays at
            // 1.
            while (options.outWidth / sample > maxSide || options.outHeight / sample > maxSide) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
