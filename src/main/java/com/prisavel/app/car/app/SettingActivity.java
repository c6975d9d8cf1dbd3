/*
 * Settings screen that shows the installed version and the last version recorded in the
 * "link_pref" preferences, with rows for password change, update check, about, feedback and
 * logout. A VersionInfo passed in the VERSION_INFO extra, at launch or through onNewIntent, opens
 * the update dialog directly. A manual check fetches the latest VersionInfo in the background,
 * records its version code when it changed, and opens the dialog only if that version ranks above
 * the installed one. Confirming the dialog hands the VersionInfo to SystemMsgService under the
 * "data" extra.
 */
package com.prisavel.app.car.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.ViewUtil;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

import java.util.Locale;

public class SettingActivity extends HeaderActivity implements View.OnClickListener {
    private TextView tvLastVersion;
    private TextView tvCurrentVersion;

    /**
     * Intent extra key for a serialized VersionInfo; a caller that sets it opens this screen with
     * the update dialog already showing.
     */
    public static String VERSION_INFO = "version_info";

    /**
     * Null when the package lookup fails, and then initView leaves the current-version label as
     * laid out.
     */
    private PackageInfo pkgInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");

        try {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        initView();
        if (getIntent().getSerializableExtra(VERSION_INFO) != null) {
            showVersionInfo((VersionInfo) getIntent().getSerializableExtra(VERSION_INFO));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getSerializableExtra(VERSION_INFO) != null) {
            showVersionInfo((VersionInfo) intent.getSerializableExtra(VERSION_INFO));
        }
    }

    private void initView() {
        this.tvLastVersion = (TextView) this.findViewById(R.id.tv_last_version);
        this.tvCurrentVersion = (TextView) this.findViewById(R.id.tv_current_version);

        if (pkgInfo != null) {
            this.tvCurrentVersion.setText(String.format(Locale.CHINA, "当前版本 v%s", pkgInfo.versionName));
        }

        // This activity is the single listener for all five rows; onClick switches on the view id.
        ViewUtil.setClickListenerById(this, this, R.id.rl_change_password, R.id.rl_update_version, R.id.rl_about,
                R.id.rl_feedback, R.id.btn_logout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sp = MySharedPreferences.getSharedPreferences(this, "link_pref");
        String spVersion = sp.getString("pref_last_update_version", "");
        // An empty cached version leaves the label untouched, so the layout's text stays until a
        // check has stored a version.
        if (!TextUtils.isEmpty(spVersion)) {
            this.tvLastVersion.setText(String.format(Locale.CHINA, "最新版本 %s", spVersion));
        }
    }

    private void checkLatestVersionInfo() {
        new ApiInvocationTask<String, VersionInfo>(this) {
            @Override
            protected VersionInfo doInBackgroundInternal(String... params) {
                return AndroidApplication.getApplication().getService(DataService.class)
                        .getLatestVersionInfo(params[0]);
            }

            @Override
            protected void onPostExecuteInternal(VersionInfo result) {
                if (result != null) {
                    tvLastVersion.setText(String.format(Locale.CHINA, "最新版本 %s", result.getVersionCode()));
                    SharedPreferences sp = MySharedPreferences.getSharedPreferences(SettingActivity.this,
                            "link_pref");
                    String spVersion = sp.getString("pref_last_update_version", "");
                    // Writes only when the stored code differs: with "2.1" stored, a fetched "2.2"
                    // is saved, while a fetched "2.1" causes no write. onResume later shows
                    // whatever is stored.
                    if (spVersion != null && !spVersion.equals(result.getVersionCode())) {
                        MySharedPreferences.preferencesCommit(sp.edit().putString(
                                "pref_last_update_version", result.getVersionCode()));
                    }

                    // Same candidate-then-installed comparison as SetFragment; only a higher
                    // remote version opens the update dialog.
                    if (Utils.versionCompare(result.getVersionCode(), pkgInfo.versionName)) {
                        showVersionInfo(result);
                    } else {
                        Toast.makeText(SettingActivity.this, "当前已是最新版本(v" + pkgInfo.versionName + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SettingActivity.this, "当前已是最新版本(v" + pkgInfo.versionName + ")",
                            Toast.LENGTH_SHORT).show();
                }
                super.onPostExecuteInternal(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // A failed request is reported with the same already-latest toast as a successful
                // check that found nothing newer.
                Toast.makeText(SettingActivity.this, "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT)
                        .show();
            }
        }.execute("1");
    }

    public void showVersionInfo(final VersionInfo updateVersion) {
        final VersionInfo versionInfo = updateVersion;

        View view = LayoutInflater.from(this).inflate(R.layout.downloaddialog, null, false);
        ((TextView) view.findViewById(R.id.download_title)).setText(String.format(Locale.CHINA, "发现更新版本(%s)",
                updateVersion.getVersionCode()));

        String desc = updateVersion.getVersionDesc();
        // A null description leaves the layout's text. Otherwise each backslash followed by n in
        // the description text is turned into a real line break.
        if (desc != null) {
            ((TextView) view.findViewById(R.id.text_view)).setText(desc.replace("\\n", "\n"));
        }

        final Button btn_download = (Button) view.findViewById(R.id.download);
        Button btn_cancel = (Button) view.findViewById(R.id.cancel);
        // The dialog is shown before its button listeners are attached. Both buttons dismiss it,
        // and only the download button starts the service.
        final Dialog updateDialog = new Dialog(this, R.style.NobackDialog);
        updateDialog.setContentView(view);
        updateDialog.show();
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service gets the whole VersionInfo under the "data" extra, and the dialog is
                // dismissed after startService returns.
                Intent service = new Intent(SettingActivity.this, SystemMsgService.class);
                service.putExtra("data", versionInfo);
                startService(service);
                updateDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_password:
                // Password change is routed through LoginActivity.openLoginAfter, with the
                // ChangePwdActivity intent as the target, and is not started directly.
                LoginActivity.openLoginAfter(this, new Intent(this, ChangePwdActivity.class));
                break;
            case R.id.rl_update_version:
                checkLatestVersionInfo();
                break;
            case R.id.rl_about:
                CordovaWebActivity.openWeb(this, Const.getAboutUrl());
                break;
            case R.id.rl_feedback:
                CordovaWebActivity.openWeb(this, Const.getFeedbackUrl());
                break;
            // Logout runs before the navigation back to the main activity, so the main screen is
            // reached with the account already logged out.
            case R.id.btn_logout:
                AndroidApplication.getApplication().getService(AccountService.class).logout(this, false);
                AndroidApplication.backToMainActivity(this, true, false, false);
                break;
        }
    }
}
