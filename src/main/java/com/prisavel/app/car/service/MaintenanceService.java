/*
 * Declares maintenance operations keyed by a type id or a message id: a type query, a lookup, a
 * save, an adjustment taking two integers and a due-date string, a type list and a detail fetch.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.Maintain;
import com.prisavel.app.car.entity.MaintainInfo;
import com.prisavel.app.car.entity.MaintainSave;
import com.prisavel.app.car.entity.MaintenTye;

import java.util.List;

public interface MaintenanceService {
    Car queryMaintain(String sTenTypeID);

    Maintain getMaintainByMessageId(String sMsgID);

    void maintainSave(final MaintainSave maintainSave);

    void adjustMaintain(final String sTenTypeID, final int nyearTime,
                        final int nkmTime, final String sMessageId, final String sDueDate);

    List<MaintenTye> queryMaintainType(final String sTenTypeID);

    MaintainInfo getMaintainDetail(String ssTenTypeID, String smessageid);
}
