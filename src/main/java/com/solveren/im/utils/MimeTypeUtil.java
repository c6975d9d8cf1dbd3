/*
 * Looks up file extensions and MIME types in one static table in both directions, and sorts a MIME
 * type into a message body type by its top-level type. initMime fills the table; getMimeType
 * builds it itself while it is still null, whereas getTypeFromMime reads it as it stands.
 */
package com.solveren.im.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a MIME type to one file extension; the map is empty until initMime() runs, so
 * getTypeFromMime() must not be called before it.
 */
public class MimeTypeUtil {
    /**
     * Null until initMime first runs.
     */
    private static Map<String, String> mime_map ;
    public static void initMime(){
        // Each call builds a fresh map, so calling initMime() again resets any other entries to
        // this fixed set.
        mime_map = new HashMap<>();
        mime_map.put("audio/x-wav",".wav");
        mime_map.put("audio/x-ms-wmv",".wmv");
        mime_map.put("audio/x-ms-wma",".wma");
        mime_map.put("audio/ogg",".ogg");
        mime_map.put("audio/mpeg",".mpga");

        mime_map.put("video/mp4",".mp4");
        mime_map.put("video/x-msvideo",".avi");
        mime_map.put("video/quicktime",".mov");
        // A key that is put again keeps only its last value: video/mp4 gives ".mpg4", not ".mp4",
        // and the same holds for the other repeated keys below.
        mime_map.put("video/mp4",".mpg4");
        mime_map.put("video/mpeg",".mpeg");
        mime_map.put("video/mpeg",".mpg");
        mime_map.put("video/3gpp",".3gp");
        mime_map.put("video/x-ms-asf",".asf");

        mime_map.put("image/jpeg",".jpeg");
        mime_map.put("image/jpeg",".jpg");
        mime_map.put("image/png",".png");
        mime_map.put("image/bmp",".bmp");
        mime_map.put("image/gif",".gif");

        mime_map.put("application/msword",".doc");
        mime_map.put("application/vnd.ms-powerpoint",".pps");
        mime_map.put("application/vnd.ms-outlook",".msg");
        mime_map.put("application/vnd.android.package-archive", ".apk");
        mime_map.put("application/x-rar-compressed", ".rar");
        mime_map.put("application/x-tar", ".tar");
        mime_map.put("application/x-gzip", ".gz");
        mime_map.put("application/zip", ".zip");
        mime_map.put("application/vnd.ms-powerpoint",".ppt");
        mime_map.put("application/vnd.ms-works",".wps");
        mime_map.put("application/x-compress", ".z");
        mime_map.put("application/java-archive", ".jar");
        mime_map.put("application/pdf", ".pdf");

        mime_map.put("audio/x-pn-realaudio", ".rmvb");

        mime_map.put("text/plain",".txt");
        mime_map.put("text/html",".htm");
        mime_map.put("text/html",".html");
        mime_map.put("text/plain", ".cpp");
        mime_map.put("text/plain", ".rc");
        mime_map.put("text/plain", ".prop");
        mime_map.put("text/plain", ".xml");
        mime_map.put("text/xml", ".xml");
        // text/plain ends up as ".log" because this is its last put.
        mime_map.put("text/plain", ".log");
    }
    /**
     * Returns null for an unknown or null mime.
     */
    public static String getTypeFromMime(String mime){
        return mime_map.get(mime);
    }

    /**
     * The MIME type of a file suffix ("wav" or ".wav"), looked up in the same table; null when the
     * table has no MIME type whose extension it is.
     */
    public static String getMimeType(String suffix){
        // A null suffix returns null before the table is touched.
        if (suffix == null) {
            return null;
        }
        if (mime_map == null) {
            initMime();
        }
        // The suffix is lower-cased and given a leading dot, so "JPG", "jpg" and ".jpg" all become
        // ".jpg" and find image/jpeg.
        String ext = suffix.startsWith(".") ? suffix.toLowerCase() : "." + suffix.toLowerCase();
        // A linear search over the values. After the overwrites each extension in the table
        // belongs to one MIME type only, so HashMap's iteration order cannot change the answer.
        // Extensions lost to a later put are not found: "mp4" and "jpeg" give null, and "xml"
        // gives text/xml.
        for (Map.Entry<String, String> entry : mime_map.entrySet()) {
            if (ext.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The message body type (SEIMMessage.MSG_TYPE_*) of a file: image 2, audio 3, video 12, else file 5.
     */
    public static int convertToCmType(String mimeType){
        // A null MIME type falls through to 5, like any type outside image, audio and video; for
        // example "application/pdf" gives 5 and "video/3gpp" gives 12.
        if (mimeType != null && mimeType.startsWith("image/")) {
            return 2;
        } else if (mimeType != null && mimeType.startsWith("audio/")) {
            return 3;
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            return 12;
        }
        return 5;
    }
}
