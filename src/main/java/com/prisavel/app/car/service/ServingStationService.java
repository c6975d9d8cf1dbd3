/*
 * Declares service-station lookups: by keyword, by nearby coordinates, by area, and by a services
 * string with coordinates. It also declares distance sorting, saving, deleting and paging
 * reservations, and submitting evaluations and reservation comments.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceArea;
import com.prisavel.app.car.entity.ServiceEvalutionVo;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.entity.ServiceStationBook;

import java.util.List;

public interface ServingStationService {

    public List<ServiceStation> searchStationByKey(String key);

    public List<ServiceStation> searchStationNearly(float log, float lat);

    public List<ServiceArea> getAreaList();

    public List<ServiceStation> getNearStationListByArea(String services, String log, String lat);

    /**
     * The void return means the result must show up in the passed list itself. Coordinates are
     * floats here and in searchStationNearly, but strings in getNearStationListByArea.
     */
    public void sortByDistanceWithCurrent(List<ServiceStation> serviceStationList, float log, float lat);

    public void saveReservation(ServiceStationBook book);

    public void deleteReservation(String bookId);


    public void serviceEvaltion(ServiceEvalutionVo vo);


    public PagedResults<ServiceStationBook> findReservation(String userName, int accessId, int rows);

    public void createReservationComment(int serviceStationId, int serviceEvaluation,
                                         int accessId, int atitudeScore,
                                         int enviroment);
}
