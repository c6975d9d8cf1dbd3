// Stand-in for the Umeng share SDK's image: keeps its source (resource id, file or URL).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage extends BaseMediaObject {
    public final Object source;

    public UMImage(Context context, int resId) {
        source = resId;
    }

    public UMImage(Context context, File file) {
        source = file;
    }

    public UMImage(Context context, String url) {
        source = url;
    }
}
