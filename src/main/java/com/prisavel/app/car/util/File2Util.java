/*
 * Puts chat files in an "enen/files" folder on external storage and answers questions about files
 * given by path: the name, the suffix, the size as text and the 20 MB limit. Path parsing and URI
 * lookup are delegated to FileUtil.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The folder of chat files and facts about files.
 */
public class File2Util {

    /**
     * Lower-case, matching what getSuffixFromName returns.
     */
    public static final String[] imageType = {"jpg", "jpeg", "png", "gif", "bmp"};

    /**
     * Chat files are limited to 20 MB.
     */
    private static final long MAX_SIZE = 20 * 1024 * 1024;

    public static String getBasePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "enen/files");
        // Runs on every call. mkdirs returns false when the folder already exists, and the path is
        // returned whatever the result.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The path of a file of that name in the chat folder, or null when there is none.
     */
    public static String existFile(String fileName) {
        File file = new File(getBasePath(), fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * The name of the file at the path, with or without its suffix.
     */
    public static String getFileName(String path, boolean withSuffix) {
        String name = FileUtil.getNameFromPath(path);
        // Cuts at the last dot, so "a.b.txt" gives "a.b". A name without a dot is returned whole.
        return withSuffix || name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    public static String getFileSuffix(String name) {
        return FileUtil.getSuffixFromName(name);
    }

    public static boolean isTooMax(String path) {
        // File.length is 0 for a missing file, so a missing path is never too large.
        return new File(path).length() > MAX_SIZE;
    }

    /**
     * The size as text with two decimals: 500 bytes gives "500.00B", 2048 bytes "2.00KB".
     */
    public static String getFileSize(String path) {
        // A null path or a missing file reports "0.00B".
        double length = path == null ? 0 : new File(path).length();
        DecimalFormat df = new DecimalFormat("0.00");
        // The limits are inclusive: exactly 1024 bytes prints "1024.00B", and 1048576 bytes prints
        // "1024.00KB".
        if (length <= 1024) {
            return df.format(length) + "B";
        } else if (length <= 1024 * 1024) {
            return df.format(length / 1024) + "KB";
        }
        return df.format(length / 1024 / 1024) + "MB";
    }

    /**
     * The file path of a picked document.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtil.getAbsoluteImagePath(uri, context);
    }
}
