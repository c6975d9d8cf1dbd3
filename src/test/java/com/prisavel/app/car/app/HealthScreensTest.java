/*
 * Drives the fault-alert, fault-detail, driving-behaviour and working-monitor screens under
 * Robolectric against the test backend. Each test clicks views as a user would and uses
 * TestSupport.await to wait until asynchronous loads reach the views. setUp logs in through
 * ScreenUser before every test, and keeps the returned mobile so serverAlerts can read the
 * server's own copy of the alerts. The alerts test checks server state after acting in the UI: the
 * first alert's read flag and then the emptied list. The driving test registers a separate owner
 * with two cars instead of using the logged-in user.
 */
package com.prisavel.app.car.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.view.MySwipeRefreshLayout;
import com.prisavel.app.car.view.SelectView;
import com.solveren.enen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fault alerts of the owner's car and a fault's detail; the driving-behaviour screen of a chosen car and its day's score; the working monitor of its engine. */
@RunWith(RobolectricTestRunner.class)
public class HealthScreensTest {

    /**
     * Mobile of the user ScreenUser logged in before the current test; serverAlerts sends it as
     * CUserId.
     */
    private String mobile;

    @Before
    public void setUp() throws Exception {
        mobile = ScreenUser.login();
    }

    /**
     * Reads the alert history straight from the backend through ApiInvoker, not through the
     * screen, so marking read and deleting can be confirmed where they are stored.
     */
    private JsonNode serverAlerts() {
        return AndroidApplication.getApplication().getService(ApiInvoker.class).invoke("messageBizAction.getHistoryMessageList",
                "CUserId", mobile, "CType", new String[]{"12"}, "CMessageId", "0");
    }

    @Test
    public void workingMonitorShowsTheOilUseRateOfTheEngine() {
        // The screen is given the car's flow number through the "arg_car_flow_no" extra.
        Intent intent = new Intent(AndroidApplication.getApplication(), WorkingMonitorActivity.class).putExtra("arg_car_flow_no", "LFV2A21K8D3000003");
        final WorkingMonitorActivity activity = Robolectric.buildActivity(WorkingMonitorActivity.class, intent).setup().get();
        // The wait covers tv_device_id being filled, not only the rate view existing, so the rate
        // is not read before the monitor data have arrived.
        TestSupport.await(() -> activity.findViewById(R.id.tv_oil_use_rate) != null
                && ((TextView) activity.findViewById(R.id.tv_device_id)).getText().length() > 0);
        assertEquals("18.2%", ((TextView) activity.findViewById(R.id.tv_oil_use_rate)).getText().toString());
    }

    @Test
    public void faultAlertsListOpenMarkReadAndDelete() {
        FailureAlertActivity activity = Robolectric.buildActivity(FailureAlertActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view_result);
        // Both counts must be positive: the adapter fills from the network, rows are laid out only
        // after that, and getChildAt(0) below needs a laid-out row.
        TestSupport.await(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        // today's alert stays listed with today as the start and the end, the end picked twice (the dialog opens on the
        // picked dates), after a pull to refresh
        int alerts = list.getAdapter().getCount();
        for (int field : new int[]{R.id.start_time, R.id.end_time, R.id.end_time}) {
            activity.findViewById(field).performClick();
            // Each field click opens a picker dialog, and bt_set accepts the date it shows
            // unchanged, so both ends of the range stay on today.
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_set).performClick();
        }
        final MySwipeRefreshLayout swipe = (MySwipeRefreshLayout) activity.findViewById(R.id.swipe);
        // The flag is set before onRefresh so the following wait for !isRefreshing really waits
        // for the reload to clear it; if the flag were never set, the wait would pass at once.
        swipe.setRefreshing(true);
        activity.onRefresh();
        TestSupport.await(() -> !swipe.isRefreshing());
        assertEquals(alerts, list.getAdapter().getCount());

        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString().contains("燃油供给压力低"));

        // Tapping the row starts the detail screen with BUSINESS_ID built as the device plus "-0",
        // and marks the first alert read on the server.
        row.findViewById(R.id.ll_main).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarFaultDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ScreenUser.DEVICE + "-0", detail.getStringExtra(CarFaultDetailActivity.BUSINESS_ID));
        TestSupport.await(() -> serverAlerts().get(0).path("BRead").asBoolean());

        list.getChildAt(0).findViewById(R.id.bt_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog's left button confirms the delete. The adapter count is 0 right after, so the
        // one alert left the list at once, while the server-side removal is awaited separately.
        confirm.findViewById(R.id.dialog_left_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        TestSupport.await(() -> serverAlerts().size() == 0);
    }

    @Test
    public void drivingBehaviourShowsThePlateOfTheCarOpened() throws Exception {
        // A fresh owner gets two cars, each given a device id and a plate.
        String owner = TestSupport.register(true);
        TestSupport.ownCar(owner, "860001", "桂A860001");
        TestSupport.ownCar(owner, "860002", "桂A860002");
        // getBindCar loads the bound cars into the current user's roles, whose key set the loop
        // below walks.
        AndroidApplication.getApplication().getService(CarManageService.class).getBindCar(owner);
        Device last = null;
        for (Device d : AndroidApplication.getApplication().getService(AccountService.class).currentUser().getRoles().keySet()) {
            last = d;
        }
        Intent intent = new Intent().putExtra(DrivingBehaviorActivity.PLATE_NUMBER, last.getPlateNumber())
                .putExtra(DrivingBehaviorActivity.DEVICE_ID, last.getDeviceId());
        DrivingBehaviorActivity activity = Robolectric.buildActivity(DrivingBehaviorActivity.class, intent).setup().get();
        assertEquals(last.getPlateNumber(), ((SelectView) activity.findViewById(R.id.bv_selectview)).getSelectedText_2().toString());

        // yesterday both cars drove with bad behaviour, which costs points; a clean driving day scores full marks
        final TextView score = (TextView) activity.findViewById(R.id.bv_score);
        TestSupport.await(() -> score.getText().length() > 0);
        // The score text ends in 分, which is stripped before parsing; yesterday's bad driving must
        // leave it below 100.
        assertTrue(score.getText().toString(), Integer.parseInt(score.getText().toString().replace("分", "")) < 100);
        Calendar clean = Calendar.getInstance();
        // The clean day depends on the car: for device "860002" it is two days back, for the other
        // car three days back, e.g. a test run on the 10th picks the 8th for "860002".
        clean.add(Calendar.DATE, "860002".equals(last.getDeviceId()) ? -2 : -3);
        activity.findViewById(R.id.tv_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to the clean day, and the positive button applies it, which reloads
        // the score until it reads full marks.
        picker.updateDate(clean.get(Calendar.YEAR), clean.get(Calendar.MONTH), clean.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> score.getText().toString().equals("100分"));
    }

    @Test
    public void faultDetailShowsTheFaultAndOpensPartsAndBooking() {
        Intent intent = new Intent().putExtra(CarFaultDetailActivity.BUSINESS_ID, ScreenUser.DEVICE + "-0")
                .putExtra(CarFaultDetailActivity.DEV_CODE, ScreenUser.DEVICE).putExtra(CarFaultDetailActivity.CAR_CODE, "");
        CarFaultDetailActivity activity = Robolectric.buildActivity(CarFaultDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Three rows in the adapter, with more than one laid out, so getChildAt(1) below is
        // present.
        TestSupport.await(() -> list.getAdapter().getCount() == 3 && list.getChildCount() > 1);
        assertEquals("94", ((TextView) activity.findViewById(R.id.tv_code_spm)).getText().toString());
        assertEquals("18", ((TextView) activity.findViewById(R.id.tv_code_fmi)).getText().toString());
        // The car code view shows the DEV_CODE extra, while CAR_CODE was passed empty.
        assertEquals(ScreenUser.DEVICE, ((TextView) activity.findViewById(R.id.tv_code_car)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("故障描述 : 燃油供给压力低", ((TextView) row.findViewById(R.id.tv_fault_describe)).getText().toString());

        // The fault's goods row opens a Cordova page on the test backend whose URL carries a
        // keyword search parameter.
        row.findViewById(R.id.ll_fault_goods_content).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(CordovaWebActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getStringExtra(CordovaWebActivity.WEB_URL), search.getStringExtra(CordovaWebActivity.WEB_URL)
                .startsWith("http://127.0.0.1:18080/") && search.getStringExtra(CordovaWebActivity.WEB_URL).contains("keyword="));

        // Row 2 is built through getView, since it may not be laid out as a child; its dr_btn2
        // opens a Cordova page whose URL carries a serviceId.
        list.getAdapter().getView(2, null, list).findViewById(R.id.dr_btn2).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(CordovaWebActivity.WEB_URL).contains("serviceId"));
    }
}
