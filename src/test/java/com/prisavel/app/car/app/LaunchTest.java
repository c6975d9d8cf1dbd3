/*
 * Robolectric tests of the start-up path as a device runs it: launcher intent, splash, guide with
 * its privacy dialog, the main screen's tabs, and the cars drawn on the home map. setUp starts the
 * backend and clears the cached "count" preferences, so every test begins as a fresh install.
 * launch resolves the launcher intent, runs the splash for four seconds and returns whatever the
 * splash started. A test can call launch twice and see how the first run changed the second. shown
 * finds the single visible fragment in fl_content, and tapTheCar opens the bottom action sheet of
 * the one car on the home map.
 */
package com.prisavel.app.car.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.SupportMapFragment;
import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.DataService;
import com.prisaren.util.MySharedPreferences;
import com.solveren.enen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as Android runs it: launcher icon, splash, guide, main tabs, and the cars on the home map. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Without a login the screens still need the local backend.
        TestSupport.backend();
        // a new process: the launch counter's preferences are read afresh (MySharedPreferences keeps them in a static)
        MySharedPreferences.cleareSPCache("count");
    }

    /** Taps the launcher icon: the launcher activity the manifest names runs its splash; returns what it starts. */
    private static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest rather than built by hand, so a change to the launcher
        // activity breaks this assertion.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Four seconds of main-looper time let the splash's delayed hand-off run. Its start is
        // made from the application context, so it is read from the app's shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private static Fragment shown(Main3Activity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments in fl_content count. Finding a second visible one fails the test, and
            // null is returned when none is visible.
            if (f.getId() == R.id.fl_content && f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void firstLaunchShowsGuideThenTabs_laterLaunchGoesStraightToTabs() {
        Intent next = launch();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // The privacy dialog appears on the guide's first run. Agreeing closes it and keeps the
        // guide open.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.btn_tongyi).performClick();
        assertFalse(privacy.isShowing());
        assertFalse(guide.isFinishing());

        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        // Jumps straight to the last page without animation, then idles so the pager lays out that
        // page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View lastPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the last page is expected to have a click listener; it is found among the
            // laid-out pages that way.
            if (pager.getChildAt(i).hasOnClickListeners()) {
                lastPage = pager.getChildAt(i);
            }
        }
        lastPage.performClick();
        assertTrue(guide.isFinishing());
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class, next).setup().get();
        assertTrue(shown(main) instanceof WorriesFreeFragment);

        // The "count" cache is not cleared between launches within a test, so this second launch
        // sees the first launch recorded and goes straight to the main screen.
        assertEquals(Main3Activity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void refusingPrivacyClosesGuide_nextLaunchShowsGuideAgain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_jujue).performClick();
        assertTrue(guide.isFinishing());
        // Refusing does not record the launch, so the guide comes back next time.
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void eachTabShowsItsFragment_meTabLoggedOutOpensLogin() {
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        assertTrue(shown(main) instanceof WorriesFreeFragment);
        main.findViewById(R.id.rl_tab_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ServiceFragment);
        // The rl_tab_xy tab shows MyAccountFragment, the same fragment the me tab shows before
        // login.
        main.findViewById(R.id.rl_tab_xy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MyAccountFragment);

        main.findViewById(R.id.rl_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MyAccountFragment);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the login screen answers OK once the user has logged in
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof settingFragment);

        main.findViewById(R.id.rl_tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof WorriesFreeFragment);
    }

    @Test
    public void loggedInHomeShowsTheCarsOnTheMap_markerTapOpensActionSheet() throws Exception {
        ScreenUser.login();
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        GridView actions = tapTheCar(main, ScreenUser.DEVICE);
        // the owner's actions for the car
        assertEquals(7, actions.getAdapter().getCount());
    }

    @Test
    public void fuelTileOfAQ2CarOpensItsFuelReport() throws Exception {
        String mobile = TestSupport.register(true);
        TestSupport.ownCar(mobile, "860004", "桂A60004");
        // Loads the new car into the current user's cars before the main screen is built, so the
        // map shows 860004.
        AndroidApplication.getApplication().getService(CarManageService.class).getBindCar(mobile);
        Main3Activity main = Robolectric.buildActivity(Main3Activity.class).setup().get();
        GridView actions = tapTheCar(main, "860004");
        // Tile 1 is the fuel tile. The adapter builds it directly, because the grid may not have
        // laid it out.
        actions.getAdapter().getView(1, null, actions).findViewById(R.id.action).performClick();
        Intent fuel = shadowOf(main).getNextStartedActivity();
        assertEquals(FuelConsumptionActivity.class.getName(), fuel.getComponent().getClassName());
        FuelConsumptionActivity report = Robolectric.buildActivity(FuelConsumptionActivity.class, fuel).setup().get();
        final ListView days = (ListView) report.findViewById(R.id.fuel_listview);
        TestSupport.await(() -> days.getAdapter() != null && days.getAdapter().getCount() > 0);
        // The empty-state view must be hidden once days have loaded.
        assertEquals(View.GONE, report.findViewById(R.id.fuel_default).getVisibility());

        // the share hands on the month's comparison: the share of the other demo devices that used more fuel that month
        report.findViewById(R.id.share_chart).performClick();
        // peek leaves the start queued, so the wait does not consume the intent read on the next
        // line.
        TestSupport.await(() -> shadowOf(report).peekNextStartedActivity() != null);
        Bundle share = shadowOf(report).getNextStartedActivity().getBundleExtra("bundle");
        DataService data = AndroidApplication.getApplication().getService(DataService.class);
        float own = data.getfuelConsumptionByMonth(mobile, "860004", share.getString("date")).getAvg_oilwear();
        int higher = 0;
        for (String other : new String[]{"860001", "860002", "860003"}) {
            if (data.getfuelConsumptionByMonth(mobile, other, share.getString("date")).getAvg_oilwear() > own) {
                higher++;
            }
        }
        // The expected value is the percentage of the three other devices whose monthly average is
        // higher than this car's. For example, one higher device gives 100 × 1 / 3 = 33.33, with a
        // tolerance of 0.01.
        assertEquals(100f * higher / 3, share.getFloat("oilCompare"), 0.01f);
    }

    /** The user's only car on the home map: its marker is tapped; returns the action sheet's tiles. */
    private static GridView tapTheCar(Main3Activity main, String device) throws Exception {
        BaiduMap map = null;
        // The loop does not break, so if several map fragments exist, the last one is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                map = ((SupportMapFragment) f).getMapView().getMap();
            }
        }
        final BaiduMap homeMap = map;
        TestSupport.await(() -> !homeMap.getOverlays().isEmpty());
        List<Overlay> overlays = homeMap.getOverlays();
        // Exactly one marker must be drawn, and its CarLocation extra must name the expected
        // device.
        assertEquals(1, overlays.size());
        Marker marker = (Marker) overlays.get(0);
        assertEquals(device, ((CarLocation) marker.getExtraInfo().get("CarLocation")).getDeviceId());

        homeMap.performMarkerClick(marker);
        // The marker tap posts the sheet's fragment transaction; idling lets it run before the
        // sheet is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        WorriesFreeFragment home = (WorriesFreeFragment) shown(main);
        CarActionFragment sheet = (CarActionFragment) home.getChildFragmentManager().findFragmentByTag("fragment_bottom_dialog");
        assertTrue(sheet.getDialog().isShowing());
        return (GridView) sheet.getView().findViewById(R.id.actions);
    }
}
