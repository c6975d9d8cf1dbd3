/*
 * Receives safe-driving info updates relayed by SavaOilDriveRemind.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.message.component.SafeDriveInfo;

public interface SafeDriveDateChangeCallbackListener {

    void onSafeDriveDataChange(SafeDriveInfo info);
}
