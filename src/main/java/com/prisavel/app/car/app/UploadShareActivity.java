/*
 * Hosts a share preview fragment chosen by a "tag" in the intent's "bundle" extra, and shares it
 * to WeChat or WeChat Moments. The first allowed click captures the content container as a bitmap
 * and uploads it through SharingService. It then reads "CImgUrl" from the reply, adds an
 * isEnen=true query parameter and shares a web link to that address. Later clicks reuse the stored
 * url. The static IS_DRAW_OK flag gates both sharing and removal of the layout listener; this
 * class only resets it to false.
 */
package com.prisavel.app.car.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.JsonGetUtils;
import com.solveren.enen.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class UploadShareActivity extends HeaderActivity implements View.OnClickListener {


    /**
     * Empty until an upload returns an address; while it is empty, every allowed click uploads a
     * new screenshot.
     */
    private String url; //分享图片地址
    private SHARE_MEDIA shareMedia=SHARE_MEDIA.WEIXIN;
    private String title;
    //标示绘制OK完毕
    public static boolean IS_DRAW_OK=false;
    private FrameLayout content;




    /**
     * Values read from the bundle's "tag" key to pick the fragment and title; 0 or any other value
     * falls to the default case.
     */
    public static final int TAG_TRACK=1;//轨迹

    public static final int TAG_FUEL=2;// 油耗

    public static final int TAG_BEHAVIOR=3;//驾驶行为

    public static final int TAG_DIVICES=4;//车辆位置




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IS_DRAW_OK=false;
        setContentView(R.layout.activity_upload_share);
        content = (FrameLayout) findViewById(R.id.content);
        // The intent must carry a "bundle" extra, because getInt below is called on it directly.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        Fragment fragment=new ShareTrackFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //默认标题
        title=getString(R.string.app_name);
        // On the default case, the track fragment stays and the title field keeps the app name,
        // but setTitle is not called.
        switch (bundle.getInt("tag", 0)) {
            case TAG_TRACK: //轨迹分享
                title="车辆行驶轨迹";
                setTitle(title);
                fragment=new ShareTrackFragment();

            break;
            case TAG_FUEL://油耗
                title="油耗信息";
                setTitle(title);
                fragment=new ShareFuelFragment();
                break;
            case TAG_BEHAVIOR: //驾驶行为
                title="驾驶行为分析";
                setTitle(title);
                fragment=new ShareScoreFragment();
                break;
            // Vehicle position uses the same fragment class as the track case; only the title
            // differs.
            case TAG_DIVICES: //车辆位置

                title="车辆位置";
                setTitle(title);
                fragment=new ShareTrackFragment();

                 break;
            default:
            break;

        }
        // The whole bundle, tag included, is passed on as the fragment's arguments.
        fragment.setArguments(bundle);
        ft.replace(R.id.content,fragment);
        ft.commit();
        initShareBoard();


        //布局绘制完成后移除监听
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every layout pass until one sees IS_DRAW_OK true, then
                // removes itself.
                if(IS_DRAW_OK){
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });





    }



    private void initShareBoard(){
        findViewById(R.id.share_to_wechat).setOnClickListener(this);
        findViewById(R.id.share_to_wechat_circle).setOnClickListener(this);
    }



    @Override
    public void onClick(final View view) {
        // Clicks before the flag is set are ignored with no feedback.
        if(IS_DRAW_OK){

            if(TextUtils.isEmpty(url)){

                //绘制图
                content.setDrawingCacheEnabled(true);
                // Copies the drawing cache into a new bitmap, so the capture is kept apart from
                // the view's cache.
                final Bitmap screenShot = Bitmap.createBitmap(content.getDrawingCache());

                new  ApiInvocationTask<Bitmap, JsonNode>(this){
                    @Override
                    protected JsonNode doInBackgroundInternal(Bitmap... objects) {
                        SharingService sharingService= AndroidApplication.getApplication().getService(SharingService.class);
                        JsonNode jsonNode =   sharingService.uploadScreenShot(screenShot);
                        content.setDrawingCacheEnabled(false);
                        return jsonNode;
                    }

                    @Override
                    protected void onPostExecuteInternal(JsonNode jsonNode) {
                        super.onPostExecuteInternal(jsonNode);
                        // A missing key yields "". Otherwise, for example, "img.png" becomes
                        // "img.png?isEnen=true" and "img.png?w=1" becomes
                        // "img.png?w=1&isEnen=true".
                        url=JsonGetUtils.getAsString(jsonNode, "CImgUrl", "");
                        if (!TextUtils.isEmpty(url)){
                            url= url+(url.contains("?")?"&isEnen=true": "?isEnen=true");
                        }
                        // share is called even when url is still empty, and in that case the next
                        // click uploads again.
                        share(view);
                    }

                    @Override
                    protected void onInvocationFailed(String status, String message) {
                        // A failed upload leaves url empty, so a later click retries the capture
                        // and upload.
                        super.onInvocationFailed(status, message);
                        Toast.makeText(UploadShareActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        Log.e("shareError", "status:" + status + "------message:" + message);
                    }
                }.execute();

            }else  {

                share(view);
            }


        }
    }


    /**
     * The platform follows the clicked view's id; any other id keeps the previous choice, which
     * starts as WEIXIN.
     */
    private void share(View view){
        switch (view.getId()){

            case R.id.share_to_wechat:
            //微信分享
            shareMedia=SHARE_MEDIA.WEIXIN;
            break;
            case  R.id.share_to_wechat_circle:
            //微信朋友圈
            shareMedia=SHARE_MEDIA.WEIXIN_CIRCLE;
            break;
        }
        // The shared link uses the app name as its title, the logo as its thumbnail and the page
        // title as its description.
        UMImage umImage=new UMImage(this,R.drawable.logo);
        UMWeb umWeb=new UMWeb(url);
        umWeb.setTitle(getString(R.string.app_name));
        umWeb.setThumb(umImage);
        umWeb.setDescription(title);

         new ShareAction(this).setPlatform(shareMedia).withMedia(umWeb).setCallback(new UMShareListener() {
             @Override
             public void onStart(SHARE_MEDIA share_media) {

                 }

             @Override
             public void onResult(SHARE_MEDIA share_media) {
                Toast.makeText(UploadShareActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
             }

             @Override
             public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                 Toast.makeText(UploadShareActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
             }

             @Override
             public void onCancel(SHARE_MEDIA share_media) {
                 Toast.makeText(UploadShareActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
             }
         }).share();



    }
}
