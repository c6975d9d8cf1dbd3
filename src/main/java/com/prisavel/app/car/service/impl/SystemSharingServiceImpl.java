/*
 * Shares images, links and text from the app, either through plain Android send intents or through
 * the Umeng ShareAction API, and uploads screenshots through ApiInvoker. The string-based
 * shareByUmeng chooses a path. Image shares to WEIXIN or WEIXIN_CIRCLE go straight to a
 * com.tencent.mm activity via shareWeChat. Everything else maps the platform name with setPlatForm
 * and packs the shareList items into the action. Outcomes reach that caller's OnShareListener as
 * "success", "fail" or "cancel", while the File-based overload only shows toasts.
 */
package com.prisavel.app.car.service.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.service.SharingService;
import com.solveren.enen.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

public class SystemSharingServiceImpl implements SharingService {

    private ApiInvoker apiInvoker;

    private Dialog shareLoadingDialog;

    public SystemSharingServiceImpl(ApiInvoker apiInvoker) {
        this.apiInvoker = apiInvoker;
    }

    /**
     * Creates the loading dialog once, with the first Activity passed in. Later calls return that
     * same dialog whatever activity they pass.
     */
    private Dialog getShareLoadingDialog(Activity ctx) {
        if (shareLoadingDialog == null) {
            shareLoadingDialog = new Dialog(ctx, R.style.LodingDialog);
            shareLoadingDialog.setContentView(R.layout.loading);
        }
        return shareLoadingDialog;
    }
    @Override
    public void share(FragmentActivity activity, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        activity.startActivity(intent);
    }

    @Override
    public void shareByUmeng(final Activity activity, SHARE_MEDIA share_media, File imageFile) {

        // A null file is only logged, with no toast and no share.
        if (imageFile == null) {
            Log.d("share", "分享文件为 null");
        } else {
            UMImage image = new UMImage(activity, imageFile);
            // Shares the image with a fixed caption and reports the outcome through toasts;
            // onStart does nothing.
            new ShareAction(activity).setPlatform(share_media).withMedia(image).withText("翌能象谱").setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {

                    Toast.makeText(activity,"分享成功啦",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    Toast.makeText(activity,"分享失败啦",Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    Toast.makeText(activity,"分享取消了",Toast.LENGTH_SHORT).show();

                }
            }).share();
        }
    }

    @Override
    public void shareByUmeng(final Activity activity, final OnShareListener listener, String shareMedia, String type, String... shareList) {
        // A missing activity, platform or item list makes the call a silent no-op, and the
        // listener is not notified.
        if (activity == null || TextUtils.isEmpty(shareMedia) || shareList == null || shareList.length == 0) {

        } else {
            //当需要进行定向分享图片至微信的时候需要调用此方法
            if ("IMAGE".equals(type) && ("WEIXIN".equals(shareMedia) || "WEIXIN_CIRCLE".equals(shareMedia))) {
                // The image path is shareList[4] when five or more items are given, and
                // shareList[2] when exactly three are given. Any other count, including exactly
                // four, or a failed shareWeChat reports "fail".
                if (shareList.length > 4 && shareWeChat(activity, shareMedia, shareList[4])) {
                    if (listener != null) {
                        listener.onShare("success");
                    }
                } else if (shareList.length < 4 && shareList.length > 2  && shareWeChat(activity, shareMedia, shareList[2])) {
                    if (listener != null) {
                        listener.onShare("success");
                    }
                } else {
                    if (listener != null) {
                        listener.onShare("fail");
                    }
                }
            } else {
                ShareAction action = new ShareAction(activity);
                // Unknown platform names report "fail" without sharing.
                if (!setPlatForm(action, shareMedia)) {
                    if (listener != null) {
                        listener.onShare("fail");
                    }
                } else {
                    action.setCallback(new UMShareListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onResult(SHARE_MEDIA share_media) {
                            if (listener != null) {
                                listener.onShare("success");
                            }
                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                            if (listener != null) {
                                listener.onShare("fail");
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            if (listener != null) {
                                listener.onShare("cancel");
                            }
                        }
                    });
                    // umWeb stays null unless the LINKS branch builds it, so the description and
                    // title cases take effect only for link shares.
                    UMWeb umWeb = null;
                    // cases fall through: each one adds the next lower item of shareList
                    switch (shareList.length - 1) {
                        case 4:
                        case 3: {
                            if ("LINKS".equals(type)) {
                                if(!TextUtils.isEmpty(shareList[2])){
                                    umWeb = new UMWeb(shareList[3]);
                                    UMImage umImage = new UMImage(activity, R.drawable.logo_about);
                                    umWeb.setThumb(umImage);
                                    action.withMedia(umWeb);
                                }
                            }
                        }
                        case 2: {
                            UMImage umImage = new UMImage(activity, shareList[2]);
                            action.withExtra(umImage);
                            if("IMAGE".equals(type)&&"QQ".equals(shareMedia)){
                                break;
                            }
                        }
                        case 1: {
                            if (umWeb != null) {
                                umWeb.setDescription(shareList[1]);
                                action.withMedia(umWeb);
                            }
                        }
                        case 0: {
                            if (umWeb != null) {
                                umWeb.setTitle(shareList[0]);
                                action.withMedia(umWeb);
                            }
                        }
                        default:
                            break;
                    }
                    // share() runs even when no media or text were attached.
                    action.share();
                }
            }
        }
    }

    /**
     * Maps the caller's platform name to SHARE_MEDIA, with WEI_BO mapping to SINA. Any other name
     * returns false so the caller can report failure.
     */
    private boolean setPlatForm(ShareAction action, String platform) {
        boolean find = false;
        if ("WEIXIN".equals(platform)) {
            action.setPlatform(SHARE_MEDIA.WEIXIN);
            find = true;
        } else if ("WEIXIN_CIRCLE".equals(platform)) {
            action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
            find = true;
        } else if ("QQ".equals(platform)) {
            action.setPlatform(SHARE_MEDIA.QQ);
            find = true;
        } else if("WEI_BO".equals(platform)){
            action.setPlatform(SHARE_MEDIA.SINA);
            find = true;
        }
        return find;
    }

    /**
     * Sends the image file straight to the com.tencent.mm friend or timeline share activity,
     * wrapped in a chooser. Returns false for an empty path or any other platform name, and true
     * once the intent has been started.
     */
    private boolean shareWeChat(Activity activity, String platform, String path) {
        boolean find = false;
        if (!TextUtils.isEmpty(path)) {
            Uri uriToImage = Uri.fromFile(new File(path));
            Intent shareIntent = new Intent();
            ComponentName comp = null;
            //微信好友
            if ("WEIXIN".equals(platform)) {
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            } else if("WEIXIN_CIRCLE".equals(platform)){
                //微信朋友圈
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            } else {
                return find;
            }
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.setType("image/jpeg");
            activity.startActivity(Intent.createChooser(shareIntent, "分享图片"));
            find = true;
        }
        return find;
    }

    @Override
    public JsonNode uploadScreenShot(Bitmap screenShot) {
        // Returns null when no invoker was supplied; otherwise returns the reply from uploading to
        // UPLOAD_SHARE_PATH.
        return apiInvoker != null ? apiInvoker.invokeUploadShare(Const.UPLOAD_SHARE_PATH, screenShot) : null;
    }

    @Override
    public JsonNode uploadScreenShot(Bitmap screenShot, String device) {
        if(apiInvoker != null) {
            Log.d("uploadScreenShot", "uploadScreenShot: " + Const.UPLOAD_OBD_PATH);
            // device is sent along as the CDevCde parameter.
            return apiInvoker.invokeUploadShare(Const.UPLOAD_OBD_PATH, screenShot, "CDevCde", device);
        } else {
            return null;
        }
    }

    @Override
    public void share(Activity activity, SHARE_MEDIA share_media, UMShareListener shareListener, String title,String content,String url,String imageurl) {
        ShareAction shareAction = new ShareAction(activity);
        shareAction.setPlatform(share_media);
        // With a url, the share is a web card with title, description and an optional thumbnail.
        // Without one, it falls back to the title as text, the content as follow text, and an
        // optional image that is also its own thumbnail.
        if (!TextUtils.isEmpty(url)) {
            UMWeb umWeb = new UMWeb(url);
            umWeb.setTitle(title);
            umWeb.setDescription(content);
            if(!TextUtils.isEmpty(imageurl)){
                UMImage umImage = new UMImage(activity, imageurl);
                umWeb.setThumb(umImage);
            }
            shareAction.withMedia(umWeb);
        } else {
            shareAction.withText(title).withFollow(content);
            if(!TextUtils.isEmpty(imageurl)){
                UMImage umImage = new UMImage(activity, imageurl);
                umImage.setThumb(new UMImage(activity, imageurl));
                shareAction.withMedia(umImage);
            }

        }
        // The caller's listener gets the outcome directly, with no toasts or status strings added
        // here.
        shareAction.setCallback(shareListener);
        shareAction.share();
    }

}
