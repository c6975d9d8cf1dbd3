// Stand-in for the Baidu map engine's internals (a renderer): plain, draws nothing;
// the engine's map controller. It holds the status the gesture code sets (with or without
// animation) and answers the settings below from its public fields; engine messages go nowhere.
package com.baidu.platform.comapi.map;

public class MapController {
    public static boolean isCompass;

    public enum MapControlMode { DEFAULT, STREET }

    public interface NaviMapViewListener {
        void onAction(int action, Object arg);
    }

    public static class GestureMonitor {
        public float zoom;

        public void reset() {
        }

        public void notifyZoom(float zoom) {
            this.zoom = zoom;
        }
    }

    public MapViewInterface mapView;
    public MapStatus mapStatus = new MapStatus();
    public int animationTime;
    public int screenWidth;
    public int screenHeight;
    public boolean enableZoom = true;
    public boolean enable3DGesture = true;
    public boolean canTouchMove = true;
    public boolean naviMode;
    public MapControlMode mapControlMode = MapControlMode.DEFAULT;
    public NaviMapViewListener naviMapViewListener;
    public boolean mIsAnimating;
    private final GestureMonitor gestureMonitor = new GestureMonitor();

    public MapViewInterface getMapView() {
        return mapView;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }

    public void setMapStatusWithAnimation(MapStatus mapStatus, int time) {
        this.mapStatus = mapStatus;
        animationTime = time;
    }

    public float getZoomLevel() {
        return mapStatus.level;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isEnableZoom() {
        return enableZoom;
    }

    public boolean is3DGestureEnable() {
        return enable3DGesture;
    }

    public boolean isCanTouchMove() {
        return canTouchMove;
    }

    public boolean isNaviMode() {
        return naviMode;
    }

    public MapControlMode getMapControlMode() {
        return mapControlMode;
    }

    public NaviMapViewListener getNaviMapViewListener() {
        return naviMapViewListener;
    }

    public GestureMonitor getGestureMonitor() {
        return gestureMonitor;
    }

    public void mapStatusChangeStart() {
    }

    public void MapMsgProc(int msg, int arg1, int arg2, int arg3, int arg4,
                           double d1, double d2, double d3, double d4) {
    }
}
