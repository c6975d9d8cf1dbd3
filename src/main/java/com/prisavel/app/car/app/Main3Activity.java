/*
 * Hosts the app's four bottom tabs and swaps their fragments in one content frame through
 * changeTab. Each tab is a TabInfo that pairs a tab view, its icon and its label with a fragment.
 * A tap goes through idMap to onTabClick, which sends a user with no account to LoginActivity
 * before opening the last tab and comes back to that tab through onActivityResult. curIndex and
 * preIndex track the selection and change only in changeTab. onNewIntent handles tab jumps and
 * logout or kick-out signals, and back presses need a second press within two seconds to finish.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.util.ActivityUtils;
import com.prisavel.app.car.view.CustomerDialogBuilder;
import com.prisaren.util.NetworkUtil;
import com.solveren.enen.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class Main3Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the login screen opened from the last tab; onActivityResult reacts only to
     * this code.
     */
    private static final int REQ_CODE_ME_LOGIN = 1002;

    /**
     * Boolean Intent extras read in onNewIntent; the go-to-tab extras are checked before the
     * logout and kick-out extras.
     */
    public static final String EXTRA_GO_HOME_FRAGMENT = "goHomeFragment";
    public static final String EXTRA_GO_ME_FRAGMENT = "goMeFragment";

    // 用户被踢离，需要登出
    public static final String EXTRA_IS_USER_KICKED_OUT = "main.is.user.kicked.out";

    // 服务被踢离
    public static final String EXTRA_IS_SERVICE_KICKED_OUT = "main.is.service.kicker.out";

    // 用户手动退出
    public static final String EXTRA_IS_USER_LOGOUT = "main.is.user.logout";

    private AccountService accountService;
    private NotificationService notificationService;

    private ImageView ivTabHome, ivTabsv, ivTabxx, ivTabMe;
    private TextView tvTabHome, tvTabsv,tvTabxx, tvTabMe;

    private List<TabInfo> tabInfos;
    private WorriesFreeFragment homeFragment;
    private ServiceFragment serviceFragment;
    private settingFragment meFragment;

    private MyAccountFragment myaccountFragment;

    /**
     * Positions in tabInfos, set in initTabs to match the order the tabs are added; onTabClick,
     * changeTab, onNewIntent and onBackPressed compare against them.
     */
    private int homeFragmentIndex, meFragmentIndex,serviceFragmentIndex,xxFragmentIndex;
    /**
     * Tab的View Id到页签索引的映射
     */
    private SparseIntArray idMap;

    /**
     * 登出后置为true，标记MeFragment需要恢复为初始页面
     */
    private boolean resetMeFragment;

    /**
     * 点击Tab，切换页签<br/>
     */
    private View.OnClickListener onTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // SparseIntArray.get returns 0 for an id it lacks, but only the views registered in
            // initTabs carry this listener, so each lookup finds a stored index.
            onTabClick(idMap.get(v.getId()));
        }
    };

    private void onTabClick(int index) {
        // For a different tab, the last tab needs a logged-in user; with none, LoginActivity opens
        // and the selection stays put until a RESULT_OK comes back.
        if (index != curIndex) {
            if (index == meFragmentIndex && accountService.currentUser() == null) {
                startActivityForResult(new Intent(this, LoginActivity.class), REQ_CODE_ME_LOGIN);
            } else {
                changeTab(index);
            }
        } else if (index == meFragmentIndex) {
            changeTab(meFragmentIndex);
        }
    }

    /**
     * Both start at -1, so the first changeTab has no previous tab to grey out or hide; preIndex
     * takes the old curIndex on each in-range switch.
     */
    private int preIndex = -1;
    private int curIndex = -1; // 刚进入app，用于页面切换
    private String cityName = "";
    private CustomerDialogBuilder cdb = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        notificationService = AndroidApplication.getApplication().getService(NotificationService.class);
        // The tabs are built and the first one is shown before the network check runs and before
        // the background login work is queued.
        initView();

        if (!NetworkUtil.isConnectingInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.wrong_network, Toast.LENGTH_SHORT).show();
        }

        // The three calls run in sequence inside one Runnable given to asyncApiInvocation: account
        // auto-login, then service login, then the module version query.
        ApiInvocationTask.asyncApiInvocation.execute(new Runnable() {
            @Override
            public void run() {
                accountService.autoLogin(); // 自动登录
                AndroidApplication.getApplication().getService(ServiceLoginCRMService.class).autoLoginService();//自动登录服务
                AndroidApplication.getApplication().getService(DataService.class).queryModuleVersionList();//查询模块版本列表
            }
        });
    }
    private void initView() {
        ivTabHome = (ImageView) findViewById(R.id.iv_tab_home);
        ivTabsv = (ImageView) findViewById(R.id.iv_tab_sv);
        ivTabxx = (ImageView) findViewById(R.id.iv_tab_xx);
        ivTabMe = (ImageView) findViewById(R.id.iv_tab_me);
        tvTabHome = (TextView) findViewById(R.id.tv_tab_home);
        tvTabsv = (TextView) findViewById(R.id.tv_tab_category);
        tvTabxx = (TextView) findViewById(R.id.tv_tab_xy);
        tvTabMe = (TextView) findViewById(R.id.tv_tab_me);

        initTabs();
        // Index 0 is the home tab, so the activity opens on it.
        int originalIndex = 0;
        changeTab(originalIndex);
    }

    private void initTabs() {
        // The fragments are created once here; changeTab only shows and hides these same
        // instances.
        tabInfos = new ArrayList<>();
        homeFragment = WorriesFreeFragment.newInstance();
        meFragment = settingFragment.newInstance(true, false);
        serviceFragment = ServiceFragment.newInstance();
        myaccountFragment= MyAccountFragment.newInstance(true, false);

        // Each add is followed by its index assignment, so the list order and the four index
        // fields must stay in step. For example, the third add (rl_tab_xy with myaccountFragment)
        // is position 2, and idMap maps that view's id to 2.
        tabInfos.add(new TabInfo(findViewById(R.id.rl_tab_home), ivTabHome, tvTabHome, homeFragment, R.drawable.ic_tab_home_light, R.drawable.ic_tab_home_gray));
        homeFragmentIndex = 0;
        tabInfos.add(new TabInfo(findViewById(R.id.rl_tab_category), ivTabsv, tvTabsv,serviceFragment, R.drawable.ic_tab_category_light, R.drawable.ic_tab_category_gray));
        serviceFragmentIndex = 1;
        tabInfos.add(new TabInfo(findViewById(R.id.rl_tab_xy), ivTabxx, tvTabxx,myaccountFragment, R.drawable.ic_tab_message_light, R.drawable.ic_tab_message_gray));
        xxFragmentIndex = 2;
        tabInfos.add(new TabInfo(findViewById(R.id.rl_tab_me), ivTabMe, tvTabMe, meFragment, R.drawable.ic_tab_me_light, R.drawable.ic_tab_me_gray));
        meFragmentIndex = 3;

        // Maps each tab view id to its list position, sets every icon to its default drawable and
        // attaches the shared listener; label colours are left to changeTab.
        idMap = new SparseIntArray(tabInfos.size());
        for (int i = 0; i < tabInfos.size(); i++) {
            TabInfo tabInfo = tabInfos.get(i);
            idMap.put(tabInfo.tab.getId(), i);
            tabInfo.ivTab.setImageResource(tabInfo.tabIconDefault);
            tabInfo.tab.setOnClickListener(onTabClickListener);
        }

    }


    /**
     * 通过Intent参数：goMeFragment / goHomeFragment 切换页签；登出或被踢离时通知各页签并回到首页
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Tab jumps are checked first, so an intent that also carries logout extras only switches
        // tabs.
        if (intent.getBooleanExtra(EXTRA_GO_ME_FRAGMENT, false)) {
            changeTab(meFragmentIndex);
        } else if(intent.getBooleanExtra(EXTRA_GO_HOME_FRAGMENT, false)){
            changeTab(homeFragmentIndex);
        }else{
            boolean isUserKickedOut = intent.getBooleanExtra(EXTRA_IS_USER_KICKED_OUT, false);
            boolean isServiceKickedOut = intent.getBooleanExtra(EXTRA_IS_SERVICE_KICKED_OUT, false);
            // Only a user kick-out logs the account out here; a service kick-out or a manual
            // logout only notifies the fragments.
            if (isUserKickedOut) {
                accountService.logout(this, true);
            }
            if (intent.getBooleanExtra(EXTRA_IS_USER_LOGOUT, false) || isUserKickedOut || isServiceKickedOut) {
                // Notifies only the fragments that are added and implement OnLogoutListener, then
                // sets resetMeFragment and returns to the home tab.
                for (int i = 0; i < tabInfos.size(); i++) {
                    Fragment fragment = tabInfos.get(i).fragment;
                    /*                有回调函数接口logout就调用                */
                    if (fragment.isAdded() && fragment instanceof OnLogoutListener) {
                        OnLogoutListener onLogoutListener = (OnLogoutListener) fragment;
                        onLogoutListener.onLogout();
                    }
                }
                resetMeFragment = true;
                changeTab(homeFragmentIndex);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private void changeTab(int index) {
        // Greys the current tab's icon and label and keeps its fragment as the one to hide; while
        // curIndex is -1 nothing is greyed and null is passed.
        Fragment hideFragment = null;
        if(curIndex >= 0 && curIndex < tabInfos.size()){
            TabInfo curTabInfo = tabInfos.get(curIndex);
            curTabInfo.ivTab.setImageResource(curTabInfo.tabIconDefault);
            curTabInfo.tvTab.setTextColor(getResources().getColor(R.color.text_color_gray));

            hideFragment = curTabInfo.fragment;
        }

        if (index >= 0 && index < tabInfos.size()) {
            // Each time the last tab is selected, a re-tap included, meFragment is handed the
            // member-center URL from Const before it is shown.
            if (index == meFragmentIndex) {
                meFragment.resetMainUrl(Const.getMemberCenterUrl());
            }

            TabInfo tabInfo = tabInfos.get(index);
            tabInfo.ivTab.setImageResource(tabInfo.tabIconChecked);
            tabInfo.tvTab.setTextColor(getResources().getColor(R.color.text_color_light));

            // Shows the chosen fragment in fl_content and passes the previous one to hide; on a
            // re-tap both are the same fragment.
            ActivityUtils.showFragment(getSupportFragmentManager(), tabInfo.fragment, hideFragment, R.id.fl_content);

            preIndex = curIndex;
            curIndex = index;

            // Analytics events are sent only for the home tab and the last tab.
            if(index == homeFragmentIndex){
                MobclickAgent.onEvent(this, "main_home");
            }else if(index == meFragmentIndex){
                MobclickAgent.onEvent(this, "main_me");
            }
        }
    }

    /**
     * Implemented by tab fragments that must react to logout; onNewIntent calls it on each one
     * that is added.
     */
    interface OnLogoutListener{

        void onLogout();
    }

    /**
     * Holds one tab's view, icon, label, fragment and two icon drawables; tabIconChecked shows
     * while the tab is selected and tabIconDefault otherwise.
     */
    class TabInfo {
        View tab;
        ImageView ivTab;
        TextView tvTab;
        Fragment fragment;
        int tabIconChecked, tabIconDefault;
        /*        构造器形式保存资源                    */
        TabInfo(View tab, ImageView iv, TextView tv, Fragment fragment, int tabIconChecked, int tabIconDefault) {
            this.tab = tab;
            this.ivTab = iv;
            this.tvTab = tv;
            this.fragment = fragment;
            this.tabIconChecked = tabIconChecked;
            this.tabIconDefault = tabIconDefault;
        }
    }

    /*軟件連按兩次退出軟件*/
    long lastBackTimeMillis = 0;
    @Override
    public void onBackPressed() {
        boolean handled = false;
        // On the last tab, meFragment gets the first chance through onGoBackClick; if it returns
        // true the press is consumed and the exit timer is left unchanged.
        if (curIndex == meFragmentIndex) {
            if (meFragment != null && meFragment.isAdded() && meFragment.onGoBackClick()) {
                handled = true;
            }
        }

        if (!handled) {

            // A second press that is not consumed, within 2000 ms, finishes the activity. Because
            // lastBackTimeMillis starts at 0, the first press always shows the toast. For example,
            // presses at 10000 and 11500 ms differ by 1500 and exit; a press at 12500 after one at
            // 10000 differs by 2500, so it shows the toast again and restarts the window.
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastBackTimeMillis < 2000) {

                finish();

            } else {
                Toast.makeText(this, "再按一次返回退出程序", Toast.LENGTH_SHORT).show();
            }
            lastBackTimeMillis = currentTimeMillis;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for the login request switches to the last tab; a cancelled login
        // leaves the current tab selected.
        if (resultCode == RESULT_OK){
            if (requestCode == REQ_CODE_ME_LOGIN) {
                changeTab(meFragmentIndex);
            }
        }
    }


}
