/*
 * Lazily created singleton holding three listener lists, for ECU value changes along with
 * client-close and update flags, for safe-driving info, and for fuel price updates. Each event is
 * forwarded to every listener in its list, in registration order, on the caller's thread. The fuel
 * price callback type is declared in FuelPriceFragment.
 */
package com.prisavel.app.car.obd;

import com.prisavel.app.car.app.FuelPriceFragment;
import com.prisavel.app.car.entity.PetroPrice;
import com.torvodor.dtu.ecu.EcuDataConfig;
import com.torvodor.dtu.message.component.SafeDriveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*********************************************************************
 * 1、实现obd数据的回调管理接口 2、向外方数据 3、管理DTU状态
 ***************************************************************************************************************************/
public class SavaOilDriveRemind {

    private static SavaOilDriveRemind instance;
    /**
     * Notification follows ArrayList order, and a listener added twice is notified once per
     * registration.
     */
    private List<DtuValueChangCallbackListener> mListeners = new ArrayList<DtuValueChangCallbackListener>();
    private List<SafeDriveDateChangeCallbackListener> safeDriveDataCallbacks = new ArrayList<SafeDriveDateChangeCallbackListener>();
    private List<FuelPriceFragment.OilPriceCallback> oilPriceCallbacks = new ArrayList<FuelPriceFragment.OilPriceCallback>();

    public static SavaOilDriveRemind getInstance() {
        if (instance == null) {
            instance = new SavaOilDriveRemind();
        }
        return instance;
    }

    private SavaOilDriveRemind() {

    }

    /**
     * 注册OBD数据变化监听器
     */
    public void addValueChangelistener(DtuValueChangCallbackListener listener) {
        mListeners.add(listener);
    }

    public void removeValueChangelistener(DtuValueChangCallbackListener listener) {
        // Removes only the first equal entry; passing a listener that was never added does
        // nothing.
        mListeners.remove(listener);
    }

    public void valueChange(List<EcuDataConfig> obdDataList, HashMap<String, Double> values) {
        // The list is iterated directly, so a listener that adds or removes itself here makes the
        // loop throw ConcurrentModificationException.
        for (DtuValueChangCallbackListener dcl : mListeners) {
            dcl.onValueChang(obdDataList, values);
        }
    }

    /**
     * Uses the same list as valueChange, so a single registration receives value, close and
     * update-flag events.
     */
    public void clientClosed() {
        for (DtuValueChangCallbackListener dcl : mListeners) {
            dcl.onDtuClientClosed();
        }
    }

    public void needUpdate(boolean update) {
        for (DtuValueChangCallbackListener dcl : mListeners) {
            dcl.needUpdate(update);
        }
    }

    public void addSafeDriveDateChangeListener(SafeDriveDateChangeCallbackListener listener) {
        safeDriveDataCallbacks.add(listener);
    }

    public void removeSafeDriveDateChangeListener(SafeDriveDateChangeCallbackListener listener) {
        safeDriveDataCallbacks.remove(listener);
    }

    public void onSafeDriveDataChange(SafeDriveInfo info) {
        for (SafeDriveDateChangeCallbackListener sl : safeDriveDataCallbacks) {
            sl.onSafeDriveDataChange(info);
        }
    }

    public void addOilPriceCallback(FuelPriceFragment.OilPriceCallback listener) {
        oilPriceCallbacks.add(listener);
    }

    public void removeOilPriceCallback(FuelPriceFragment.OilPriceCallback oilPriceCallback) {
        oilPriceCallbacks.remove(oilPriceCallback);
    }

    /**
     * The same list object goes to every callback, so a callback that modifies it changes what
     * later callbacks see.
     */
    public void onOilPriceChange(List<PetroPrice> list) {
        for (FuelPriceFragment.OilPriceCallback petroPriceCallback : oilPriceCallbacks) {
            petroPriceCallback.onOilPriceChange(list);
        }
    }

}
