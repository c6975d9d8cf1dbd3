/*
 * Reads the vehicle position list, the location of one vehicle and a device's track history from
 * the telematics API, and copies JSON fields into CarLocation and CarTrack objects. The shared
 * partiallyParseCarTrack helper fills device id, coordinates, altitude, speed, direction, alerts
 * and GPS time for all three queries. Each caller then adds its own fields, and all timestamps go
 * through the one static SDF pattern.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.CarTrack;
import com.prisavel.app.car.service.CarLocationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 车辆定位相关的服务实现
 */
public class CarLocationServiceImpl  implements CarLocationService{
	public final ApiInvoker invoker;
	
	public CarLocationServiceImpl(ApiInvoker invoker) {
		this.invoker = invoker;
	}
	/**
	 * 查询当前账号下的车辆列表带有定位信息
	 */
	@Override
	public List<CarLocation> listCarsPosition(Account account) {
		// Starts empty, so a null account or a null response returns an empty list rather than
		// null.
		ArrayList<CarLocation> cpis = new ArrayList<CarLocation>();
		if(account!=null) {
			//传递用户账号
			JsonNode carList = invoker.invoke("telematicsBizAction.getCurrentUserCarPositionList", "CUcUserId", account.getUcUserId());
			if(carList != null) {
                int max = carList.size();
				//变量car对象
				for(int i=0;i<max;i++) {
					JsonNode car = carList.get(i);
					//取每辆车的定位信息并封装到CarLocation对象中
					CarLocation cl = new CarLocation();
					cl.setPlateNumber(car.get("car_id").asText());
					cl.setBoundMobile(account.getAccountNum());
					partiallyParseCarTrack(car, cl);
					// Only the status text "在线" maps to 1; any other text maps to 0.
					cl.setStatus(car.get("status").asText("离线").equals("在线")?1:0);
					cl.setLocation(car.get("map_addr").asText());
					int fault = car.get("is_fault").asInt();
					cl.setFaultstatus(fault);
					String Faulttime = car.get("last_faulttime").asText();
						// An empty last_faulttime leaves the fault time unset, and a value that
						// does not match the SDF pattern sets it to null.
						if (Faulttime != null && !"".equals(Faulttime)) {
							try {
								cl.setFaulttime(SDF.parse(Faulttime));
							} catch (ParseException e) {
								e.printStackTrace();
								cl.setFaulttime(null);
							}
						}
					if(car.get("sim_id")!=null){
						 cl.setSimId(car.get("sim_id").asText());
					}
					//add to list
					cpis.add(cl);
				}
			}
		}
		return cpis;
	}
	/**
	 * Uses the pattern yyyy-MM-dd HH:mm:ss, so text without the seconds part makes parse throw
	 * ParseException.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * 查询车辆即时定位信息
	 */
	@Override
	public CarLocation getCarLocation(Account account, String deviceId) {
		//参数用户名和设置编号
		JsonNode result = invoker.invoke("telematicsBizAction.getCarPositionInfo","CUserId",account.getAccountNum(),"CDevCde",deviceId);
		// The account is used before this check, so it must not be null; a null response returns
		// null. Unlike listCarsPosition, this method does not read the fault state or fault time.
		if(result == null) {
			return null;
		}
		CarLocation cl = new CarLocation();
		cl.setPlateNumber(result.get("car_id").asText());
		cl.setBoundMobile(account.getAccountNum());
		partiallyParseCarTrack(result, cl);
		cl.setStatus(result.get("status").asText("离线").equals("在线")?1:0);
		cl.setLocation(result.get("map_addr").asText());
		
		if(result.get("sim_id")!=null){
			 cl.setSimId(result.get("sim_id").asText());
		}
		//某辆车的定位信息
		return cl;
	}
	/**
	 * 获取车辆轨迹列表
	 */
	@Override
	public List<CarTrack> getCarTrack(Account account, String deviceId, Date from,
			Date to, boolean isRectify) {
		JsonNode result = invoker.invoke("telematicsBizAction.getCarTrackInfo",
				"CUserId",account.getAccountNum(),"CDevCde",deviceId,"btime",from,
				"etime",to,"process",isRectify);
		// Returns an empty list when the response is null or is not an array.
		List<CarTrack> tracks = new ArrayList<CarTrack>();
		if (result!=null && result.isArray()) {
            int max = result.size();
			for(int i=0;i< max;i++) {
				JsonNode t = result.get(i);
				CarTrack track = new CarTrack();
				track.setPlateNumber(null);
				track.setBoundMobile(account.getAccountNum());
				partiallyParseCarTrack(t, track);
				if(track.getUpdateTime()==null) { // gps_time could not be parsed
					track.setUpdateTime(new Date());
				}
				// An acc_status of "开" gives 1; anything else gives 0.
				track.setStatus(t.get("acc_status").asText("关").equals("开")?1:0);
				tracks.add(track);
			}
		}
		//设备的历史轨迹集
		return tracks;
	}
	/**
	 * 取出各参数并赋值
	 * @param result
	 * @param track
	 */
	private void partiallyParseCarTrack(JsonNode result, CarTrack track) {
		// Accepts a CarTrack, so the callers can pass CarLocation objects here as well;
		// coordinates and speed are read as double and narrowed to float.
		track.setDeviceId(result.get("dtu_id").asText());
		track.setLongitude((float)result.get("lon_wgs84").asDouble());
		track.setLatitude((float)result.get("lat_wgs84").asDouble());
		track.setAltitude(result.get("altitude").asInt());
		track.setSpeed((float)result.get("speed").asDouble());
		track.setDirection(result.get("direction").asInt());
		String alarmText = result.get("alarm_info").asText();
		// The $ is escaped because split takes a regex, so "a$b" gives [a, b], while an empty
		// alarm_info gives a one-element list holding an empty string.
		track.setAlerts(Arrays.asList(alarmText.split("\\$")));
		String updateTime = result.get("gps_time").asText();
		try {
			track.setUpdateTime(SDF.parse(updateTime));
		} catch (ParseException e) {
			e.printStackTrace();
			// A failed parse leaves the update time null; getCarTrack replaces it with the current
			// time, and the location queries keep it null.
			track.setUpdateTime(null);
		}
	}
}
