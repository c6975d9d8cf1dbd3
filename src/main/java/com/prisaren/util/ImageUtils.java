/*
 * Both factories start from one shared builder, so the circle variant differs only in its
 * displayer. Each call returns a new options object that uses the same placeholder id for all
 * three image states.
 */
package com.prisaren.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Display options for ImageLoader: the given drawable stands in while loading, for an empty URL
 * and on failure; images are cached in memory and on disk.
 */
public class ImageUtils {

    public static DisplayImageOptions getOptions(int defaultResId) {
        return builder(defaultResId).build();
    }

    /**
     * Same as getOptions, drawn as a circle (avatars).
     */
    public static DisplayImageOptions getCircleOptions(int defaultResId) {
        // CircleBitmapDisplayer crops the loaded bitmap to a circle when it is shown.
        return builder(defaultResId).displayer(new CircleBitmapDisplayer()).build();
    }

    private static DisplayImageOptions.Builder builder(int defaultResId) {
        return new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
                .showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId)
                .cacheInMemory(true).cacheOnDisk(true);
    }
}
