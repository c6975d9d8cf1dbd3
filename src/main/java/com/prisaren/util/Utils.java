/*
 * Independent static helpers for screen units, strings, version checks, chat timestamps,
 * notifications, plain file downloads and Java serialization round trips. The only value they
 * share is the notification channel id; otherwise no helper keeps any state between calls.
 */
package com.prisaren.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;

import com.prisavel.app.car.view.BoldTextSpan;
import com.solveren.enen.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

    /**
     * Every notification from showNotification goes to this one channel.
     */
    private static final String CHANNEL_ID = "link_msg";

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Text longer than max characters is cut to max and "..." appended; null gives "".
     */
    public static String ellipsize(String text, int max) {
        if (text == null) {
            return "";
        }
        // Example: "abcdef" with max 3 gives "abc...". max must be 0 or more, or substring throws.
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    /**
     * True when newVersion is later than curVersion, comparing the dot-separated parts in order
     * (numerically where both parts are numbers); a missing part counts as 0. An empty or null
     * newVersion is never later.
     */
    public static boolean versionCompare(String newVersion, String curVersion) {
        if (newVersion == null || newVersion.trim().length() == 0) {
            return false;
        }
        if (curVersion == null) {
            return true;
        }
        // Example: "1.10" against "1.9" compares 10 with 9 as numbers and returns true. "1.2"
        // against "1.2.0" pads the missing part with "0", finds no difference and returns false.
        String[] a = newVersion.trim().split("\\.");
        String[] b = curVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            try {
                // A part that is not a plain number, such as "2b", or one too long for a long,
                // falls back to string order for this position only.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c > 0;
            }
        }
        return false;
    }

    /**
     * The whole text in (fake) bold.
     */
    public static SpannableString getBoldSpan(String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new BoldTextSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Message time as a chat shows it: "HH:mm" today, "MM-dd HH:mm" earlier this year, else
     * "yyyy-MM-dd HH:mm"; fullFormat always gives the last form.
     */
    public static String getFormatMmsDate(long when, boolean fullFormat) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        Calendar now = Calendar.getInstance();
        String pattern = "yyyy-MM-dd HH:mm";
        // The day check runs only within the same year, so the same day in another year keeps the
        // long form. Both calendars use the device time zone.
        if (!fullFormat && then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd HH:mm";
        }
        // A new SimpleDateFormat on each call means no formatter state is shared between threads.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(then.getTime());
    }

    /**
     * Only Chinese characters and Latin letters, at least one.
     */
    public static boolean isChineseAlphabet(String text) {
        // The range covers the common CJK ideographs. Digits, spaces and punctuation fail, and so
        // does an empty string because of the +.
        return text != null && text.matches("[\\u4e00-\\u9fa5a-zA-Z]+");
    }

    /**
     * Whether external storage is mounted.
     */
    public static boolean isSDIsVia() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the characters from start (inclusive) to end (exclusive) with symbol: one symbol per
     * character when eachChar is true, else one symbol for the whole range.
     */
    public static String converStrWithSymbol(String str, int start, int end, String symbol, boolean eachChar) {
        // Example: "13812345678", 3, 7, "*", true gives "138****5678"; with eachChar false it
        // gives "138*5678". The indexes must satisfy 0 <= start <= end <= length.
        StringBuilder sb = new StringBuilder(str.substring(0, start));
        if (eachChar) {
            for (int i = start; i < end; i++) {
                sb.append(symbol);
            }
        } else {
            sb.append(symbol);
        }
        return sb.append(str.substring(end)).toString();
    }

    public static void showNotification(Context context, int id, String ticker, String title, String content,
            PendingIntent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel. Creating one that already exists keeps its
            // importance. The title passed in is given as the channel name.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.logo).setTicker(ticker).setContentTitle(title).setContentText(content)
                .setContentIntent(intent).setAutoCancel(true).setWhen(System.currentTimeMillis());
        // A later call with the same id replaces this notification, and setAutoCancel removes it
        // when it is tapped.
        nm.notify(id, builder.build());
    }

    /**
     * Saves url into dir/fileName: 0 on success, -1 on any failure (a partial file is removed).
     */
    public static int downloadFile(String url, String dir, String fileName) {
        File file = new File(dir, fileName);
        HttpURLConnection conn = null;
        try {
            new File(dir).mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // A non-200 reply returns before the output file is opened, so no file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever was written before the failure.
            file.delete();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static byte[] serializable2Byte(Serializable s) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(s);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            // A failure, such as a non-serializable field inside s, surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null when the bytes do not hold a readable object.
     */
    public static Object byte2Serializable(byte[] bytes) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object o = ois.readObject();
            ois.close();
            return o;
        } catch (Exception e) {
            e.printStackTrace();
            // A class that cannot be found at read time also ends here with null.
            return null;
        }
    }
}
