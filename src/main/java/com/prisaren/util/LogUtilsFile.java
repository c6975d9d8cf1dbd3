/*
 * Mirrors log calls to the console through LogUtils and appends each one as a line to a file on
 * external storage. Every level method logs first and then calls writeToFile. writeToFile opens
 * the file in append mode, writes one line and closes it again, so no stream is kept between
 * calls. The file is written only while DEBUG is true, the tag is non-null and the storage state
 * is MEDIA_MOUNTED.
 */
package com.prisaren.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtilsFile {

    // 日志开关
    private static final boolean DEBUG = true;

    /**
     * The "" + msg concatenation turns a null message into the text "null" for the console; the
     * file line gets the same text through StringBuilder.append.
     */
    public static void e(String tag, String msg) {
        // 入Log文件
        LogUtils.e(tag, "" + msg);
        writeToFile("e", tag, msg);
    }

    public static void d(String tag, String msg) {
        LogUtils.d(tag, "" + msg);
        writeToFile("d", tag, msg);
    }

    public static void v(String tag, String msg) {
        LogUtils.v(tag, "" + msg);
        writeToFile("v", tag, msg);
    }

    public static void i(String tag, String msg) {
        LogUtils.i(tag, "" + msg);
        writeToFile("i", tag, msg);
    }

    public static void w(String tag, String msg) {
        LogUtils.w(tag, "" + msg);
        writeToFile("w", tag, msg);
    }

    private static void writeToFile(String level, String tag, String info) {
        if (!DEBUG) {
            return;
        }
        // A null tag skips the file, but the console line has already been written by then.
        if (tag != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 有SD卡是存SD卡里。
            FileOutputStream fos = null;
            File myLogFile = null;

            try {
                if (fos == null) {
                    // The log directory is created on each call; mkdirs returns false without
                    // error when it already exists.
                    String mylogFile = Environment.getExternalStorageDirectory()
                            + "/log/";
                    File logPath = new File(mylogFile);
                    logPath.mkdirs();
                    mylogFile = Environment.getExternalStorageDirectory()
                            + "/log/debug_upload.log";
                    myLogFile = new File(mylogFile); // 往sd卡写入数据
                    if (!myLogFile.exists()) {
                        myLogFile.createNewFile();
                    } else {
                        // 如果大于10M 就删除重新建
                        long size = myLogFile.length();

                        // Above 10 * 1024 * 1024 = 10,485,760 bytes the file is deleted and
                        // recreated, so the log restarts empty rather than being trimmed.
                        if (size > 10 * 1024 * 1024) {
                            myLogFile.delete();
                            myLogFile.createNewFile();
                        }
                    }
                    fos = new FileOutputStream(myLogFile, true); // 如果用append写的话数据不会被清除会追加
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (fos != null) {
                // Each record is the date, two spaces, the level, "--", the tag, ":", the message
                // and then CRLF; the text is encoded with the platform default charset.
                SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd   HH:mm:ss");
                String date = sDateFormat.format(new java.util.Date());
                StringBuilder sb = new StringBuilder();
                sb.append(date);
                sb.append("  ").append(level);
                sb.append("--");
                sb.append(tag);
                sb.append(":");
                sb.append(info);
                try {
                    fos.write(sb.toString().getBytes());
                    fos.write("\r\n".getBytes());
                    fos.flush();
                    fos.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
