package com.prisavel.app.car.app;

/**
 * The trip-track screen CarDriveReportAdapter opens: VehicleTrackingActivity's playback on the
 * Baidu map, with the same extras.
 */
public class VehicleBaiduTrackingActivity extends VehicleTrackingActivity {
}
