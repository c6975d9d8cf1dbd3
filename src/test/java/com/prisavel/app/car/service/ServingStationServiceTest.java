/*
 * Covers the service-station service against the test backend: searching by position and by area,
 * and saving bookings then reading them back a page at a time. The area test walks the province,
 * city and district tree that getAreaList returns. The booking test saves two and pages through
 * them one per page.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.TestSupport;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.app.MyBookFragment;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceArea;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.entity.ServiceStationBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServingStationServiceTest {

    private ServingStationService stationService;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.chatService();
        stationService = AndroidApplication.getApplication().getService(ServingStationService.class);
    }

    @Test
    public void stationsNearAPointAndByArea() {
        // Results come nearest first, so the closest station S001 leads a list of three.
        List<ServiceStation> near = stationService.searchStationNearly(108.37f, 22.82f);
        assertEquals("S001", near.get(0).getCode());
        assertEquals("5551001", near.get(0).getTeles().get(0).getTeleNum());
        assertEquals(3, near.size());

        List<ServiceArea> areas = stationService.getAreaList();
        assertEquals("广西壮族自治区", areas.get(0).getProvinceName());
        assertEquals("南宁市", areas.get(0).getCity().get(0).getCityName());
        // get(2) is the third district of the first city.
        assertEquals("江南区", areas.get(0).getCity().get(0).getCountry().get(2).getCountryName());

        // Only S003 lies in that district, so the area filter returns one station.
        List<ServiceStation> inArea = stationService.getNearStationListByArea("广西壮族自治区", "南宁市", "江南区");
        assertEquals(1, inArea.size());
        assertEquals("S003", inArea.get(0).getCode());
    }

    /** The booking job, and the paged figures ApiInvokerImpl reads from the backend's paged envelope. */
    @Test
    public void bookingSavedThenFoundPaged() throws Exception {
        String mobile = TestSupport.register(true);
        // Two bookings, the same in every field except the station.
        for (String station : new String[]{"S001", "S002"}) {
            ServiceStationBook book = new ServiceStationBook();
            book.setStationId(station);
            book.setName("王师傅");
            book.setMobile(mobile);
            book.setEngineId("YC6J0001");
            book.setAppointmentType("1");
            book.setAppointmentAdd("南宁市民族大道100号");
            book.setRemark("无");
            book.setAppointmentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 09:30:00"));
            stationService.saveReservation(book);
        }

        // Asks for page 2 with one result per page: two saved bookings make total 2 and totalPage
        // 2, and the page holds the second record, which is the first-saved one, S001.
        PagedResults<ServiceStationBook> page = stationService.findReservation(MyBookFragment.TYPE_NO_ACCEPT, 2, 1);

        assertEquals(2, page.pageNo);
        assertEquals(1, page.pageSize);
        assertEquals(2, page.total);
        assertEquals(2, page.totalPage);
        ServiceStationBook found = page.results.get(0);
        assertEquals("S001", found.getStationId());
        assertEquals("玉柴南宁民族大道服务站", found.getStationName());
        assertEquals(mobile, found.getReservater());
        assertEquals("待受理", found.getCurrentStatus());
        // The appointment time comes back the same to the second after the round trip through the
        // backend.
        assertEquals("2030-01-02 09:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(found.getAppointmentTime()));
    }
}
