/*
 * Talks to the car-service backend through ApiInvoker to find service stations, manage
 * reservations and send ratings, and turns the JSON replies into entity objects. The keyword,
 * coordinate and area station searches pass each array element through getServiceStationFromJson.
 * The area list is built by nesting getServiceAreaFormJson, getCityFormJson and
 * getCountryFormJson. Reservation calls read the current account number from the application's
 * AccountService at call time, and they stop before sending anything if it is empty. Sorting by
 * distance is done locally on a list the caller already holds.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.City;
import com.prisavel.app.car.entity.Country;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceArea;
import com.prisavel.app.car.entity.ServiceEvalutionVo;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.ServingStationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServingStationServiceImpl implements ServingStationService {

    /**
     * Gateway for every remote call in this class; set once in the constructor.
     */
    ApiInvoker api;
    /**
     * Shared formatter for update_time values in year-month-day hour:minute:second form. It is
     * public, so other classes may parse with it too.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public ServingStationServiceImpl(ApiInvoker api) {
        this.api = api;
    }

    @Override
    public List<ServiceStation> searchStationByKey(String key) {
        // The server expects the search text under the parameter name searchtext. A null or
        // non-array reply gives an empty list rather than an error.
        JsonNode jn = api.invoke("carBizAction.searchStation", "searchtext", key);
        List<ServiceStation> result = new ArrayList<ServiceStation>();

        if (jn != null && jn.isArray()) {
            for (int i = 0, max = jn.size(); i < max; i++) {
                JsonNode child = jn.get(i);
                // If a station lacks any required field, child.get returns null and asText throws
                // NullPointerException. That becomes an ApiInvocationException with code -3, so
                // one bad element ends the whole search instead of being skipped.
                try {
                    ServiceStation ss = getServiceStationFromJson(child);
                    result.add(ss);
                } catch (NullPointerException n) {
                    n.printStackTrace();
                    throw new ApiInvocationException("carBizAction.searchStation", "-3", "数据异常，无法解析服务器返回的数据");
                }

            }
        }
        return result;
    }


    /**
     * Copies one station JSON object into a ServiceStation. Every field read before the try block
     * is required, and a missing one throws NullPointerException to the caller. telephone may be a
     * single string or an array of strings. Each value is split on '-', so "X-Y" becomes region X
     * and number Y, a value without '-' is stored as the number only, and parts after a second '-'
     * are dropped.
     */
    private ServiceStation getServiceStationFromJson(JsonNode child) {
        ServiceStation ss = new ServiceStation();
        ss.setCode(child.get("station_code").asText());
        ss.setName(child.get("station_name").asText());
        ss.setType(child.get("station_type").asText());
        ss.setLevel(child.get("station_level").asText());
        ss.setAddress(child.get("station_addr").asText());
        ss.setMobile(child.get("mobile").asText());
        JsonNode telephone = child.get("telephone");
        List<ServiceStation.Telephone> sets = new ArrayList<ServiceStation.Telephone>();
        if(telephone!=null){
            // An empty array goes to the else branch and is handled as a single value.
            if(telephone.isArray()&&telephone.size()!=0){
                for(int j=0;j<telephone.size();j++){
                    ServiceStation.Telephone phone = new ServiceStation.Telephone();
                    String [] split = telephone.get(j).asText().split("-");
                    if(split.length==1)
                        phone.setTeleNum(split[0]);
                    else {
                        phone.setRegionNum(split[0]);
                        phone.setTeleNum(split[1]);
                    }
                    sets.add(phone);
                }
            }else {
                 ServiceStation.Telephone phone = new ServiceStation.Telephone();
                String [] split = telephone.asText().split("-");
                if(split.length==1)
                    phone.setTeleNum(split[0]);
                else {
                    phone.setRegionNum(split[0]);
                    phone.setTeleNum(split[1]);
                }
                sets.add(phone);
            }
        }
        ss.setTeles(sets);
        // Coordinates arrive as doubles and are narrowed to float for the setters.
        ss.setLongitude((float)child.get("lon").asDouble());
        ss.setLatitude((float)child.get("lat").asDouble());
        ss.setProvince(child.get("province").asText());
        ss.setCity(child.get("city").asText());
        ss.setArea(child.get("area").asText());
        ss.setCore(child.get("core_station").asText());
        ss.setScope(child.get("business_scope").asText());
        // The fields below are optional. If a key is missing or update_time cannot be parsed, the
        // error is only logged, the station is still returned, and fields set before the failure
        // keep their values.
        try
        {

            ss.setServiceId(child.get("service_id").asText());
            ss.setIsPartner(child.get("is_partner").asText());
            ss.setIsWbxf(child.get("is_wbxf").asText());
            ss.setIsValid(child.get("is_valid").asText());
            String time  =  child.get("update_time").asText();

            // An empty update_time leaves updateTime unset instead of causing a ParseException.
            if(time != null && !"".equals(time)){
                ss.setUpdateTime(SDF.parse(time));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ss;
    }

    @Override
    public List<ServiceStation> searchStationNearly(float longitude, float latitude) {
        // Coordinates are sent as lon and lat in the flat name-value array form of invoke.
        JsonNode jn = api.invoke("carBizAction.getNearStationList"
                , new Object[]{
                        "lon", longitude,
                        "lat", latitude});
        List<ServiceStation> result = new ArrayList<ServiceStation>();

        if (jn != null && jn.isArray()) {
            for (int i = 0, max = jn.size(); i < max; i++) {
                JsonNode child = jn.get(i);
                try {
                    ServiceStation ss = getServiceStationFromJson(child);
                    result.add(ss);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    throw new ApiInvocationException("carBizAction.searchStation", "-3", "数据异常，无法解析服务器返回的数据");
                }

            }
        }

        return result;
    }

    @Override
    public void sortByDistanceWithCurrent(List<ServiceStation> list, final float longitude, final float latitude) {

        // Sorting happens only when both coordinates are non-negative. A negative longitude or
        // latitude, or a null list, leaves the list as it was.
        if (list != null && longitude >= 0 && latitude >= 0) {
            Collections.sort(list, new Comparator<ServiceStation>() {
                @Override
                public int compare(ServiceStation lhs, ServiceStation rhs) {
                    // Null entries sort after all stations. The rest are ordered by ascending
                    // distance from the given point, so the nearest comes first. Equal distances
                    // compare as 0, and Collections.sort is stable, so those keep their order.
                    int i = 0;
                    if (lhs == null) {
                        if (rhs != null)
                            i = 1;
                    } else if (rhs == null)
                        i = -1;
                    else {
                        float lhsdis = lhs.getDistance(longitude, latitude);
                        float rhsdis = rhs.getDistance(longitude, latitude);

                        if (lhsdis < rhsdis)
                            i = -1;
                        else if (lhsdis > rhsdis)
                            i = 1;
                    }
                    return i;
                }
            });
        }
    }

    @Override
    public void saveReservation(ServiceStationBook book) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("stationId", book.getStationId());
        map.put("stationName", book.getStationName());
        // The reserving account is looked up when the call is made. A null or empty account number
        // stops the request with code -99 before the map is sent.
        String reservater = AndroidApplication.getApplication().getService(AccountService.class).getAccountNumSmartly();
        if (TextUtils.isEmpty(reservater))
            throw new ApiInvocationException("serviceStationBizAction.saveReservation", "-99", "请先重新登录再进行预约");
        map.put("reservater", reservater);
        map.put("appointmentType", book.getAppointmentType());
        map.put("name", book.getName());
        map.put("mobile", book.getMobile());
        map.put("engineId", book.getEngineId());
        map.put("appointmentTime", book.getAppointmentTime());
        map.put("appointmentAdd", book.getAppointmentAdd());
        map.put("remark", book.getRemark());
        // source is always sent as 0 by this method.
        map.put("source", 0);

        // Nothing from the reply is read.
        api.invoke("reservationBizAction.saveReservation", map);
    }


    @Override
    public PagedResults<ServiceStationBook> findReservation(String status, int pageNo, int pageSize) {
        Map<String, Object> map = new HashMap<String, Object>();
        String reservater = AndroidApplication.getApplication().getService(AccountService.class).getAccountNumSmartly();
        // Does the same login check as saveReservation and reuses its action name in the
        // exception.
        if (TextUtils.isEmpty(reservater))
            throw new ApiInvocationException("serviceStationBizAction.saveReservation", "-99", "请先重新登录再进行预约查询");
        map.put("reservater", reservater);
        map.put("status", status);

        // Paged form of invoke. The PagedResult carries the paging counters and a result node
        // holding this page's records.
        ApiInvoker.PagedResult result = api.invoke("reservationBizAction.findReservation", pageNo, pageSize, map, false);
        // Stays null when invoke returns null, so callers must handle a null page as well as an
        // empty one.
        PagedResults<ServiceStationBook> results = null;
        if (result != null) {
            results = new PagedResults<ServiceStationBook>();
            results.pageNo = result.pageNo;
            results.pageSize = result.pageSize;
            results.total = result.total;
            results.totalPage = result.totalPage;
            results.results = new ArrayList<ServiceStationBook>();
            if (result.result != null && result.result.isArray()) {
                for (int i = 0, max = result.result.size(); i < max; i++) {
                    JsonNode child = result.result.get(i);
                    ServiceStationBook book = new ServiceStationBook();
                    // reserveId, stationId and reservater are read without a null check, so a
                    // record missing any of them throws NullPointerException out of this method.
                    // The guarded fields below are left unset when absent.
                    book.setReserveId(child.get("reserveId").asText());
                    book.setStationId(child.get("stationId").asText());
                    if(child.get("stationName")!=null)
                    book.setStationName(child.get("stationName").asText());
                    book.setReservater(child.get("reservater").asText());
                    if(child.get("name")!=null)
                        book.setName(child.get("name").asText());

                    if(child.get("engineId")!=null)
                    book.setEngineId(child.get("engineId").asText());

                    if(child.get("appointmentAdd")!=null)
                        book.setAppointmentAdd(child.get("appointmentAdd").asText());
                    if(child.get("mobile")!=null)
                        book.setMobile(child.get("mobile").asText());
                    if(child.get("remark")!=null)
                        book.setRemark(child.get("remark").asText());
                    if(child.get("reservationType")!=null)
                        book.setReservationType(child.get("reservationType").asText());
                    // A malformed appointmentTime is only logged and leaves the time unset. A
                    // missing appointmentTime key raises NullPointerException, which this
                    // ParseException catch does not handle.
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date appointmentTime = simpleDateFormat.parse(child.get("appointmentTime").asText());
                        book.setAppointmentTime(appointmentTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(child.get("appointmentType")!=null)
                        book.setAppointmentType(child.get("appointmentType").asText());

                    if(child.get("isFinish")!=null)
                        book.setIsFnish(child.get("isFinish").asBoolean());

                    if(child.get("hasComment") != null)
                        book.setHasComment(child.get("hasComment").asBoolean());

                    if(child.get("currentStatus") != null)
                    book.setCurrentStatus(child.get("currentStatus").asText());
                      results.results.add(book);
                }
            }
        }
        return results;
    }

    @Override
    public void createReservationComment(int sourceId, int totalScore, int degreeScore, int serviceScore, int techScore) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Scores are sent as given, with no range check here.
        map.put("sourceId", sourceId);
        map.put("totalScore", totalScore);
        map.put("degreeScore",degreeScore);
        map.put("serviceScore",serviceScore);
        map.put("techScore",techScore);
        api.invoke("serviceStationBizAction.createCommentByReservation", map);
    }

    @Override
    public void serviceEvaltion(ServiceEvalutionVo serviceEvalutionVo) {
        Map<String, Object> map = new HashMap<String, Object>();

        // Each evaluation field is copied under its server parameter name; reserveId ties the
        // rating to a reservation.
        map.put("reserveId", serviceEvalutionVo.getReserveId());
        map.put("serviceSkill", serviceEvalutionVo.getServiceSkill());
        map.put("serviceAttitude", serviceEvalutionVo.getServiceAttitude());
        map.put("serviceTimeLiness", serviceEvalutionVo.getServiceTimeLiness());
        map.put("stockFull", serviceEvalutionVo.getStockFull());
        map.put("evalPerson", serviceEvalutionVo.getEvalPerson());
        map.put("linkPhone", serviceEvalutionVo.getLinkPhone());
        map.put("evalTime", serviceEvalutionVo.getEvalTime());

        api.invoke("reservationBizAction.serviceEvaluation", map);
    }

    @Override
    public void deleteReservation(String id) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);

        // Asks the server for a logical delete of the reservation with this id.
        api.invoke("serviceStationBizAction.logicDeleteReservation", map);
    }

    @Override
    public List<ServiceArea> getAreaList() {
        // The reply is an array of provinces, each holding cities, and each city holding its
        // country entries.
        JsonNode jn = api.invoke("carBizAction.getAreaList"
                );

        List<ServiceArea> result = new ArrayList<>();

        if(jn != null && jn.isArray()){
            for(int i = 0,max=jn.size();i<max;i++){
                JsonNode child = jn.get(i);
                result.add(getServiceAreaFormJson(child));
            }
        }

        return result;
    }

    @Override
    public List<ServiceStation> getNearStationListByArea(String province, String city, String area) {
        JsonNode jn = api.invoke("carBizAction.getNearStationListByArea"
                , new Object[]{
                        "province", province,
                        "city", city,
                        "area",area
        });
        List<ServiceStation> result = new ArrayList<ServiceStation>();

        // A malformed station here is not caught, so its NullPointerException reaches the caller
        // directly rather than as an ApiInvocationException.
        if (jn != null && jn.isArray()) {
            for (int i = 0, max = jn.size(); i < max; i++) {
                JsonNode child = jn.get(i);

                    ServiceStation ss = getServiceStationFromJson(child);
                    result.add(ss);
            }
        }
        return result;
    }

    /**
     * Builds one province entry. provinceName is required. The city list is attached only when
     * city is an array; otherwise it is left unset.
     */
    public ServiceArea getServiceAreaFormJson(JsonNode child){
        ServiceArea sa = new ServiceArea();
        sa.setProvinceName(child.get("provinceName").asText());
        JsonNode node = child.get("city");
        if(node != null&&node.isArray()){
            List<City> cityList = new ArrayList<>();
            for(int i = 0,max=node.size();i<max;i++){
                JsonNode cityNode = node.get(i);
                cityList.add(getCityFormJson(cityNode));
            }
            sa.setCity(cityList);
        }

        return sa;
    }

    /**
     * Same shape one level down: cityName is required and the country array is optional.
     */
    public City getCityFormJson(JsonNode child){
        City city = new City();
        city.setCityName(child.get("cityName").asText());
        JsonNode countryNode = child.get("country");
        if(countryNode != null&&countryNode.isArray()){
            List<Country> countryList = new ArrayList<Country>();
            for(int i = 0,max = countryNode.size();i<max;i++){
                JsonNode cityNode = countryNode.get(i);
                countryList.add(getCountryFormJson(cityNode));
            }
            city.setCountry(countryList);
        }

        return city;
    }

    /**
     * Leaf of the area tree; countryName is required.
     */
    public Country getCountryFormJson(JsonNode child){
        Country country = new Country();
        country.setCountryName(child.get("countryName").asText());
        return country;
    }

}
