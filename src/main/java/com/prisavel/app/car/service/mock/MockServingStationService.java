/*
 * An in-memory ServingStationService whose only working query is a name search over a list that
 * starts empty and that this class never adds to. Every other lookup returns null and every write
 * or delete does nothing, so nothing saved here can be read back.
 */
package com.prisavel.app.car.service.mock;

import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceArea;
import com.prisavel.app.car.entity.ServiceEvalutionVo;
import com.prisavel.app.car.entity.ServiceStation;
import com.prisavel.app.car.entity.ServiceStationBook;
import com.prisavel.app.car.service.ServingStationService;

import java.util.ArrayList;
import java.util.List;

public class MockServingStationService implements ServingStationService
{
	/**
	 * Package-visible and never filled inside this class, so searchStationByKey finds nothing
	 * unless other code adds stations.
	 */
	List<ServiceStation> stations = new ArrayList<ServiceStation>();

	@Override
	public List<ServiceStation> searchStationByKey(String key)
	{
		List<ServiceStation> result = new ArrayList<ServiceStation>();
		// The match is a case-sensitive substring test, and an empty key matches every station. A
		// null key, or a station with a null name, throws NullPointerException from
		// String.contains.
		for (ServiceStation ss : stations)
			if (ss.getName().contains(key))
				result.add(ss);
		return result;
	}

	@Override
	public List<ServiceStation> searchStationNearly(float longitude, float latitude)
	{
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public void sortByDistanceWithCurrent(List<ServiceStation> list, float longitude, float latitude)
	{
	}

	@Override
	public void saveReservation(ServiceStationBook book)
	{

	}

	@Override
	public PagedResults<ServiceStationBook> findReservation(String status, int pageNo, int pageSize)
	{
		// Returns null instead of an empty page, so callers reading the results get a
		// NullPointerException unless they check first.
		return null;
	}

	@Override
	public void createReservationComment(int sourceId, int totalScore, int degreeScore, int serviceScore, int techScore)
	{

	}

	@Override
	public void deleteReservation(String id)
	{

	}

	@Override
	public List<ServiceArea> getAreaList()
	{
		return null;
	}

	@Override
	public List<ServiceStation> getNearStationListByArea(String province, String city, String area)
	{
		return null;
	}

	@Override
	public void serviceEvaltion(ServiceEvalutionVo serviceEvalutionVo)
	{

	}
}
