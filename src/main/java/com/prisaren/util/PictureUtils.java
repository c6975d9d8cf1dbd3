/*
 * Both getSmallBitmap versions decode twice: first only the bounds, then the pixels with an
 * inSampleSize from calculateInSampleSize. This way a large picture is never decoded at full size.
 * saveBitmap then writes the decoded result out.
 */
package com.prisaren.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Scaled-down decoding of chat pictures and saving them as JPEG before they are sent.
 */
public class PictureUtils {

    /**
     * Largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: a 4000x3000 picture asked for at 1000x750 tries 2 (2000x1500, fits) and 4
        // (1000x750, fits), then stops at 8 (500 < 1000) and returns 4. Sides already below the
        // request, or bounds left at -1 by a failed decode, give 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Gives null when the file cannot be decoded.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Null when the content cannot be opened or decoded.
     */
    public static Bitmap getSmallBitmap(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG of quality 80, replacing the file; a null bitmap writes nothing.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // compress returns false when the bitmap cannot be encoded, and that becomes the
            // result.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
