/*
 * Exercises the oil-price, service-station, station-booking, nearby-place and drive-helper screens
 * under Robolectric, tapping views and reading the intents, toasts, dialogs and map overlays they
 * produce. The pick helper makes a SelectView choice the way a user does, through the popup window
 * the view opens. One test fixes the phone's position with the "sdk.location" system property, and
 * tearDown clears it after every test so the position does not carry over into later tests in the
 * same JVM. The booking test saves a reservation through the screen and reads it back through
 * ServingStationService.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.view.SelectView;
import com.solveren.enen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Oil prices, service stations and their booking, nearby places, the drive helper. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

    @After
    public void tearDown() {
        // Cleared even in tests that never set it, since clearing an absent property is harmless
        // and makes the cleanup independent of which test ran.
        System.clearProperty("sdk.location");
    }

    /** Opens a SelectView's drop-down and taps the option with this text, as a user does. */
    private static void pick(SelectView select, String text) {
        // Clicking opens a popup window, and its content view is the ListView of options read
        // below.
        select.performClick();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Each option row is built with getView and a null convertView, so every iteration
            // inflates a fresh row whose select_item text is compared and clicked.
            TextView option = (TextView) options.getAdapter().getView(i, null, options).findViewById(R.id.select_item);
            if (text.equals(option.getText().toString())) {
                option.performClick();
                return;
            }
        }
        // Reached only when no option text matched, so a missing choice fails the test instead of
        // leaving the previous selection in place.
        fail("no option " + text);
    }

    @Test
    public void todaysOilPricesOfTheProvinceWhereThePhoneIs() {
        TestSupport.backend();
        TodayOilPriceActivity activity = Robolectric.buildActivity(TodayOilPriceActivity.class).setup().get();
        final GridView prices = (GridView) activity.findViewById(R.id.oil_price);
        TestSupport.await(() -> prices.getAdapter() != null);
        // With no "sdk.location" set in this test, this is the province the screen shows.
        assertEquals("北京市", ((TextView) activity.findViewById(R.id.province)).getText().toString());
        assertEquals(3, prices.getAdapter().getCount());
        View first = prices.getAdapter().getView(0, null, prices);
        assertEquals("0#柴油", ((TextView) first.findViewById(R.id.oil_type)).getText().toString());
        // The first grid cell is the first oil type, with its price shown to two decimals.
        assertEquals("7.60", ((TextView) first.findViewById(R.id.oil_price)).getText().toString());
    }

    @Test
    public void findStationsNearbyOnTheMapAndByKeyword() {
        TestSupport.backend();
        // A fixed position given as a comma-separated pair; the station markers near it are loaded
        // around this point.
        System.setProperty("sdk.location", "22.817,108.3669");
        ServiceSearchingBaiduActivity activity = Robolectric.buildActivity(ServiceSearchingBaiduActivity.class).setup().get();
        final BaiduMap map = ((MapView) activity.findViewById(R.id.service_map)).getMap();
        // Three markers are expected around the fixed position before any marker is tapped.
        TestSupport.await(() -> map.getOverlays().size() == 3);
        map.performMarkerClick((Marker) map.getOverlays().get(0));
        View window = map.getInfoWindow().getView();
        assertEquals("玉柴南宁民族大道服务站", ((TextView) window.findViewById(R.id.tv_name)).getText().toString());
        window.findViewById(R.id.tv_call_tel).performClick();
        // The dialog's left button confirms the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick();
        // not granted yet: the call permission is asked for, and no call is made
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, the same two taps produce a tel: URI holding the
        // station's number with its hyphen removed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        window.findViewById(R.id.tv_call_tel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick();
        assertEquals("tel:07715551001", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.map_search).performClick();
        activity.findViewById(R.id.map_search_confirm).performClick();
        // Confirming an empty search only shows a toast asking for a keyword and leaves the map as
        // it was.
        assertEquals(activity.getString(R.string.please_search_key), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.map_search_input)).setText("柳州");
        activity.findViewById(R.id.map_search_confirm).performClick();
        // A keyword search replaces the three nearby markers with the single match.
        TestSupport.await(() -> map.getOverlays().size() == 1);
        map.performMarkerClick((Marker) map.getOverlays().get(0));
        assertEquals("柳州城中服务站", ((TextView) map.getInfoWindow().getView().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void stationsByProvinceAndCityLeadToTheBookingForm() throws Exception {
        ScreenUser.login();
        ServiceListActivity areas = Robolectric.buildActivity(ServiceListActivity.class).setup().get();
        final SelectView province = (SelectView) areas.findViewById(R.id.province_select);
        // Non-empty province text means the province list has loaded, so pick finds its options.
        TestSupport.await(() -> province.getText().length() > 0);
        pick(province, "广西壮族自治区");
        // The city is picked after the province, in the order a user follows.
        pick((SelectView) areas.findViewById(R.id.city_select), "南宁市");
        areas.findViewById(R.id.researchBtn).performClick();
        // The search button's intent is handed unchanged to buildActivity below, so the range
        // screen receives the same "city" extra the app would send.
        Intent rangeIntent = shadowOf(areas).getNextStartedActivity();
        assertEquals("南宁市", rangeIntent.getStringExtra("city"));

        ServiceRangeActivity range = Robolectric.buildActivity(ServiceRangeActivity.class, rangeIntent).setup().get();
        final ListView stations = (ListView) range.findViewById(R.id.search_list);
        TestSupport.await(() -> stations.getAdapter() != null && stations.getChildCount() > 0);
        assertEquals(3, stations.getAdapter().getCount());
        View row = stations.getChildAt(0);
        assertEquals("玉柴南宁民族大道服务站", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The booking intent carries the station's code and its phone number exactly as listed.
        row.findViewById(R.id.appointment).performClick();
        Intent book = shadowOf(range).getNextStartedActivity();
        assertEquals(ServiceStationBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("S001", book.getStringExtra("code"));
        assertEquals("0771-5551001", book.getStringExtra("phone"));
    }

    @Test
    public void bookAStationChecksTheFormAndSavesTheBooking() throws Exception {
        String mobile = ScreenUser.login();
        Intent intent = new Intent().putExtra("code", "S004").putExtra("name", "柳州城中服务站").putExtra("phone", "0772-2881001")
                .putExtra("distance", "未知");
        ServiceStationBookActivity activity = Robolectric.buildActivity(ServiceStationBookActivity.class, intent).setup().get();
        // Submitting an empty form stops at the first check, whose toast is the name hint.
        activity.findViewById(R.id.book_now).performClick();
        assertEquals(activity.getString(R.string.book_my_name_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.my_name)).setText("王师傅");
        ((EditText) activity.findViewById(R.id.my_phone)).setText(mobile);
        ((EditText) activity.findViewById(R.id.engine_id)).setText("YC4S0003");
        // Choosing the second entry of book_types is what makes the saved appointment type "1" at
        // the end.
        pick((SelectView) activity.findViewById(R.id.book_type), activity.getResources().getStringArray(R.array.book_types)[1]);
        activity.findViewById(R.id.service_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the time dialog's negative button fills service_time only once the main looper
        // has run its pending work, hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.service_time)).getText().length() > 0);
        ((EditText) activity.findViewById(R.id.service_address)).setText("柳州市城中区文昌路8号");
        activity.findViewById(R.id.book_now).performClick();
        // The screen finishes after a successful save, so waiting for isFinishing waits for the
        // save to complete.
        TestSupport.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.sava_book_success), ShadowToast.getTextOfLatestToast());

        List<ServiceStationBook> books = AndroidApplication.getApplication().getService(ServingStationService.class)
                .findReservation(null, 1, 20).results;
        assertEquals("柳州城中服务站", books.get(0).getStationName());
        assertEquals("1", books.get(0).getAppointmentType());
    }

    @Test
    public void nearbyGasStationsArePagedAsTheListScrollsAndDialled() {
        TestSupport.backend();
        // Title, keyword and type code for the nearby search.
        Intent intent = AroundResourceActivity.getStartIntent(RuntimeEnvironment.getApplication(), "周边加油站", "加油站", "010100");
        AroundResourceActivity activity = Robolectric.buildActivity(AroundResourceActivity.class, intent).setup().get();
        final ListView result = (ListView) activity.findViewById(R.id.list_view_result);
        // More than 10 rows means the first page is in, and the laid-out first row is read below.
        TestSupport.await(() -> result.getAdapter().getCount() > 10 && result.getChildCount() > 0);
        View first = result.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.tv_name)).getText().toString().contains("加油站"));
        String distance = ((TextView) first.findViewById(R.id.tv_distance)).getText().toString();
        // Distance text is digits and dots, a space, then "m" or "km".
        assertTrue(distance, distance.matches("[\\d.]+ k?m"));
        first.findViewById(R.id.tv_phone).performClick();
        // The phone view dials with ACTION_DIAL rather than calling, so no call permission is
        // needed here.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // Scrolling to the last row loads the next page; the footer goes away when loading ends,
        // leaving 12 rows in all.
        result.setSelection(result.getAdapter().getCount() - 1);
        TestSupport.await(() -> result.getFooterViewsCount() == 0);
        assertEquals(12, result.getAdapter().getCount());
    }

    @Test
    public void surroundingResourcesListsItsFourCategories() {
        TestSupport.backend();
        SurroundingResourcesActivity activity = Robolectric.buildActivity(SurroundingResourcesActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.resources_gv);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.resources_type_title)).getText()).append(' ');
        }
        // Each title is followed by one space, so the string checks both the four titles and their
        // order.
        assertEquals("服务站 加油站 修理厂 住宿 ", titles.toString());
    }

    @Test
    public void driveHelperTilesOpenNearbySearchTheTerminalToolAndTheViolationPage() {
        TestSupport.backend();
        DriveHelperActivity activity = Robolectric.buildActivity(DriveHelperActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // All nine tiles must be laid out before any of them is tapped by position.
        TestSupport.await(() -> grid.getChildCount() == 9);
        grid.getChildAt(0).performClick();
        Intent around = shadowOf(activity).getNextStartedActivity();
        assertEquals(AroundResourceActivity.class.getName(), around.getComponent().getClassName());
        assertEquals("加油站", around.getStringExtra(AroundResourceActivity.PARAM_KEYWORD));
        // Tile 7 opens a WebActivity page and tile 6 shows a dialog instead of starting a screen.
        grid.getChildAt(7).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(6).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
