/*
 * Drives the maintenance screens under Robolectric as a logged-in test user. The first is a
 * reminder list whose rows open a detail screen and can be deleted. The second is a detail screen
 * that opens the baseline editor. The third is the editor itself, which checks its form and saves.
 * The first two tests write an overdue baseline through MaintenanceService so the server has a
 * reminder to return. The third reads the saved baseline back through the same service to confirm
 * the form reached it.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.service.MaintenanceService;
import com.solveren.enen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Maintenance reminders, the maintenance detail and its baseline. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceScreensTest {

    /**
     * Fetched from the application after login in setUp, so every test writes and reads the
     * baseline as the logged-in user.
     */
    private MaintenanceService maintenance;

    @Before
    public void setUp() throws Exception {
        ScreenUser.login();
        maintenance = AndroidApplication.getApplication().getService(MaintenanceService.class);
    }

    /** A baseline whose next maintenance (every 5000 km) is already due, which makes the server send a reminder. */
    private void dueBaseline() {
        // 5300 is the total mileage, which the detail later hands on as TOTAL_MILEAGE, and 0 the
        // mileage at the last maintenance. With the 5000 km interval the next service falls at 0 +
        // 5000 = 5000 km, and 5000 - 5300 leaves -300 km, the figure the detail test checks.
        maintenance.adjustMaintain(ScreenUser.DEVICE, 5300, 0, "", LocalDate.now().minusYears(1).toString());
    }

    @Test
    public void maintenanceRemindersListOpenDetailAndDelete() {
        dueBaseline();
        CarMaintenanceActivity activity = Robolectric.buildActivity(CarMaintenanceActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view_result);
        // The adapter fills asynchronously from the server; waiting for child views as well
        // ensures row 0 exists before its text is read.
        TestSupport.await(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        int count = list.getAdapter().getCount();
        String reminder = ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString();
        // The pattern allows a minus sign in the remaining mileage because this baseline is
        // already past its due mileage, and it leaves the suggested date unchecked.
        assertTrue(reminder, reminder.matches(ScreenUser.DEVICE + "需要进行.类保养，剩余里程-?\\d+km，建议保养日期.*"));

        list.getChildAt(0).findViewById(R.id.ll_main).performClick();
        // Under Robolectric the click only records the start intent; the detail screen is not
        // launched here.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarMaintenanceExActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ScreenUser.DEVICE, detail.getStringExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID));

        list.getChildAt(0).findViewById(R.id.bt_delete).performClick();
        // The dialog's left button confirms the delete; the count dropping by exactly one shows
        // only the clicked reminder went.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick();
        assertEquals(count - 1, list.getAdapter().getCount());
    }

    @Test
    public void maintenanceDetailShowsNextMaintenanceAndOpensAdjust() {
        dueBaseline();
        Intent intent = new Intent().putExtra(CarMaintenanceExActivity.EXTRA_LOCATING_DEV_ID, ScreenUser.DEVICE);
        CarMaintenanceExActivity activity = Robolectric.buildActivity(CarMaintenanceExActivity.class, intent).setup().get();
        final TextView next = (TextView) activity.findViewById(R.id.next_maintenance);
        final LinearLayout items = (LinearLayout) activity.findViewById(R.id.item);
        TestSupport.await(() -> items.getChildCount() > 0);
        // Only the prefix is checked: -300.0km follows from the baseline as worked out in
        // dueBaseline, while the rest of the text depends on today's date.
        assertTrue(next.getText().toString(), next.getText().toString().startsWith("-300.0km/"));
        assertEquals("A类保养", ((TextView) activity.findViewById(R.id.maintenance_type)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.maintenance_num)).getText().toString());
        assertEquals("更换机油", ((TextView) items.getChildAt(0).findViewById(R.id.select_item)).getText().toString());

        activity.findViewById(R.id.adjust).performClick();
        // The editor is opened for a result, and it must receive the total mileage the baseline
        // stored.
        Intent adjust = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AdjustMaintenanceActivity.class.getName(), adjust.getComponent().getClassName());
        assertEquals(5300, adjust.getIntExtra(AdjustMaintenanceActivity.TOTAL_MILEAGE, 0));
    }

    @Test
    public void adjustBaselineChecksTheFormAndSaves() {
        Intent intent = new Intent().putExtra(AdjustMaintenanceActivity.DEV_ID, ScreenUser.DEVICE)
                .putExtra(AdjustMaintenanceActivity.TOTAL_MILEAGE, 5300);
        ActivityController<AdjustMaintenanceActivity> controller = Robolectric.buildActivity(AdjustMaintenanceActivity.class, intent).setup();
        AdjustMaintenanceActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.total_mileage)).setText("12000");
        ((EditText) activity.findViewById(R.id.maintained_mileage)).setText("10000");
        // Saving before a buy date is chosen must be refused with a toast, even though both
        // mileage fields are filled.
        activity.findViewById(R.id.save).performClick();
        assertEquals("请选择购车时间", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buy_car_time).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 2 is the third month and the field
        // reads one month higher than the number passed.
        picker.updateDate(2023, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted, so the field shows the
        // picked date before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2023-03-15", ((TextView) activity.findViewById(R.id.buy_car_time)).getText().toString());
        activity.findViewById(R.id.save).performClick();
        // Saving goes through the server, so the test waits for the editor to finish itself, then
        // checks it returned RESULT_OK to its caller.
        TestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Reading back through the service proves the form's values were stored, not just shown on
        // screen.
        Car car = maintenance.queryMaintain(ScreenUser.DEVICE);
        assertEquals(12000, car.getTotalMileage());
        assertEquals(10000, car.getLastbyMileage());
        assertEquals("2023-03-15", car.getBuyTime());
    }
}
