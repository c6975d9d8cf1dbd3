/*
 * Opens a web page in a full-screen CordovaFragment, with static openWeb helpers that put the URL
 * into the launch intent under WEB_URL. Each helper first sets the static stshowfloat flag.
 * initView reads that flag and passes this activity to the fragment as its listener only when the
 * flag is set. Back presses go to the fragment first. The fragment calls back into onBackClick and
 * onMeClick.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.solveren.enen.R;

/**
 * cordova加载html页面
 */
public class CordovaWebActivity extends BaseActivity implements CordovaFragment.FloatingButtonListener {

    public final static int REQUEST_CODE_WEBACTIVITY = 1;

    public final static int RESULT_CODE_MYORDER = 2;

    public static String WEB_URL = "web_url";

    public static String TITLE_INTRESID = "title_name";

    /**
     * Static, so every instance shares it, and it is only read in initView. An activity started
     * through getStartIntent directly therefore uses whatever value the last openWeb call left.
     */
    public static boolean stshowfloat = true;

    public static void openWeb(Context mContext, String url) {
        stshowfloat = true;
        mContext.startActivity(getStartIntent(mContext, url));
    }

    public static void openWeb(Context mContext, String url, boolean showfloat) {

        stshowfloat = showfloat;
        mContext.startActivity(getStartIntent(mContext, url));
    }

    public static void openWeb(Activity mContext, String url, int requestCode) {
        stshowfloat = true;
        mContext.startActivityForResult(getStartIntent(mContext, url),
                requestCode);
    }

    public static Intent getStartIntent(Context mContext, String url) {
        Intent it = new Intent(mContext, CordovaWebActivity.class);
        it.putExtra(WEB_URL, url);
        return it;
    }

    CordovaFragment cordovaFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cordova_web);

        initView();
    }

    private void initView() {


        // With the flag off, the fragment gets no listener, so onBackClick and onMeClick are not
        // reached from it.
        if (stshowfloat)
            cordovaFragment = CordovaFragment.newInstance(false, true, this);
        else
            cordovaFragment = CordovaFragment.newInstance(false, true, null);

        cordovaFragment.resetMainUrl(getIntent().getStringExtra(WEB_URL));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.solveren.enen.R.id.fl_fragment, cordovaFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The default back action runs when the fragment is absent, not yet added, or returns
        // false from onGoBackClick. A true result means the fragment handled the press.
        if(cordovaFragment == null || !cordovaFragment.isAdded() || !cordovaFragment.onGoBackClick())
            super.onBackPressed();
    }

    @Override
    public void onBackClick(boolean b) {
        if (!b) {
            // Calls the superclass method, skipping this class's onBackPressed, so the fragment is
            // not asked to go back a second time.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onMeClick() {

        Intent intent = new Intent(this, Main3Activity.class);
        // CLEAR_TOP drops any activities above an existing Main3Activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("goMeFragment",true);
        LoginActivity.openLoginAfter(this,intent);


        // Returning true tells the fragment that the click was handled here.
        return true;
    }
}
