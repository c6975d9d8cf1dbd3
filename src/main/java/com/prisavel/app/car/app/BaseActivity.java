/*
 * Gives every activity analytics session reporting through MobclickAgent in onResume and onPause.
 * It also holds a lazily built PermissionHelper that requests permissions with request code 1 and
 * receives their results, and a static helper that opens the WeChat customer-service chat.
 */
package com.prisavel.app.car.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.prisavel.app.car.util.PermissionHelper;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's activities: reports sessions to analytics, sends permission requests through
 * PermissionHelper (as BaseFragment does) and opens the WeChat customer-service chat.
 */
public abstract class BaseActivity extends FragmentActivity implements PermissionHelper.PermissionInterface {

    private PermissionHelper mPermissionHelper;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go to the helper first. The framework sees them only when no helper exists yet
        // or the helper does not claim the request.
        if (mPermissionHelper == null || !mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void requestPermissions(String... permissions) {
        if (mPermissionHelper == null) {
            // This activity is passed as both arguments, including the PermissionInterface
            // callback, so outcomes reach the hooks below.
            mPermissionHelper = new PermissionHelper(this, this);
        }
        mPermissionHelper.requestPermissions(permissions);
    }

    @Override
    public int getPermissionsRequestCode() {
        return 1;
    }

    /**
     * Empty hooks; a subclass overrides them to react to the helper's outcome.
     */
    @Override
    public void onPermissionsSuccess(int requestCode) {

    }

    @Override
    public void onPermissionsFail() {

    }

    /**
     * Opens the WeCom customer-service chat in WeChat, as ServiceFragment's WeChat entry does; the
     * app id, corp id and URL are the same placeholders.
     */
    public static void gotoWeixinSercice(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        // minimum WeChat version supporting customer service chat
        if (api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID";
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
            api.sendReq(req);
        }
    }
}
