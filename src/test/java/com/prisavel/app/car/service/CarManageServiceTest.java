/*
 * Exercises CarManageService, with AccountService for the current user, against TestSupport's
 * backend. It uses one shared demo device and its password and switches between fresh accounts
 * acting as owner, applicant or driver. Because DEVICE is shared, each test ends by unbinding
 * every account it bound, so the next test finds the device free. Roles are checked both in the
 * server's lists and in the cached current user.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Binding, bind applications and car users against the backend's demo device 860002; every test leaves it unbound
 * (860003 belongs to the screen tests' owner).
 */
@RunWith(RobolectricTestRunner.class)
public class CarManageServiceTest {

    static final String DEVICE = "860002";
    static final String PASSWORD = "123456";

    private AccountService accountService;
    private CarManageService cars;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
        accountService = AndroidApplication.getApplication().getService(AccountService.class);
        cars = AndroidApplication.getApplication().getService(CarManageService.class);
    }

    /**
     * Test accounts log in with "secret1", the password they were registered with.
     */
    private void login(String mobile) {
        accountService.login(mobile, "secret1", null, null, null, null);
    }

    /** As BindDeviceActivity and BindManageActivity call it; the account's roles follow the server's list. */
    @Test
    public void boundCarIsListedThenUnbound() throws Exception {
        String owner = TestSupport.register(true);
        // For a device nobody has bound yet, the check returns isMonitor true. The applicant's
        // check below, on a bound device, returns false.
        assertTrue(cars.checkBindingDevice(owner, DEVICE, PASSWORD).isMonitor);
        cars.bindDevice(owner, DEVICE, PASSWORD);
        assertTrue(accountService.currentUser().isAdminOf(DEVICE));

        List<Car> bound = cars.getBindCar(owner);
        assertEquals(1, bound.size());
        assertEquals(DEVICE, bound.get(0).getDeviceNum());
        // Role value "1" marks the account that bound the device. Applicants and added drivers get
        // "2".
        assertEquals("1", bound.get(0).getRole().getValue());

        cars.unbindCar(owner, DEVICE);
        assertTrue(cars.getBindCar(owner).isEmpty());
        // Unbinding also removes the device from the cached current user, not just from the
        // server's list.
        assertNull(accountService.currentUser().getDevice(DEVICE));
    }

    /**
     * A second user applies to bind the owner's device (FinishBindDeviceActivity); the owner opens it in BindManageActivity
     * and agrees (HandleApplyActivity).
     */
    @Test
    public void bindApplicationAnsweredByOwner() throws Exception {
        String owner = TestSupport.register(true);
        cars.bindDevice(owner, DEVICE, PASSWORD);
        String applicant = TestSupport.register(true);
        CheckBindResult check = cars.checkBindingDevice(applicant, DEVICE, PASSWORD);
        assertFalse(check.isMonitor);
        // For a bound device the check's message starts with the device number and an opening
        // bracket before the plate.
        assertTrue(check.message.startsWith("设备" + DEVICE + "已绑定车牌号【"));
        cars.applyBindDevice(applicant, DEVICE, PASSWORD);

        // Registering the applicant switched the current user, so the owner logs in again before
        // reading applications.
        login(owner);
        List<BindApply> applies = cars.getBindApply(owner);
        assertEquals(1, applies.size());
        assertEquals(applicant, applies.get(0).getCUserId());
        cars.readApply(applies.get(0));
        // the read mark (kept locally) survives the list's refresh
        assertEquals(ApplyState.Read, cars.getBindApply(owner).get(0).getState());
        cars.handleBindApply(applies.get(0), true);
        // Once the owner has answered it, the application no longer appears in the owner's list.
        assertTrue(cars.getBindApply(owner).isEmpty());

        login(applicant);
        List<Car> bound = cars.getBindCar(applicant);
        assertEquals(DEVICE, bound.get(0).getDeviceNum());
        assertEquals("2", bound.get(0).getRole().getValue());
        // Two users are now bound to the device: the owner and the approved applicant.
        assertEquals(2, bound.get(0).getDriversNum());

        // The applicant unbinds first, then the owner logs back in and unbinds too, leaving DEVICE
        // free.
        cars.unbindCar(applicant, DEVICE);
        login(owner);
        cars.unbindCar(owner, DEVICE);
    }

    /** CarUsersActivity: the owner adds a driver by mobile and removes him by the UC id the list shows. */
    @Test
    public void ownerAddsAndRemovesCarUser() throws Exception {
        String driver = TestSupport.register(false);
        String owner = TestSupport.register(true);
        cars.bindDevice(owner, DEVICE, PASSWORD);

        cars.ownerBindCar(DEVICE, driver);
        List<UserInfo> users = cars.getDtusBindInfo(new String[]{DEVICE}).get(0).getUsers();
        assertEquals(2, users.size());
        // The order of the user list is not fixed, so the driver's entry is picked by mobile
        // number.
        UserInfo added = users.get(0).getCMob().equals(driver) ? users.get(0) : users.get(1);
        assertEquals("2", added.getCBindRole());

        // Removal takes the UC user id from the list, not the mobile number used to add the
        // driver.
        cars.ownerUnBindCar(DEVICE, added.getCUcUserId());
        users = cars.getDtusBindInfo(new String[]{DEVICE}).get(0).getUsers();
        assertEquals(1, users.size());
        assertEquals(owner, users.get(0).getCMob());

        cars.unbindCar(owner, DEVICE);
    }
}
