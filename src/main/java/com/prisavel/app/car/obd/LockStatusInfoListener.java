/*
 * Receives lock status uploads that ObdStatusRemind fans out to listeners.
 */
package com.prisavel.app.car.obd;

import com.torvodor.dtu.message.DtuUploadLockStatus;

public interface LockStatusInfoListener {
    void onLockStatus(DtuUploadLockStatus lockStatus);
}
