/*
 * Turns a two-point touch gesture into map zoom and rotation. onGestureStart records the starting
 * zoom, the starting rotation and the geographic point under the start touch. onGestureChange then
 * rebuilds the map status from the scale and angle between the start, current and pivot points,
 * and onFling may add an animated zoom or rotation step after release. Each change goes back
 * through the controller and is announced with MapChangedEvent, while the last ten frame deltas
 * kept in history feed the fling decision.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.eventbus.EventBus;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.MapViewInterface;
import com.baidu.platform.comapi.map.event.CompassResetEvent;
import com.baidu.platform.comapi.map.event.MapChangedEvent;
import com.baidu.platform.comapi.map.gesture.event.TouchEvent;
import com.baidu.platform.comapi.map.gesture.model.GestureDelta;
import com.baidu.platform.comapi.map.gesture.model.ScreenPoint;
import com.baidu.platform.comapi.map.gesture.model.Vector2D;
import com.baidu.platform.comapi.map.gesture.model.Velocity;
import com.baidu.platform.comapi.util.SysOSUtil;

import java.util.LinkedList;
import java.util.Queue;

public class RotateZoomHandler extends BaseGestureHandler {
    /**
     * Reference density that scales the fling speed threshold to the device's DPI.
     */
    private static final int SCREEN_DENSITY = 320;
    
    /**
     * Capped at ten entries by onGestureChange; applyFling polls entries out of it, so the entries
     * it reads are consumed.
     */
    private Queue<GestureDelta> history = new LinkedList<>();
    private GestureDelta lastDelta;
    private GestureDelta currentDelta;
    private boolean zoomIn = false;
    private GeoPoint centerPoint;
    private TouchEvent eventInput;
    /**
     * Rotation the gesture is measured from; shifted once rotation begins so the map does not jump
     * by the threshold angle.
     */
    private int startRotation;
    private boolean isRotating = false;
    /**
     * Holds the lastDelta.scale of the previous accepted frame, or 0 after gesture start; a
     * negative product with the new scale marks the opposite case.
     */
    private double lastAngle = 0.0D;
    /**
     * Set when rotation starts in compass mode, so the next applyRotation resets the compass and
     * re-anchors instead of moving the center.
     */
    private boolean needsCompassReset = false;
    /**
     * Time of the last gesture change; onFling only applies momentum if release comes within 100
     * ms of it.
     */
    private long lastTime = 0L;
    private float startZoom;

    public RotateZoomHandler(MapController controller) {
        super(controller);
    }

    private void updateLevel(MapStatus mapStatus) {
        // The scale maps to zoom levels through log base 2: with startZoom 12, scale 2 gives 13
        // and scale 0.5 gives 11.
        float level = startZoom + (float)(Math.log(currentDelta.scale) / Math.log(2.0));
        mapStatus.level = level;
        // Floored at 4, so startZoom 5 with scale 0.25 (raw 3) ends at 4.
        mapStatus.level = mapStatus.level < 4.0F ? 4.0F : mapStatus.level;
    }

    /**
     * Captures the baseline for the gesture; with no map view attached nothing is reset and the
     * previous values stay.
     */
    @Override
    public void onGestureStart(TouchEvent eventInput) {
        MapViewInterface mapView = controller.getMapView();
        if (mapView != null) {
            MapStatus mapStatus = controller.getMapStatus();
            ScreenPoint screenPoint = eventInput.start.toScreenPoint();
            // The geographic point under the first touch becomes the anchor that applyRotation
            // pins to the pivot.
            centerPoint = mapView.getProjection().fromPixels((int)screenPoint.x, (int)screenPoint.y);
            startZoom = controller.getZoomLevel();
            startRotation = mapStatus.rotation;
            lastAngle = 0.0D;
            isRotating = false;
        }
    }

    @Override
    public void onGestureChange(TouchEvent eventInput) {
        this.eventInput = eventInput;
        // currentDelta spans the whole gesture from its start to the pivot, so zoom and rotation
        // depend only on the start and the current pivot; lastDelta, from the current point to the
        // pivot, drives direction checks and history.
        currentDelta = new GestureDelta(eventInput.start, eventInput.pivot);
        lastDelta = new GestureDelta(eventInput.current, eventInput.pivot);
        MapStatus mapStatus = controller.getMapStatus();
        if (controller.isEnableZoom()) {
            updateLevel(mapStatus);
        }

        // With 3D gestures off or in street mode only zoom applies; re-anchoring and rotation are
        // skipped.
        if (controller.is3DGestureEnable() && controller.getMapControlMode() != MapController.MapControlMode.STREET) {
            // Re-anchoring needs a flat map and touch-move enabled, but the rotation threshold is
            // checked either way.
            if (mapStatus.overlooking == 0 && controller.isCanTouchMove()) {
                applyRotation(mapStatus);
            }

            checkRotateThreshold(mapStatus);
        }

        controller.setMapStatus(mapStatus);
        if (controller.isNaviMode() && controller.getNaviMapViewListener() != null) {
            controller.getNaviMapViewListener().onAction(520, null);
        }

        controller.mapStatusChangeStart();
        // Drop the oldest delta before adding, so history never exceeds ten entries.
        if (history.size() >= 10) {
            history.poll();
        }

        history.offer(lastDelta);
        EventBus.getInstance().post(new MapChangedEvent());
        lastTime = System.currentTimeMillis();
    }

    private void applyRotation(MapStatus mapStatus) {
        // Skips when there is no anchor or the frame delta vector is zero.
        if (centerPoint != null && (Math.abs(lastDelta.vector.x) > 0.0D || Math.abs(lastDelta.vector.y) > 0.0D)) {
            ScreenPoint start = eventInput.start.toScreenPoint();
            ScreenPoint pivot = eventInput.pivot.toScreenPoint();
            double distance = Math.sqrt((pivot.y - start.y) * (pivot.y - start.y) + (pivot.x - start.x) * (pivot.x - start.x));
            // In compass mode a pivot less than 100 pixels from the start leaves the status
            // untouched.
            if (!MapController.isCompass || !(distance < 100.0D)) {
                if (!MapController.isCompass && !needsCompassReset) {
                    // Pins the anchor to the pivot through offsets from the screen center, y
                    // negated because screen y grows downward: pivot (600, 400) on a 1080x1920
                    // screen gives xOffset 60, yOffset 560.
                    mapStatus.centerPtX = centerPoint.getLongitude();
                    mapStatus.centerPtY = centerPoint.getLatitude();
                    ScreenPoint screenPoint = eventInput.pivot.toScreenPoint();
                    mapStatus.xOffset = (float)(screenPoint.x - controller.getScreenWidth() / 2);
                    mapStatus.yOffset = (float)(screenPoint.y - controller.getScreenHeight() / 2) * -1.0F;
                } else {
                    // First frame after a compass rotation start: clear the flag, reset the
                    // compass and re-take the anchor at the pivot so later frames pin the point
                    // now under the finger.
                    needsCompassReset = false;
                    EventBus.getInstance().post(new CompassResetEvent());
                    MapViewInterface mapView = controller.getMapView();
                    if (mapView != null) {
                        ScreenPoint screenPoint = eventInput.pivot.toScreenPoint();
                        centerPoint =  mapView.getProjection().fromPixels((int)screenPoint.x, (int)screenPoint.y);
                    }
                }
            }
        }
    }

    private void checkRotateThreshold(MapStatus aMapStatus) {
        TouchEvent touchEvent = eventInput;
        double angle1 = Math.abs(new GestureDelta(new Vector2D(touchEvent.current.x, touchEvent.pivot.x), touchEvent.current).angle);
        double angle2 = Math.abs(new GestureDelta(new Vector2D(touchEvent.current.y, touchEvent.pivot.y), touchEvent.current).angle);
        // Opposite frames change nothing and leave lastAngle as it was.
        boolean mIsOpposite = lastAngle!=0 && lastAngle*lastDelta.scale < 0;

        // 手指旋转方向相反时不做处理
        if (!mIsOpposite) {
            if (isRotating) {
                // Once rotating, rotation follows the whole gesture angle from the adjusted start,
                // wrapped with % 360, so negative sums stay negative.
                aMapStatus.rotation = (int) ((startRotation + currentDelta.angle) % 360D);
            } else {
                // Before rotation starts, a direction test on angle1 or angle2 must pass; a scale
                // of exactly 1 fails both.
                boolean xAngleMatched = (lastDelta.scale < 1 && angle1 > 60) || (lastDelta.scale > 1 && Math.abs(angle1 - 180) > 60);
                boolean yAngleMatched = (lastDelta.scale > 1 && angle2 > 60) || (lastDelta.scale < 1 && Math.abs(angle2 - 180) > 60);
                // The angle threshold is 30 degrees in compass mode and 10 otherwise.
                if ((xAngleMatched || yAngleMatched) && Math.abs(currentDelta.angle) > (MapController.isCompass ? 30 : 10)) {
                    isRotating = true;
                    controller.getGestureMonitor().reset();
                    // Subtracting the angle reached at the threshold avoids a jump: start 0 with
                    // angle 12 gives -12, so a later angle of 15 yields rotation 3.
                    startRotation = (int) (startRotation - currentDelta.angle);
                    if (MapController.isCompass) {
                        needsCompassReset = true;
                        EventBus.getInstance().post(new CompassResetEvent());
                    }
                }
            }
            lastAngle = lastDelta.scale;
        }
    }

    /**
     * On release, sends the clamped touch point, packed as x 100, y 200 into 13107300, and the
     * screen-center coordinates to the engine, reports the zoom to the gesture monitor, then tries
     * momentum.
     */
    @Override
    public void onFling(TouchEvent eventInput, Pair<Velocity, Velocity> velocityPair) {
        MapViewInterface mapView = controller.getMapView();
        if (mapView != null) {
            int x = (int) eventInput.motion.getX();
            int y = (int) eventInput.motion.getY();
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            double logitude = 0;
            double latitude = 0;
            // If the projection returns null, the center is sent as 0, 0.
            GeoPoint center = mapView.getProjection().fromPixels(controller.getScreenWidth() / 2,
                    controller.getScreenHeight() / 2);
            if (null != center) {
                logitude = center.getLongitude();
                latitude = center.getLatitude();
            }

            // 触摸点坐标打包为 (y << 16) | x
            controller.MapMsgProc(5, 1, x | (y << 16), 0, 0, logitude, latitude, 0.0D, 0.0D);
            controller.getGestureMonitor().notifyZoom(controller.getZoomLevel());

            // Momentum only runs if the release follows the last change within 100 ms and zoom is
            // enabled.
            if (System.currentTimeMillis() - lastTime <= 100 && controller.isEnableZoom()) {
                applyFling(controller.getMapStatus(), eventInput, velocityPair);
            }
        }
    }

    /**
     * Eight times the angle of the second-to-last history delta, truncated and clamped to ±179; 0
     * when not rotating or with fewer than two deltas. For example 3.2 degrees gives 25 and 30
     * degrees gives 240, clamped to 179.
     */
    private int getRotationStep() {
        int rotationStep = 0;

        if (isRotating) {
            // Copied into a LinkedList for indexed access, leaving history as it was.
            LinkedList<GestureDelta> tmpHistory = new LinkedList<GestureDelta>();
            tmpHistory.addAll(history);
            if (tmpHistory.size() >= 2) {
                GestureDelta deltaTmp = tmpHistory.get(tmpHistory.size() - 2);
                rotationStep = (int) (8.0 * deltaTmp.angle);
                if (rotationStep >= 180) {
                    rotationStep = 179;
                } else if (rotationStep <= -180) {
                    rotationStep = -179;
                }
            }
        }

        return rotationStep;
    }

    /**
     * A zero step does nothing; otherwise the step is added and the change animated over 600 ms.
     */
    private void rotateMap(MapStatus mapStatus, int rotationStep) {
        if (rotationStep != 0) {
            mapStatus.rotation = (mapStatus.rotation + rotationStep) % 360;
            controller.setMapStatusWithAnimation(mapStatus, 600);
        }
    }

    /**
     * Chooses between a rotation-only fling and an animated zoom fling; a null pair does nothing,
     * and every early return applies only rotateMap.
     */
    public void applyFling(MapStatus mapStatus, TouchEvent eventInput, Pair<Velocity, Velocity> velocityPair) {
        if (velocityPair != null) {
            int rotationStep = getRotationStep();

            // With equal-signed velocities on both axes there is no pinch to zoom from, so only
            // the rotation step applies.
            if (velocityPair.first.x * velocityPair.second.x > 0 && velocityPair.first.y * velocityPair.second.y > 0) {// 方向一样
                rotateMap(mapStatus, rotationStep);
                return;
            }

            // 两个速度很接近时，按旋转处理
            if (Math.abs(velocityPair.first.x - velocityPair.second.x) < 1 || Math.abs(velocityPair.first.y - velocityPair.second.y) < 1) {
                rotateMap(mapStatus, rotationStep);
                return;
            }

            TouchEvent touchEvent = eventInput;
            double angle1 = Math.abs(new GestureDelta(new Vector2D(touchEvent.current.x, touchEvent.pivot.x), touchEvent.current).angle);
            double angle2 = Math.abs(new GestureDelta(new Vector2D(touchEvent.current.y, touchEvent.pivot.y), touchEvent.current).angle);
            boolean mIsOpposite = lastAngle!=0 && lastAngle*lastDelta.scale < 0;

            // 手指旋转方向相反时只做旋转
            if (mIsOpposite) {
                rotateMap(mapStatus, rotationStep);
                return;
            }

            // Speed is twice the length of the four velocity components; the threshold scales with
            // density, 48000 / 320 = 150 at 480 dpi in integer maths.
            float speed = (float) Math.sqrt(velocityPair.first.x * velocityPair.first.x + velocityPair.second.x * velocityPair.second.x + velocityPair.first.y * velocityPair.first.y + velocityPair.second.y * velocityPair.second.y) * 2;
            if (speed > SysOSUtil.getInstance().getDensityDPI() * 100 / SCREEN_DENSITY) {
                mapStatus.hasAnimation = 1;
                mapStatus.animationTime = 600;
                float level = 0;

                int upCount = 0;
                int downCount = 0;
                GestureDelta deltaTmpA = null;
                GestureDelta deltaTmpB = null;
                // Entries are polled out as they are counted, so history shrinks while the loop
                // runs.
                for (int i = 0; i < history.size(); i++) {
                    GestureDelta deltaTmp = history.poll();
                    if (deltaTmp != null) {
                        // If the entry polled last shows almost no scale change, within 0.01 of 1,
                        // the fling is treated as rotation.
                        if (history.isEmpty() && Math.abs(deltaTmp.scale - 1) < 0.01) {
                            rotateMap(mapStatus, rotationStep);
                            return;
                        }
                        if (deltaTmp.scale > 1) {
                            upCount++;
                            deltaTmpA = deltaTmp;
                        } else {
                            downCount++;
                            deltaTmpB = deltaTmp;
                        }
                    }
                }

                // The latest delta from the majority direction decides, with ties going to the
                // zoom-in side.
                GestureDelta deltaTmp = upCount < downCount ? deltaTmpB : deltaTmpA;
                if (deltaTmp != null && Math.abs(deltaTmp.scale - 1) < 0.01) {
                    rotateMap(mapStatus, rotationStep);
                    return;
                }

                boolean xAngleMatched = (deltaTmp.scale < 1 && angle1 > 60) || (deltaTmp.scale > 1 && Math.abs(angle1 - 180) > 60);
                boolean yAngleMatched = (deltaTmp.scale > 1 && angle2 > 60) || (deltaTmp.scale < 1 && Math.abs(angle2 - 180) > 60);
                // Passing the direction test with more than 15 degrees of turn, or 30 in compass
                // mode, counts as rotation rather than zoom.
                if ((xAngleMatched || yAngleMatched) && Math.abs(currentDelta.angle) > (MapController.isCompass ? 30 : 15)) {
                    rotateMap(mapStatus, rotationStep);
                    return;
                }

                zoomIn = (deltaTmp.scale > 1);
                // The divisor is 800000 / dpi in integer maths, 1666 at 480 dpi, so speed 3000
                // adds about 1.8 levels; the amount is capped at 2 and the result floored at 4.
                level = speed / (50 * 16000 / SysOSUtil.getInstance().getDensityDPI());
                if (level > 2) {
                    level = 2;
                }
                mapStatus.level = zoomIn ? mapStatus.level + level : mapStatus.level - level;
                mapStatus.level = mapStatus.level < 4.0F ? 4.0F : mapStatus.level;

                // The rotation step joins the same animated status instead of a separate rotateMap
                // call.
                if (rotationStep != 0) {
                    mapStatus.rotation = (mapStatus.rotation + rotationStep) % 360;
                }
                controller.setMapStatus(mapStatus);
                controller.mIsAnimating = true;
            }
        }

    }
}
