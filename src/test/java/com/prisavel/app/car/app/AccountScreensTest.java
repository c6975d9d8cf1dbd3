/*
 * Robolectric tests that drive the account screens through real clicks and check both the screen
 * and the AccountService state. setUp prepares the backend and chat service through TestSupport
 * and takes the service from the application, which tests then query for the logged-in user or log
 * in with directly. Static helpers set field text, wait for a toast or a started activity, open
 * the Me tab and find a shown dialog by a view it contains. Steps that go over the network are
 * waited on with TestSupport.await, while checks made right after a click read state at once.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.SystemMsgService;
import com.solveren.enen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset and change the password, log out, check for an update and download it. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private AccountService accountService;

    @Before
    public void setUp() {
        // Called for their effect before any screen is built. Tests call backend() again later to
        // read the last SMS code sent to a number.
        TestSupport.backend();
        TestSupport.chatService();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void awaitToast(final String text) {
        // Waits until the latest toast equals the text, for toasts raised after a background
        // request; toasts shown directly on a click are checked with assertEquals at once.
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent awaitStarted(final Activity a) {
        // peek leaves the intent in place during the wait; get then removes and returns it.
        TestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The main screen with the Me tab open. */
    static Activity meTab() {
        Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        main.findViewById(R.id.rl_tab_me).performClick();
        // Idling the main looper runs the work posted by the tab click before callers look for
        // views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The dialog on screen that holds this view, or null. */
    static Dialog shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing filters out dialogs that were shown earlier and closed since.
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void registerByPhoneSmsCodeAndPassword() throws Exception {
        Activity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
        a.findViewById(R.id.btn_next).performClick();
        // With the box ticked and no number typed, next must give the missing-number toast at
        // once.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        String mobile = TestSupport.freshMobile();
        type(a, R.id.user_info, mobile);
        a.findViewById(R.id.btn_next).performClick();
        awaitToast("验证码已发送，请注意查收");
        // The code typed is the one the test backend last sent to this number, so no real SMS is
        // needed.
        type(a, R.id.code, TestSupport.backend().lastSmsCode(mobile));
        a.findViewById(R.id.btn_next).performClick();
        // The button text turning into the finish label marks the switch to the password step.
        TestSupport.await(() -> "完成".equals(((TextView) a.findViewById(R.id.btn_next)).getText().toString()));
        type(a, R.id.new_password, "secret1");
        type(a, R.id.new_pass_two, "secret1");
        a.findViewById(R.id.btn_next).performClick();
        awaitToast("注册成功");
        // Registration ends logged in: the main screen is started and the service holds the new
        // number.
        assertEquals(Main3Activity.class.getName(), awaitStarted(a).getComponent().getClassName());
        assertEquals(mobile, accountService.currentUser().getAccountNum());
    }

    @Test
    public void resetForgottenPasswordBySms() throws Exception {
        String mobile = TestSupport.register(false);
        Activity a = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
        type(a, R.id.phone_number, mobile);
        a.findViewById(R.id.get_code).performClick();
        awaitToast("验证码已发送，请注意查收");
        type(a, R.id.code, TestSupport.backend().lastSmsCode(mobile));
        a.findViewById(R.id.next).performClick();
        TestSupport.await(() -> a.findViewById(R.id.password_set).isShown());
        type(a, R.id.new_password, "secret2");
        type(a, R.id.new_pass_two, "secret2");
        a.findViewById(R.id.finish).performClick();
        awaitToast("密码设置成功");
        assertTrue(a.isFinishing());
        // Logging in with the new password through the service shows the server accepted it.
        assertEquals(mobile, accountService.login(mobile, "secret2", null, null, null, null).getAccountNum());
    }

    @Test
    public void changePasswordFromMeTab() throws Exception {
        String mobile = TestSupport.register(true);
        Activity main = meTab();
        main.findViewById(R.id.rl_change_password).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePwdActivity.class.getName(), open.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(ChangePwdActivity.class, open).setup().get();
        type(a, R.id.old_password, "secret1");
        a.findViewById(R.id.finish).performClick();
        // With only the old password filled, finish gives the missing-password toast
        // synchronously.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.new_password, "secret3");
        type(a, R.id.new_pass_two, "secret3");
        a.findViewById(R.id.finish).performClick();
        awaitToast("密码设置成功");
        assertEquals(Main3Activity.class.getName(), awaitStarted(a).getComponent().getClassName());
        // A password change logs the user out, so currentUser is null and the new password is
        // checked with a fresh login.
        assertNull(accountService.currentUser());
        assertEquals(mobile, accountService.login(mobile, "secret3", null, null, null, null).getAccountNum());
    }

    @Test
    public void logOutFromMeTab() throws Exception {
        TestSupport.register(true);
        Activity main = meTab();
        main.findViewById(R.id.btn_logout).performClick();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertNull(accountService.currentUser());
        Intent back = shadowOf(main).getNextStartedActivity();
        // The main screen is started again with the logout extra set.
        assertTrue(back.getBooleanExtra(Main3Activity.EXTRA_IS_USER_LOGOUT, false));
    }

    @Test
    public void updateCheckOffersNewerVersionAndDownloadsIt() throws Exception {
        TestSupport.register(true);
        Application app = RuntimeEnvironment.getApplication();
        // Installed version 0.9 lies below the 1.0 the check reports, so an update must be
        // offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Activity main = meTab();
        main.findViewById(R.id.rl_update_version).performClick();
        TestSupport.await(() -> shown(R.id.download_title) != null);
        Dialog dialog = shown(R.id.download_title);
        assertEquals("发现更新版本(1.0)", ((TextView) dialog.findViewById(R.id.download_title)).getText().toString());
        assertEquals("最新版本 1.0", ((TextView) main.findViewById(R.id.tv_last_version)).getText().toString());

        dialog.findViewById(R.id.download).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // Started services are drained until the one carrying the VersionInfo in its data extra.
        while (service != null && service.getSerializableExtra("data") == null) {
            service = shadowOf(app).getNextStartedService();
        }
        VersionInfo version = (VersionInfo) service.getSerializableExtra("data");
        // The service is built and run by hand, since Robolectric only records startService calls.
        Robolectric.buildService(SystemMsgService.class, service).create().startCommand(0, 1);
        // The expected file name carries the offered version, 1.0.
        final File apk = new File(app.getDir("ynwl", 0), "link_v1.0.apk");
        // The download is done once an ACTION_VIEW activity starts; its APK MIME type is checked
        // next.
        TestSupport.await(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        // The download URL is the assertion message, so a failing run shows what was fetched.
        assertTrue(version.getDownUrl(), apk.length() > 0);
    }

    @Test
    public void updateCheckInAccountCenterSaysTheInstalledVersionIsTheLatest() {
        Application app = RuntimeEnvironment.getApplication();
        // 1.0.0 counts as current, and the toast echoes it with a V prefix.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        Activity a = Robolectric.buildActivity(AccountCenterActivity.class).setup().get();
        a.findViewById(R.id.check_update).performClick();
        awaitToast("当前已是最新版本(V1.0.0)");
    }

    @Test
    public void notificationUpdateReachingARemovedAccountCentreFragmentIsDropped() throws Exception {
        AccountCenterActivity2 a = Robolectric.buildActivity(AccountCenterActivity2.class).setup().get();
        final AccountCenterFragment fragment = (AccountCenterFragment) a.getSupportFragmentManager().findFragmentById(R.id.account_center);
        // the update is posted from the notification thread, then the fragment is removed before it runs
        Thread update = new Thread(() -> fragment.onUpdate(Collections.<MessageInfo>emptyList()));
        // join makes sure onUpdate has returned before the fragment is removed. The idle then runs
        // whatever it left on the main looper, and the test passes only if that work does not
        // crash on the removed fragment.
        update.start();
        update.join();
        a.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }
}
