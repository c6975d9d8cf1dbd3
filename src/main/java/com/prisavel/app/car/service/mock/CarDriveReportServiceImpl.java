/*
 * Mock drive-report service whose constructor fills a fixed report (1000.0 mileage, 100.0 average
 * speed, time "100:10:10") and a list of four roles.
 */
package com.prisavel.app.car.service.mock;

import com.prisavel.app.car.entity.CarDriveReport;
import com.prisavel.app.car.entity.RoleInfo;
import com.prisavel.app.car.service.CarDriveReportService;

import java.util.ArrayList;
import java.util.List;

public class CarDriveReportServiceImpl implements CarDriveReportService {

    private List<RoleInfo> list;
    private CarDriveReport cdr = new CarDriveReport();

    public CarDriveReportServiceImpl() {
        cdr.setTotalMileage(1000.0F);
        cdr.setDrivieTime("100:10:10");
        cdr.setAvgSpeed(100.0F);

        list = new ArrayList<>();

        // The index runs 0 to 3 and is appended to each base string, so device codes run from
        // kGHH4340 to kGHH4343.
        for (int i = 0; i < 4; i++) {
            RoleInfo role = new RoleInfo();
            role.setCDevCde("kGHH434" + i);
            role.setCLcnNo("桂B1234" + i);
            list.add(role);
        }
    }

    @Override
    public List<CarDriveReport> getDriveReportData(String CUserId, String CDevCde, String btime, String etime) {
        return null;
    }
}
