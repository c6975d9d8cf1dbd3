/*
 * Small helpers on files and paths: a one-second double-tap guard shared across the app through a
 * static timestamp, resolving a picked image's URI to a file path, splitting names and suffixes
 * from paths, and writing a bitmap out as a PNG file.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Shared by every caller, so a tap anywhere in the app within a second of any other tap counts
     * as fast.
     */
    private static long lastClickTime;

    /**
     * True when called again within a second of the last call.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < 1000;
        // Updated even on a fast call, so steady calls 0.9 s apart all count as fast.
        lastClickTime = now;
        return fast;
    }

    /**
     * The file path of a picked image: a file URI's own path, else the media store's data column.
     */
    public static String getAbsoluteImagePath(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // A file URI carries its path directly. Any other URI is looked up through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Column 0 is the only one requested. An empty result gives null, and the cursor is
            // closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static String getNameFromPath(String path) {
        // With no slash, lastIndexOf gives -1, so the substring starts at 0 and the whole string
        // is returned.
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The suffix after the last dot, lower-cased, or "" when the name has none.
     */
    public static String getSuffixFromName(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        // "A.JPG" gives "jpg", while a name ending in a dot, such as "x.", gives "".
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Writes the screenshot as a PNG into the app's cache folder and returns the file.
     */
    public static File saveMapScreenShot(Context context, Bitmap bitmap) {
        // Uses external cache storage when it is available, else internal cache. The millisecond
        // time keeps file names apart between calls.
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
                "screenshot_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The quality 100 does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned even when writing failed, so it may be missing or only partly
        // written.
        return file;
    }
}
