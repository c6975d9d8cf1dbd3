/*
 * Shows no layout of its own. onCreate passes the four coordinates to
 * OpenLocalMapUtils.openLocalMapRoute and finishes at once, so the activity only forwards the
 * request.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;

import com.prisavel.app.car.util.OpenLocalMapUtils;

/**
 * Navigation to a service station or a searched place: hands the current position and the
 * destination (float extras "currentLat", "currentLon", "lat", "lon") to an installed map app
 * through OpenLocalMapUtils and closes.
 */
public class ServiceNaviActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so an absent destination becomes 0,0. The floats are widened
        // to double, and the last two arguments are null.
        OpenLocalMapUtils.openLocalMapRoute(this,
                (double) getIntent().getFloatExtra("currentLat", 0),
                (double) getIntent().getFloatExtra("currentLon", 0),
                (double) getIntent().getFloatExtra("lat", 0),
                (double) getIntent().getFloatExtra("lon", 0), null, null);
        finish();
    }
}
