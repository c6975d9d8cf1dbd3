/*
 * Binds a device to a freshly registered owner, stores a maintenance baseline for it, and reads it
 * back both as raw car data and as the next maintenance derived from it. The device is unbound at
 * the end.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.MaintainInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.prisavel.app.car.service.CarManageServiceTest.DEVICE;
import static com.prisavel.app.car.service.CarManageServiceTest.PASSWORD;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceServiceTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.chatService();
    }

    /**
     * AdjustMaintenanceActivity saves the baseline, CarMaintenanceExActivity reads it back and the next maintenance
     * worked out from it (the backend's plan: every 5000 km or 6 months, A and B alternating).
     */
    @Test
    public void maintenanceAdjustedThenRead() throws Exception {
        String owner = TestSupport.register(true);
        CarManageService cars = AndroidApplication.getApplication().getService(CarManageService.class);
        MaintenanceService maintenance = AndroidApplication.getApplication().getService(MaintenanceService.class);
        // DEVICE and PASSWORD are shared with CarManageServiceTest.
        cars.bindDevice(owner, DEVICE, PASSWORD);

        // Arguments in the order the reads below confirm: total mileage, last maintenance mileage,
        // last maintenance date, purchase date.
        maintenance.adjustMaintain(DEVICE, 23000, 20000, "2025-09-10", "2024-03-01");

        Car car = maintenance.queryMaintain(DEVICE);
        assertEquals(23000, car.getTotalMileage());
        assertEquals(20000, car.getLastbyMileage());
        assertEquals("2025-09-10", car.getLastbyTime());
        assertEquals("2024-03-01", car.getBuyTime());
        MaintainInfo next = maintenance.getMaintainDetail(owner, DEVICE);
        // Last maintenance at 20000 km plus the 5000 km interval gives 25000; less the 23000
        // already driven, 2000 km remain.
        assertEquals(2000f, next.getRemainMileage(), 0f);
        // Last maintenance on 2025-09-10 plus six months gives 2026-03-10.
        assertEquals("2026-03-10", next.getNextTime());
        assertEquals("A类保养", next.getMaintain().getMaintainType());
        assertEquals(2, next.getMaintain().getItemList().size());

        // Unbinds so DEVICE is not left bound to this owner.
        cars.unbindCar(owner, DEVICE);
    }
}
