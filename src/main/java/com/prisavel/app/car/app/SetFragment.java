/*
 * Settings tab hosted in AccountCenterActivity2, with about, update check and customer-service
 * entries. onCreateView wires the rows and reads the installed package info once. onResume
 * compares that version with the last update version cached in the "link_pref" preferences to
 * choose the update icon and tip. The update check fetches the latest VersionInfo in the
 * background and hands a newer one to the host's showVersionInfo; a null result and a failed call
 * both end in the same already-latest toast.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.solveren.enen.R;

public class SetFragment extends Fragment implements View.OnClickListener {
    private View view;
    private AccountCenterActivity2 activity;
    private AccountService accountService;
    private NotificationService notificationService;
    private PackageInfo pkgInfo = null;
    private AndroidApplication app;
    private TextView checkUpdateText;
    private TextView checkUpdateTextTips;
    private TextView serviceIcon;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_set, container, false);
        // The host is cast to AccountCenterActivity2, so this fragment can only be attached there;
        // the cast also gives access to showVersionInfo.
        activity = (AccountCenterActivity2) getActivity();
        app = (AndroidApplication) activity.getApplication();
        accountService = ((AndroidApplication) activity.getApplication()).getService(AccountService.class);
        notificationService = app.getService(NotificationService.class);

        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.check_update).setOnClickListener(this);
        view.findViewById(R.id.customer_service).setOnClickListener(this);
        checkUpdateText = (TextView) view.findViewById(R.id.check_update_text);
        checkUpdateTextTips = (TextView) view.findViewById(R.id.check_update_tips_text);
        serviceIcon=(TextView)view.findViewById(R.id.service_icon);





        PackageManager pm = activity.getPackageManager();
        // If the lookup fails, pkgInfo stays null; onResume checks for that before comparing
        // versions.
        try {
            pkgInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences sp = MySharedPreferences.getSharedPreferences(activity, "link_pref");
        // The cached version defaults to an empty string when no check has stored one yet.
        String spVersion = sp.getString("pref_last_update_version", "");

        // Uses the same versionCompare(candidate, installed) argument order as the update check,
        // so the new-version icon appears exactly when a check would offer that cached version.
        if (pkgInfo != null && Utils.versionCompare(spVersion, pkgInfo.versionName)) {
            Drawable imgLeft = getResources().getDrawable(R.drawable.icon_check_update_new);
            // setCompoundDrawables draws nothing without bounds, so both branches first apply the
            // drawable's minimum size.
            imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
            checkUpdateText.setCompoundDrawables(imgLeft, null, null, null);
            checkUpdateTextTips.setText("新版本：" + spVersion);
        } else {
            Drawable imgLeft = getResources().getDrawable(R.drawable.icon_check_update);
            imgLeft.setBounds(0, 0, imgLeft.getMinimumWidth(), imgLeft.getMinimumHeight());
            checkUpdateText.setCompoundDrawables(imgLeft, null, null, null);
            checkUpdateTextTips.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about:
                startActivity(new Intent(activity, AboutUsActivity.class));
                break;
            case R.id.check_update:
                checkLatestVersionInfo();
                break;
            case R.id.customer_service:
                // A missing CRM account, or one without a token id, sends the user to the service
                // login; otherwise the contact screen opens directly.
                ServiceCrm sc=AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).getServiceAccount();
                if (sc==null||sc.getTokenid()==null){
                    startActivity(new Intent(activity, ServerLoginActivity.class));
                }else{
                    Intent intent1=new Intent(getActivity(),CustomerContactActivity.class);
                    startActivity(intent1);
                }
                break;
            default:
                break;
        }
    }

    private void checkLatestVersionInfo() {
        new ApiInvocationTask<String, VersionInfo>(activity) {
            @Override
            protected VersionInfo doInBackgroundInternal(String... params) {
                // The single argument "1" passed to execute arrives here as params[0] and is
                // forwarded unchanged.
                return app.getService(DataService.class).getLatestVersionInfo(params[0]);
            }

            @Override
            protected void onPostExecuteInternal(VersionInfo result) {
                // Only a version that versionCompare ranks above the installed one opens the
                // host's update dialog; any other result, including null, shows the
                // current-version toast. Unlike SettingActivity, the fetched version is not
                // written to preferences.
                if (result != null) {
                    if (Utils.versionCompare(result.getVersionCode(), pkgInfo.versionName)) {
                        activity.showVersionInfo(result);
                    } else {
                        Toast.makeText(activity, "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
                }
                super.onPostExecuteInternal(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                // A failed request gets the same toast as an up-to-date result, so the server's
                // error message is never shown here.
                Toast.makeText(activity, "当前已是最新版本(v" + pkgInfo.versionName + ")", Toast.LENGTH_SHORT).show();
            }
        }.execute("1");
    }


}
