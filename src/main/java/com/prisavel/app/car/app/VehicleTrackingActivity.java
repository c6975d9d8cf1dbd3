/*
 * Fetches one day's track in the background and converts each point from GPS to Baidu coordinates.
 * It then draws three markers: green at the first point, red at the last, and a yellow car marker
 * that playback moves. onCreate fills the summary texts from the extras and starts loadTrack,
 * whose result goes to showTrack, which rebuilds the shared points list and carMarker. The play
 * button starts playStep, which walks playIndex through points on the main-thread Handler.
 * onDestroy removes any step still pending.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.prisavel.app.car.entity.CarTrack;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.solveren.enen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One day's trip of a device on the Baidu map: loads the track points through
 * CarLocationService.getCarTrack, marks start and end, and replays the trip with a moving car
 * marker. Extras: "vehicle.tracking.devid", "vehicle.tracking.date" (yyyy-MM-dd), "totalMileage"
 * (km), "totalTime" (minutes) and "avgSpeed" (km/h), all floats but the first two.
 */
public class VehicleTrackingActivity extends HeaderActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds between playback steps. A 100-point track takes about 30 seconds to
     * replay.
     */
    private static final long PLAY_INTERVAL = 300;

    private BaiduMap baiduMap;
    /**
     * The loaded track in Baidu coordinates, in the order returned. Only showTrack fills it, and
     * playStep reads it.
     */
    private final List<LatLng> points = new ArrayList<LatLng>();
    private Marker carMarker;
    /**
     * Index of the next point that playStep moves the car to.
     */
    private int playIndex;
    /**
     * Created with the activity on the main thread, so posted steps run where the map may be
     * changed.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the car one point and posts itself again until the last point is used. If showTrack
     * clears carMarker, the chain stops at its next run.
     */
    private final Runnable playStep = new Runnable() {
        @Override
        public void run() {
            if (carMarker != null && playIndex < points.size()) {
                carMarker.setPosition(points.get(playIndex++));
                handler.postDelayed(this, PLAY_INTERVAL);
            }
        }
    };

    /**
     * Driving time in minutes as text, e.g. 62 gives "1小时2分钟" and 45 gives "45分钟".
     */
    public static String drivingTimeFormChange(int minutes) {
        // Under an hour only minutes are shown: 0 gives "0分钟", and exactly 60 gives "1小时0分钟".
        if (minutes < 60) {
            return minutes + "分钟";
        }
        return minutes / 60 + "小时" + minutes % 60 + "分钟";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_tracking);
        setTitle("车辆行驶轨迹");
        String devId = getIntent().getStringExtra("vehicle.tracking.devid");
        // The date string is shown as it is and passed to loadTrack. totalTime is rounded to whole
        // minutes before formatting, so 61.6 becomes 62, shown as "1小时2分钟".
        String date = getIntent().getStringExtra("vehicle.tracking.date");
        ((TextView) findViewById(R.id.tv_date)).setText(date);
        ((TextView) findViewById(R.id.tv_mileage)).setText(getString(R.string.share_track_mileage,
                getIntent().getFloatExtra("totalMileage", 0)));
        ((TextView) findViewById(R.id.tv_time)).setText(drivingTimeFormChange(
                Math.round(getIntent().getFloatExtra("totalTime", 0))));
        ((TextView) findViewById(R.id.tv_avg_speed)).setText(getString(R.string.share_track_avg_speed,
                getIntent().getFloatExtra("avgSpeed", 0)));
        // Must be set before loadTrack, because showTrack draws on baiduMap when the result
        // arrives.
        baiduMap = ((MapView) findViewById(R.id.track_map)).getMap();
        findViewById(R.id.btn_play).setOnClickListener(this);
        loadTrack(devId, date);
    }

    private void loadTrack(String devId, String date) {
        new ApiInvocationTask<String, List<CarTrack>>(this) {
            @Override
            protected List<CarTrack> doInBackgroundInternal(String... params) {
                Date from;
                try {
                    // Parsed in the China locale. A date that does not parse gives an empty list,
                    // which showTrack reports as no track for the day. The end time is the start
                    // plus 86,399,000 ms.
                    from = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(params[1]);
                } catch (ParseException e) {
                    return new ArrayList<CarTrack>();
                }
                // The whole day: from 00:00:00 to 23:59:59.
                Date to = new Date(from.getTime() + 24 * 3600 * 1000L - 1000);
                AndroidApplication app = AndroidApplication.getApplication();
                // Runs on the background thread, so this call may block. Both services come from
                // the application object.
                return app.getService(CarLocationService.class).getCarTrack(
                        app.getService(AccountService.class).currentUser(), params[0], from, to, true);
            }

            @Override
            protected void onPostExecuteInternal(List<CarTrack> tracks) {
                super.onPostExecuteInternal(tracks);
                // Runs after the base class has processed the result, with the list the background
                // step returned.
                showTrack(tracks);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // Shows the message handed to onInvocationFailed.
                Toast.makeText(VehicleTrackingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.execute(devId, date);
    }

    private void showTrack(List<CarTrack> tracks) {
        // Clearing the list, map and marker first makes a reload start from an empty map. A null
        // carMarker also stops running playback at its next step.
        points.clear();
        baiduMap.clear();
        carMarker = null;
        if (tracks == null || tracks.isEmpty()) {
            Toast.makeText(this, "当天没有行驶轨迹", Toast.LENGTH_SHORT).show();
            return;
        }
        // Track points are GPS coordinates; the map draws in Baidu's.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        // One converter is reused. Each coord call sets the source point, and convert returns it
        // in Baidu coordinates, in list order.
        for (CarTrack track : tracks) {
            converter.coord(new LatLng(track.getLatitude(), track.getLongitude()));
            points.add(converter.convert());
        }
        // With a single point, all three markers sit on the same spot. zIndex 9 puts the car above
        // the two end markers, which set no z-index.
        baiduMap.addOverlay(new MarkerOptions().position(points.get(0)).icon(markerIcon(R.drawable.marker_green)));
        baiduMap.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).icon(markerIcon(R.drawable.marker_red)));
        // The cast holds because addOverlay returns a Marker for MarkerOptions. That marker is
        // what playback moves.
        carMarker = (Marker) baiduMap.addOverlay(new MarkerOptions().position(points.get(0))
                .icon(markerIcon(R.drawable.marker_yellow)).zIndex(9));
        // The camera fits every point with a 120-pixel margin on each side, so the end markers
        // stay clear of the edges.
        int padding = 120;
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().include(points).build(), padding, padding, padding, padding));
    }

    /**
     * Turns a drawable resource into a map icon by placing it in an ImageView and rendering that
     * view with fromView.
     */
    private BitmapDescriptor markerIcon(int drawableRes) {
        ImageView image = new ImageView(this);
        image.setImageResource(drawableRes);
        return BitmapDescriptorFactory.fromView(image);
    }

    @Override
    public void onClick(View v) {
        // Ignored until a track is drawn, because carMarker stays null before showTrack succeeds.
        if (v.getId() == R.id.btn_play && carMarker != null) {
            // Replays from the start each time.
            handler.removeCallbacks(playStep);
            // Removing the old callback first and resetting the index means a second tap restarts
            // playback instead of running two chains.
            playIndex = 0;
            handler.post(playStep);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the pending step so playStep does not move a marker on a destroyed map.
        handler.removeCallbacks(playStep);
        super.onDestroy();
    }
}
