/*
 * Hosts the account center screen: an int extra picks which fragment fills the account_center
 * container, and the header shows the current user's name and a round avatar, refreshed on every
 * resume. When a sub-page such as car health replaces the first fragment, flag becomes nonzero and
 * the back icon is rewired. The back icon, the back key and logout then go through
 * backToOrginalFragment, which rebuilds the starting fragment and restores the normal back
 * handler. A VersionInfo passed under "data" opens an update dialog that can hand the download to
 * SystemMsgService.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImage;
import com.prisaren.util.LogUtils;
import com.solveren.enen.R;

public class AccountCenterActivity2 extends BaseActivity implements View.OnClickListener {
    /**
     * FRAGMENT_NO_WORRY selects AccountCenterFragment and FRAGMENT_SET selects SetFragment as the
     * value of the FRAGMENT_PARAM extra; any other value leaves the container empty.
     */
    public static final int FRAGMENT_NO_WORRY = 0;
    public static final int FRAGMENT_SET = 1;
    public static final String FRAGMENT_PARAM="fragment_param";
    private static final String TAG = AccountCenterActivity2.class.getSimpleName();
    private AccountService accountService;
    private SmartImageView accountAvatar;
    private TextView accountName;
    private TextView logout;
    private FragmentManager fragmentManager;
    /**
     * Callback given to every AccountCenterFragment instance so its menu items can drive
     * navigation inside this activity.
     */
    private AccountCenterFragment.OnAccountCenter listen;
    private ImageView back;
    /**
     * 0 means the starting fragment is showing; otherwise it holds the last pos passed to onCheck,
     * and back and logout use it to decide whether to restore the starting fragment first.
     */
    private int flag = 0;
    /**
     * Read once in onCreate and reused by backToOrginalFragment, so a rebuild always recreates the
     * same kind of fragment that was first added.
     */
    private int fragmentParam=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_center2);
        // A missing extra yields 0, so the plain launch shows AccountCenterFragment.
        fragmentParam=getIntent().getIntExtra(FRAGMENT_PARAM,0);
        accountService = ((AndroidApplication) getApplication()).getService(AccountService.class);
        accountAvatar = findViewById(R.id.account_icon);
        accountName = findViewById(R.id.account_name);
        logout = findViewById(R.id.logout);
        back = findViewById(R.id.back_icon);
        back.setOnClickListener(this);
        accountAvatar.setOnClickListener(this);
        logout.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        // Every onCheck stores pos in flag, but only pos 2 swaps in CarHealthFragment. Example:
        // onCheck(2) sets flag to 2 and shows CarHealthFragment; a back-icon tap then resets flag
        // to 0 and rebuilds the starting fragment instead of finishing.
        listen = new AccountCenterFragment.OnAccountCenter() {
            @Override
            public void onCheck(int pos) {
                flag = pos;
                if (pos == 2) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    CarHealthFragment fragment = new CarHealthFragment();
                    fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    fragmentTransaction.replace(R.id.account_center, fragment);
                    fragmentTransaction.commit();
                }
                // Temporarily replaces this activity as the back icon's handler so a tap returns
                // to the starting fragment; backToOrginalFragment puts the activity handler back.
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag = 0;
                        backToOrginalFragment();
                    }
                });

            }
        };
        // The container is empty at creation, so add is used here; later swaps use replace.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(fragmentParam==FRAGMENT_NO_WORRY) {
            AccountCenterFragment fragment = new AccountCenterFragment();
            fragment.set(listen);
            fragmentTransaction.add(R.id.account_center, fragment);
        }else if(fragmentParam==FRAGMENT_SET){
            SetFragment fragment = new SetFragment();
            fragmentTransaction.add(R.id.account_center, fragment);
        }
        fragmentTransaction.commit();
        // The update dialog appears only when the launching intent carries a VersionInfo under
        // "data".
        if (getIntent().getSerializableExtra("data") != null) {
            this.showVersionInfo((VersionInfo) getIntent().getSerializableExtra("data"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the header reflects a login or logout done in LoginActivity or
        // the account web page.
        checkLoginState();
    }

    /**
     * With a user, shows the nice name or, when that is empty, the account number, loads the
     * portrait URL if it is non-empty and shows logout. With no user, shows the placeholder text
     * and icon and hides logout. An empty portrait leaves whatever image the view already had.
     */
    private void checkLoginState() {
        Account cur = accountService.currentUser();
        if (cur != null) {
            String nice = cur.getNiceName();
            accountName.setText(TextUtils.isEmpty(nice) ? cur.getAccountNum() : cur.getNiceName());
            String avatar = cur.getPortrait();
            if (avatar != null && avatar.length() > 0) {
                WebImage image = new WebImage(avatar);
                // Once the image has loaded, the drawable is cast to BitmapDrawable and redrawn as
                // a circle.
                accountAvatar.setImage(image, new SmartImageTask.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        BitmapDrawable bd = (BitmapDrawable) accountAvatar.getDrawable();
                        Bitmap b = bd.getBitmap();
                        if (b != null && !b.isRecycled()) {
                            // 把这个图片放置于一个圆圈里面
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // 100dp converted to pixels; at density 2.0 this is 200, so the bitmap
                            // is scaled to 200x200 and a non-square portrait is stretched.
                            int width = (int) android.util.TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 100, dm);
                            int height = width;
                            LogUtils.d(TAG, "width = " + b.getWidth() + ", height = " + b.getHeight());
                            Bitmap scaleB = Bitmap.createScaledBitmap(b, width, height, true);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(target);
                            // The circle is drawn first as a mask; SRC_IN then keeps the scaled
                            // image only where the circle is opaque, leaving transparent corners.
                            // Drawing the image first would show it as a full square.
                            canvas.drawCircle(width / 2, width / 2, width / 2, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(scaleB, 0, 0, paint);
                            accountAvatar.setImageBitmap(target);
                        }

                    }

                });
            }

            logout.setVisibility(View.VISIBLE);
        } else {
            accountName.setText(R.string.login_enjoy_service);
            accountAvatar.setImageResource(R.drawable.logout_icon);
            logout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // Handles only the header views registered in onCreate; fragment items are handled in the
        // fragment.
        switch (v.getId()) {
            case R.id.account_icon:
                // Logged out opens login; logged in opens the account home page in the web
                // activity.
                if (accountService.currentUser() == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    CordovaWebActivity.openWeb(this, Const.getAccountHomeUrl());
                }
                break;
            case R.id.back_icon:
                finish();
                break;
            case R.id.logout:
                // Confirm dismisses, logs out, refreshes the header and, if a sub-page is showing,
                // restores the starting fragment. Coming from settings, it also returns to the
                // main activity, and it always finishes. Cancel only dismisses.
                CustomerDialogBuilder cdb = new CustomerDialogBuilder(this);
                cdb.setMessage(getString(R.string.sure_to_logout)).setLeftButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        accountService.logout(AccountCenterActivity2.this, false);
                        checkLoginState();
                        if (flag != 0) {
                            flag = 0;
                            backToOrginalFragment();
                        }
                        if(fragmentParam==FRAGMENT_SET){
                            AndroidApplication.backToMainActivity(AccountCenterActivity2.this,true, false,false);
                        }
                        finish();
                    }
                }).setRightButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the starting fragment the key behaves normally; on a sub-page it is consumed and
        // returns to the starting fragment instead.
        if (flag == 0)
            super.onBackPressed();
        else {
            flag = 0;
            backToOrginalFragment();
            return;
        }

    }

    /**
     * Builds a new fragment matching fragmentParam, with a fresh listen when it is an
     * AccountCenterFragment, and replaces the current one using the reverse slide animations.
     * Callers clear flag first. Resetting the back icon to this activity makes the next tap finish
     * again.
     */
    private void backToOrginalFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
        if(fragmentParam==FRAGMENT_NO_WORRY) {
            AccountCenterFragment fragment = new AccountCenterFragment();
            fragment.set(listen);
            fragmentTransaction.replace(R.id.account_center, fragment);
        }else if(fragmentParam==FRAGMENT_SET){
            SetFragment fragment = new  SetFragment();
            fragmentTransaction.replace(R.id.account_center, fragment);
        }
        fragmentTransaction.commit();
        back.setOnClickListener(this);
    }


    /**
     * The title shows the version code. Literal backslash-n pairs in the description become real
     * line breaks, so a description sent as a\nb shows on two lines. Download passes the same
     * VersionInfo under "data" to SystemMsgService and dismisses the dialog; cancel only dismisses
     * it.
     */
    public void showVersionInfo(final VersionInfo updateVersion) {
        View view = LayoutInflater.from(this).inflate(R.layout.downloaddialog, null, false);
        TextView text = view.findViewById(R.id.download_title);
        text.setText("发现更新版本（" + updateVersion.getVersionCode() + "）");
        String desc = updateVersion.getVersionDesc();
        // A null description leaves the layout's default text in place.
        if (desc != null)
            ((TextView) view.findViewById(R.id.text_view)).setText(desc.replace("\\n", "\n"));
        Button btn_download = view.findViewById(R.id.download);
        Button btn_cancel = view.findViewById(R.id.cancel);
        final Dialog updatedialog = new Dialog(this, R.style.NobackDialog);
        updatedialog.setContentView(view);
        updatedialog.show();
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent service = new Intent(AccountCenterActivity2.this, SystemMsgService.class);
                service.putExtra("data", updateVersion);
                startService(service);
                updatedialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatedialog.dismiss();
            }
        });
    }
}
