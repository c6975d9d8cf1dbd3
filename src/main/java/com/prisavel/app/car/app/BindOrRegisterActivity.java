/*
 * Shown after a WeChat or QQ sign-in, this screen lets the user either register a new account or
 * bind an existing one to that social identity. The caller passes the platform, display name,
 * avatar URL, uid, access token and openid through actionStart. Those extras are read straight
 * from the launching Intent on every use, and the button handlers pass the same extras on to the
 * chosen next screen. When that screen reports success, this one returns RESULT_OK to its own
 * caller and closes.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solveren.enen.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class BindOrRegisterActivity extends HeaderActivity implements View.OnClickListener {

    private static final String PARAM_SHARE_MEDIA  = "param_share_media";
    private static final String PARAM_NAME  = "param_name";
    private static final String PARAM_ICON_URL  = "param_icon_url";
    private static final String PARAM_UID  = "param_uid";
    private static final String PARAM_ACCESS_TOKEN  = "param_access_token";
    private static final String PARAM_WECHAT_OPENID  = "param_wechat_openid";

    /**
     * Callers compare this with the request code in their onActivityResult to learn whether the
     * bind or register flow finished.
     */
    public static final int REQUEST_CODE = 660;

    private ImageView ivPortrait;
    private TextView tvName;

    /**
     * The context must be an Activity because the screen is started for a result, and the outcome
     * returns to that Activity under REQUEST_CODE.
     */
    public static void actionStart(Activity context, SHARE_MEDIA share_media, String userName, String iconUrl, String uid, String access_token,String openid) {
        Intent starter = new Intent(context, BindOrRegisterActivity.class);
        starter.putExtra(PARAM_SHARE_MEDIA, share_media);
        starter.putExtra(PARAM_NAME, userName);
        starter.putExtra(PARAM_ICON_URL, iconUrl);
        starter.putExtra(PARAM_UID, uid);
        starter.putExtra(PARAM_ACCESS_TOKEN, access_token);
        starter.putExtra(PARAM_WECHAT_OPENID, openid);
        context.startActivityForResult(starter, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_or_register);
        setTitle("账号绑定");

        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
        tvName = (TextView) findViewById(R.id.tv_name);

        // A greeting prefix is chosen only for the two platforms checked here; any other platform
        // shows the bare display name.
        String displayNameTip = "";
        if(getIntent().getSerializableExtra(PARAM_SHARE_MEDIA).equals(SHARE_MEDIA.WEIXIN)){
            displayNameTip = "亲爱的微信用户：";
        }else if(getIntent().getSerializableExtra(PARAM_SHARE_MEDIA).equals(SHARE_MEDIA.QQ)){
            displayNameTip = "亲爱的QQ用户：";
        }

        tvName.setText(displayNameTip + getIntent().getStringExtra(PARAM_NAME));
        // The avatar is loaded asynchronously, and CircleBitmapDisplayer crops it to a circle
        // before it is shown.
        ImageLoader.getInstance().displayImage(
            getIntent().getStringExtra(PARAM_ICON_URL),
            ivPortrait,
            new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).build());

        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both screens receive the platform, uid, access token and openid unchanged, and each is
        // started from this Activity, so its result arrives in onActivityResult below.
        switch (v.getId()) {
            case R.id.btn_register:
                RegisterAndBindActivity.actionStart(this, (SHARE_MEDIA)
                        getIntent().getSerializableExtra(PARAM_SHARE_MEDIA), getIntent().getStringExtra(PARAM_UID),
                    getIntent().getStringExtra(PARAM_ACCESS_TOKEN),getIntent().getStringExtra(PARAM_WECHAT_OPENID));
                break;
            case R.id.btn_bind:
                BindAccountActivity.actionStart(this, (SHARE_MEDIA) getIntent().getSerializableExtra(PARAM_SHARE_MEDIA),
                    getIntent().getStringExtra(PARAM_UID), getIntent().getStringExtra(PARAM_ACCESS_TOKEN),
                    getIntent().getStringExtra(PARAM_WECHAT_OPENID));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 661: register-and-bind screen, 662: bind-account screen
        if ((requestCode == 661 ||
            requestCode == 662) &&
            resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
