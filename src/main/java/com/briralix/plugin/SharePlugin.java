/*
 * Shares a link to the WEIXIN target from the web page. execute reads a JSON object from argument
 * index 2 and takes title, content, url and imageurl from it. It passes them to the application's
 * SharingService along with a listener. The listener reports success or failure back through the
 * CallbackContext.
 */
package com.briralix.plugin;

import android.util.Log;

import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.service.SharingService;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends CordovaPlugin {
    static String TAG = "SharePlugin";
    private CallbackContext mCallbackContext;


    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Stored for every action, even unhandled ones; the share itself uses the callback
        // parameter passed to shareToWechat.
        this.mCallbackContext = callbackContext;
        if (action.equals("start")) {
            Log.d("share", "...");
            // Only index 2 is read; getJSONObject throws JSONException if that entry is missing or
            // not an object.
            JSONObject shareParma = args.getJSONObject(2);

            // isNull is true for a missing key and for JSON null, so both become Java null rather
            // than the text "null"; {"title":null} gives a null title.
            String title = shareParma.isNull("title") ? null : shareParma.getString("title");
            String content = shareParma.isNull("content") ? null : shareParma.getString("content");
            String url = shareParma.isNull("url") ? null : shareParma.getString("url");
            String imageGur = shareParma.isNull("imageurl") ? null : shareParma.getString("imageurl");


            Log.d("startShare", "...");
            shareToWechat(title, content, url, imageGur, callbackContext);

            return true;
        } else {
            return false;
        }


    }

    private void shareToWechat(String title, String content, String url, String imageurl, CallbackContext callbackContext) {
        SharingService sharingService = AndroidApplication.getApplication().getService(SharingService.class);

        // onStart and onCancel are empty, so only a finished or failed share answers the page; a
        // cancelled one leaves the callback pending.
        sharingService.share(cordova.getActivity(), SHARE_MEDIA.WEIXIN, new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                callbackContext.success("分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                callbackContext.error("分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {

            }
        }, title, content, url, imageurl);
    }

}
