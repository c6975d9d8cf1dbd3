// Stand-in for the Baidu location device: once started it reports the device's position setting
// (sdkstub.Geo: system properties sdk.location / sdk.location.city, default a fixed point) to the
// registered listeners on the main thread, in the option's coordinate type (bd09ll or gcj02), and
// again every scan span (>= 1000 ms) until stopped.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import sdkstub.Geo;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            double[] wgs = Geo.deviceWgs84();
            double[] p = Geo.wgsToGcj(wgs[0], wgs[1]);
            if ("bd09ll".equalsIgnoreCase(option.coorType)) p = Geo.gcjToBd(p[0], p[1]);
            BDLocation location = new BDLocation();
            location.latitude = p[0];
            location.longitude = p[1];
            // A fixed 30 m accuracy radius, where the real client reports each fix's own;
            // direction is never set, so it stays 0.
            location.radius = 30f;
            location.city = Geo.deviceCity();
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    /**
     * Ignores the context.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
