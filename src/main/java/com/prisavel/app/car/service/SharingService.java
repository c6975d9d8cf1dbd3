/*
 * Declares social sharing through the Umeng socialize library. It covers sharing text, a title, an
 * image and a link to a chosen SHARE_MEDIA, sharing a picture File, and sharing files of a given
 * type through shareByUmeng. It also covers uploading a screenshot Bitmap, whose reply comes back
 * as a Jackson JsonNode.
 */
package com.prisavel.app.car.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

public interface SharingService {

    /**
     * Interface fields are implicitly public, static and final even without the keyword, so these
     * platform and content-type names are constants.
     */
    public static String WEIXIN = "WEIXIN";
    public static String WEIXIN_CIRCLE = "WEIXIN_CIRCLE";
    public static String QQ = "QQ";
    public static String WEI_BO = "WEI_BO";
    public static String TYPE_LINKS = "LINKS";
    public static String TYPE_IMAGE = "IMAGE";

    void share(Activity activity, SHARE_MEDIA media, UMShareListener listener,
               String text,
               String title,
               String image, String url);

    void share(FragmentActivity activity, File pic);

    void shareByUmeng(final Activity self,
                      final OnShareListener listener,
                      final String type,
                      final String text,
                      final String... paths);

    void shareByUmeng(final Activity self,
                      final SHARE_MEDIA shareMedia,
                      final File file);

    JsonNode uploadScreenShot(final Bitmap bitmap);

    JsonNode uploadScreenShot(final Bitmap bitmap, final String filename);


    /**
     * Reports the outcome as one of three strings, SUCCESS, CANCEL or FAIL, rather than through
     * separate callbacks, so receivers should compare the result with equals.
     */
    static interface OnShareListener {

        public static final String SUCCESS = "success";

        public static final String CANCEL = "cancel";

        public static final String FAIL = "fail";

        void onShare(String result);
    }
}
