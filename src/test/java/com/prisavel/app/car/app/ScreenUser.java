/*
 * Gives the screen tests one logged-in owner. The first call in a JVM registers an account and
 * binds DEVICE. Later calls log back in with the stored mobile. Every call then loads that owner's
 * bound cars.
 */
package com.prisavel.app.car.app;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarManageService;

/**
 * The owner the screen tests share: registered through the app once per JVM, owns the spare demo device 860003
 * (bind code 888888), which no other test binds. Its mobile is kept in a system property so every Robolectric
 * sandbox finds it.
 */
final class ScreenUser {

    static final String DEVICE = "860003";

    private ScreenUser() {
    }

    /** Logs the owner in (registering and binding on first use) and loads its cars into the account. */
    static String login() throws Exception {
        TestSupport.backend();
        TestSupport.chatService();
        AccountService accounts = AndroidApplication.getApplication().getService(AccountService.class);
        CarManageService cars = AndroidApplication.getApplication().getService(CarManageService.class);
        String mobile = System.getProperty("jobs2.owner");
        if (mobile == null) {
            mobile = TestSupport.register(true);
            cars.bindDevice(mobile, DEVICE, "888888");
            // Set only after the bind returns, so if registration or binding throws, the next call
            // starts over and registers again.
            System.setProperty("jobs2.owner", mobile);
        } else {
            accounts.login(mobile, "secret1", null, null, null, null);
        }
        // Runs on both paths, so the account holds the owner's cars whether they were just bound
        // or restored by login.
        cars.getBindCar(mobile);
        return mobile;
    }
}
