/*
 * Tests the device-binding screens against the backend. Each test registers fresh users and sets
 * up bindings through CarManageService directly wherever a screen is not under test. It then
 * drives one screen and checks both its views and what the service reports afterwards. Every user
 * made through user() is remembered, and releaseDevice() unbinds DEVICE from each of them after
 * the test, so the next test can bind it again. Lists fill asynchronously, so rows() waits for the
 * count and lays the ListView out before child views are read.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.text.Spanned;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.solveren.enen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.prisavel.app.car.app.AccountScreensTest.awaitStarted;
import static com.prisavel.app.car.app.AccountScreensTest.awaitToast;
import static com.prisavel.app.car.app.AccountScreensTest.shown;
import static com.prisavel.app.car.app.AccountScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The binding screens, on the demo device 860001 (bind code 123456), which each test releases.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingScreensTest {

    static final String DEVICE = "860001", CODE = "123456";

    private AccountService accounts;
    private CarManageService cars;
    /**
     * Every mobile this test created, in order. JUnit builds a new instance for each test, so the
     * list starts empty each time.
     */
    private final List<String> users = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
        accounts = AndroidApplication.getApplication().getService(AccountService.class);
        cars = AndroidApplication.getApplication().getService(CarManageService.class);
    }

    @After
    public void releaseDevice() {
        // Tries every user, not just the owner, since applicants and drivers may also hold the
        // device.
        for (String mobile : users) {
            try {
                // A user without the device makes unbindCar throw. The exception is swallowed so
                // the remaining users are still released.
                cars.unbindCar(mobile, DEVICE);
            } catch (RuntimeException notBound) {
                // already released
            }
        }
    }

    private String user(boolean login) throws Exception {
        String mobile = TestSupport.register(login);
        users.add(mobile);
        return mobile;
    }

    /** A new user who owns DEVICE, logged in. */
    private String owner() throws Exception {
        String mobile = user(true);
        // Bound straight through the service, so the owner already manages DEVICE before any
        // screen opens.
        cars.bindDevice(mobile, DEVICE, CODE);
        return mobile;
    }

    private void login(String mobile) {
        // Switches the app's current user; every account here has the password register() set.
        accounts.login(mobile, "secret1", null, null, null, null);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity to resumed and visible, so its views and first loads have
        // started.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list's rows once it has this many. */
    private static ListView rows(Activity a, int listId, final int count) {
        final ListView list = (ListView) a.findViewById(listId);
        // Waits on the adapter's count, which changes once the screen's load returns.
        TestSupport.await(() -> list.getAdapter().getCount() == count);
        // ListView creates child views only during layout. Measuring and a fixed 480×2000 layout
        // make the visible rows exist for getChildAt, and 2000 px leaves room for the rows these
        // tests expect.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Picks a row of the select-list dialog on screen. */
    private static void pick(int position) {
        ListView list = (ListView) shown(R.id.list).findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Uses the same layout step as rows(), then fires the list's item listener for that
        // position.
        shadowOf(list).performItemClick(position);
    }

    private static void clickLeft(Dialog dialog) {
        // In these dialogs the left button confirms: the tests use it to save input and to confirm
        // an unbind.
        dialog.findViewById(R.id.dialog_left_button).performClick();
    }

    @Test
    public void bindManageListsApplicationsAndManagedCars() throws Exception {
        String owner = owner();
        String first = user(false), second = user(false);
        // Two applications are made directly, by users who are not logged in.
        cars.applyBindDevice(first, DEVICE, CODE);
        cars.applyBindDevice(second, DEVICE, CODE);
        // The owner logs in last, so the screen loads the owner's data.
        login(owner);

        BindManageActivity a = open(BindManageActivity.class, null);
        // The applications tab loads first, and the rows keep the order the applications were
        // made.
        ListView applies = rows(a, R.id.present_list, 2);
        assertEquals("绑定申请 2", text(a, R.id.present_manage));
        assertEquals("申请账号：" + first, ((TextView) applies.getChildAt(0).findViewById(R.id.present_account)).getText().toString());
        assertEquals("申请账号：" + second, ((TextView) applies.getChildAt(1).findViewById(R.id.present_account)).getText().toString());

        // Switching to the managed tab loads that tab's own list.
        a.findViewById(R.id.bind_manage).performClick();
        ListView managed = rows(a, R.id.manage_list, 1);
        assertTrue(a.findViewById(R.id.content_manage).isShown());
        assertEquals("可管理的设备 1", text(a, R.id.bind_manage));
        assertEquals("可使用的设备 0", text(a, R.id.bind_use));
        assertEquals("设备号：" + DEVICE, ((TextView) managed.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The device has one user, its owner.
        assertEquals("1个用户", ((TextView) managed.getChildAt(0).findViewById(R.id.tv_user_num)).getText().toString());

        a.findViewById(R.id.btnRight).performClick();
        assertEquals(BindDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindDeviceByItsNumber() throws Exception {
        String mobile = user(true);
        BindDeviceActivity a = open(BindDeviceActivity.class, null);
        a.findViewById(R.id.bind_device).performClick();
        // An empty device number is rejected before any request is sent.
        assertEquals("请输入设备号", ShadowToast.getTextOfLatestToast());

        type(a, R.id.device_num, DEVICE);
        type(a, R.id.device_verify, CODE);
        a.findViewById(R.id.bind_device).performClick();
        Intent next = awaitStarted(a);
        assertEquals(FinishBindDeviceActivity.class.getName(), next.getComponent().getClassName());
        // A user binding a device nobody manages becomes its manager, so the finish screen opens
        // in monitor mode.
        assertTrue(next.getBooleanExtra(FinishBindDeviceActivity.EXTRA_IS_MONITOR, false));
        Car car = cars.getBindCar(mobile).get(0);
        assertEquals(DEVICE, car.getDeviceNum());
        assertTrue(car.getRole().isMonitior());
    }

    @Test
    public void applyToBindACarSomeoneElseManages() throws Exception {
        String owner = owner();
        String applicant = user(true);
        BindDeviceActivity bind = open(BindDeviceActivity.class, null);
        type(bind, R.id.device_num, DEVICE);
        type(bind, R.id.device_verify, CODE);
        bind.findViewById(R.id.bind_device).performClick();
        Intent next = awaitStarted(bind);
        // DEVICE already has a manager, so the same form leads to an application and the monitor
        // flag is false.
        assertFalse(next.getBooleanExtra(FinishBindDeviceActivity.EXTRA_IS_MONITOR, true));

        FinishBindDeviceActivity a = open(FinishBindDeviceActivity.class, next);
        // the device, plate and account stand highlighted in the server's message
        CharSequence present = ((TextView) a.findViewById(R.id.present)).getText();
        assertTrue(present.toString().startsWith("设备" + DEVICE));
        assertEquals(3, ((Spanned) present).getSpans(0, present.length(), ForegroundColorSpan.class).length);
        a.findViewById(R.id.confirm_present).performClick();
        awaitToast("申请已发送，请等待管理员审核");
        assertTrue(a.isFinishing());
        List<BindApply> applies = cars.getBindApply(owner);
        // The application appears first in the owner's list, under the applicant's mobile.
        assertEquals(applicant, applies.get(0).getCUserId());
    }

    @Test
    public void enterCarInfoAfterBinding() throws Exception {
        String mobile = owner();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishBindDeviceActivity.class)
                .putExtra(FinishBindDeviceActivity.EXTRA_IS_MONITOR, true)
                .putExtra(FinishBindDeviceActivity.EXTRA_MONITOR_DEVICE, DEVICE)
                .putExtra(FinishBindDeviceActivity.EXTRA_MONITOR_PASSWORD, CODE);
        final FinishBindDeviceActivity a = open(FinishBindDeviceActivity.class, intent);
        assertEquals("设备" + DEVICE + "绑定成功", text(a, R.id.device_num));
        // Both lists are fields the screen fills from the backend, and picking a type or length
        // needs them loaded.
        TestSupport.await(() -> a.types != null && a.lengths != null);
        a.findViewById(R.id.confirm_success).performClick();
        // Saving with no type picked fails the first check.
        assertEquals("请选择车辆类型", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.car_type).performClick();
        // Picks row 1 of the type list and row 0 of the length list. The checks below confirm the
        // labels they produce.
        pick(1);
        a.findViewById(R.id.car_length).performClick();
        pick(0);
        a.findViewById(R.id.car_brand).performClick();
        Dialog plate = shown(R.id.dialog_edit);
        ((TextView) plate.findViewById(R.id.dialog_edit)).setText("桂A12345");
        clickLeft(plate);
        a.findViewById(R.id.maintenance_init).performClick();
        Dialog init = shown(R.id.total_mileage);
        ((TextView) init.findViewById(R.id.total_mileage)).setText("35200");
        ((TextView) init.findViewById(R.id.maintained_mileage)).setText("30000");
        init.findViewById(R.id.buy_car_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 5 here is June.
        date.updateDate(2023, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the date choice posted before the form dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        clickLeft(init);
        assertEquals("载货车", text(a, R.id.car_type));
        assertEquals("6.8米", text(a, R.id.car_length));
        assertEquals("已填写，点击修改信息", text(a, R.id.maintenance_init));

        a.findViewById(R.id.confirm_success).performClick();
        TestSupport.await(a::isFinishing);
        // The plate entered in the dialog is read back from the bound car.
        assertEquals("桂A12345", cars.getBindCar(mobile).get(0).getWholeBrand());
        assertEquals("载货车", cars.getCarInfo(mobile, DEVICE).getCType().getText());
    }

    @Test
    public void unbindACarIUse() throws Exception {
        // The owner binds DEVICE and then gives the driver a use binding directly.
        owner();
        String driver = user(false);
        cars.ownerBindCar(DEVICE, driver);
        login(driver);

        BindManageActivity a = open(BindManageActivity.class, null);
        a.findViewById(R.id.bind_use).performClick();
        ListView used = rows(a, R.id.use_list, 1);
        // In a use row, the user-count view acts as the unbind control, and its click opens the
        // confirm dialog.
        used.getChildAt(0).findViewById(R.id.tv_user_num).performClick();
        Dialog confirm = shown(R.id.dialog_left_button);
        clickLeft(confirm);
        awaitToast("解除绑定成功");
        // The tab's count drops to 0 without reopening the screen.
        assertEquals("可使用的设备 0", text(a, R.id.bind_use));
        assertTrue(cars.getBindCar(driver).isEmpty());
    }

    @Test
    public void agreeToABindApplication() throws Exception {
        String owner = owner();
        String applicant = user(false);
        cars.applyBindDevice(applicant, DEVICE, CODE);
        login(owner);

        BindManageActivity manage = open(BindManageActivity.class, null);
        ListView applies = rows(manage, R.id.present_list, 1);
        shadowOf(applies).performItemClick(0);
        Intent handle = shadowOf(manage).getNextStartedActivity();
        HandleApplyActivity a = open(HandleApplyActivity.class, handle);
        // The applicant's mobile is shown masked: the first nine digits and then two stars, e.g.
        // 15567890123 → 155678901**.
        assertTrue(text(a, R.id.apply_form).contains(applicant.substring(0, 9) + "**"));
        a.findViewById(R.id.agree).performClick();
        TestSupport.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Hands the handler's result back to the manage screen, as Android would when the handler
        // finishes.
        shadowOf(manage).receiveResult(handle, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // Waits until the reloaded applications list is empty.
        rows(manage, R.id.present_list, 0);
        // An agreed applicant becomes a user, not a manager.
        assertFalse(cars.getBindCar(applicant).get(0).getRole().isMonitior());
    }

    @Test
    public void carUsersAddRemoveAndHandOver() throws Exception {
        String owner = owner();
        String driver = user(false), next = user(false);
        cars.ownerBindCar(DEVICE, driver);

        BindManageActivity manage = open(BindManageActivity.class, null);
        manage.findViewById(R.id.bind_manage).performClick();
        rows(manage, R.id.manage_list, 1).getChildAt(0).findViewById(R.id.ll_content).performClick();
        CarUsersActivity a = open(CarUsersActivity.class, shadowOf(manage).getNextStartedActivity());
        // Two users to begin with: the owner and the driver.
        rows(a, R.id.lv_users, 2);

        a.findViewById(R.id.btnRight).performClick();
        Dialog add = shown(R.id.input_box);
        ((TextView) add.findViewById(R.id.input_box)).setText("1380000");
        clickLeft(add);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.input_box)).setText(next);
        clickLeft(add);
        ListView list = rows(a, R.id.lv_users, 3);
        // The valid mobile adds a third row, typed as a plain user.
        assertEquals("用户", ((TextView) list.getChildAt(2).findViewById(R.id.tv_user_type)).getText().toString());

        // A long press on row 1, the driver, opens a popup, and its remove item drops the driver.
        list.getChildAt(1).findViewById(R.id.ll_content).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_remove).performClick();
        list = rows(a, R.id.lv_users, 2);
        // After the removal, the newly added user moves up to row 1.
        assertEquals("手机号：" + next, ((TextView) list.getChildAt(1).findViewById(R.id.tv_phone)).getText().toString());

        list.getChildAt(1).findViewById(R.id.ll_content).performLongClick();
        // Assigning hands management over to that user, and the screen finishes. The last checks
        // show the roles have swapped.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_assignment).performClick();
        TestSupport.await(a::isFinishing);
        assertTrue(cars.getBindCar(next).get(0).getRole().isMonitior());
        assertFalse(cars.getBindCar(owner).get(0).getRole().isMonitior());
    }
}
