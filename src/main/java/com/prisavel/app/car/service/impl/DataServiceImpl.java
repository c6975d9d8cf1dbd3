/*
 * Fetches data from the backend through ApiInvoker by action name and maps the JSON replies into
 * entity objects: fuel prices, banners, home page sections, help lines, driving and fuel reports,
 * car codes, version and splash data, purchase records and questions. Most methods make one invoke
 * call, walk the returned JsonNode and return an empty list or a null object when the reply is
 * missing or has the wrong shape. Two pieces of state live here. The first is a same-day fuel
 * price cache, filled by getPetroPrices and read by getPetroPricesCache. The second is a local
 * area table, which getAreaInfoCode fills from the server whenever a lookup misses. checkFake and
 * queryModuleVersionList bypass invoke and use a plain HTTP POST and a raw URL fetch instead.
 */
package com.prisavel.app.car.service.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.dao.AreaInfoDao;
import com.prisavel.app.car.dao.impl.AreaInfoDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Area;
import com.prisavel.app.car.entity.AssistService;
import com.prisavel.app.car.entity.BannerInfo;
import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.CarLengthInfo;
import com.prisavel.app.car.entity.CarTypeInfo;
import com.prisavel.app.car.entity.DriveAction;
import com.prisavel.app.car.entity.DriveOilWear;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.HomeRecommendation;
import com.prisavel.app.car.entity.MonthOilwear;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.PurchaseRecord;
import com.prisavel.app.car.entity.Question;
import com.prisavel.app.car.entity.SplashIcon;
import com.prisavel.app.car.entity.VersionInfo;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.util.Api2Util;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisaren.util.MySharedPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DataServiceImpl implements DataService {
	/**
	 * Local store of area name and code pairs, used by getAreaInfoCode before it asks the server.
	 */
	private AreaInfoDao areaDao;

	private ApiInvoker api;
	/**
	 * Last non-empty result of getPetroPrices, held as the same list instance that was returned to
	 * that caller.
	 */
	private List<PetroPrice> petroPriceCache;
	/**
	 * Time the price cache was filled; getPetroPricesCache compares only its year, month and day
	 * with the current time.
	 */
	private Calendar cacheCalerdar;

	public DataServiceImpl(ApiInvoker api) {
		this.api = api;
		// The DAO is bound to the "area_info" table; every area lookup and insert in this class
		// goes through it.
		areaDao = new AreaInfoDaoImpl("area_info");
	}

	@Override
	public List<PetroPrice> getPetroPrices(String code) {
		// The area code is sent as the single CAreaCde parameter.
		JsonNode jn = api.invoke("oilBizAction.getOilByArea", "CAreaCde", code);
		List<PetroPrice> list = new ArrayList<PetroPrice>();
		if(jn != null) {
			JsonNode oilPriceList = jn.get("oilPriceList");
			if(oilPriceList != null && oilPriceList.isArray()) {
				// Each element must carry CType.text and NPrice, because get returns null for an
				// absent key and the chained call would then throw.
				for(int i = 0; i < oilPriceList.size(); i++) {
					PetroPrice p = new PetroPrice();
					p.setBrand(oilPriceList.get(i).get("CType").get("text").asText());
					p.setPrice((float)oilPriceList.get(i).get("NPrice").asDouble());
					list.add(p);
				}
			}
		}
		// Only a non-empty result replaces the cache and its timestamp, so an empty or failed
		// fetch keeps the previous day's prices in place.
		if (list!=null&&!list.isEmpty()) {
			cacheCalerdar=Calendar.getInstance();
			petroPriceCache=list;
		}
		return list;
	}

	@Override
	public List<PetroPrice> getPetroPricesCache()
	{
		// Returns the cache only while the current date matches the date it was filled. For
		// example, prices cached at 23:50 and read twenty minutes later fall on a new day, so the
		// cache is cleared and null is returned.
		if (petroPriceCache!=null&&cacheCalerdar!=null) {
			Calendar now=Calendar.getInstance();
			if (now.get(Calendar.YEAR)==cacheCalerdar.get(Calendar.YEAR)
				&&now.get(Calendar.MONTH)==cacheCalerdar.get(Calendar.MONTH)
				&&now.get(Calendar.DAY_OF_MONTH)==cacheCalerdar.get(Calendar.DAY_OF_MONTH)) {
				return petroPriceCache;
			}else {
				clearCache();
			}
		}
		// Reached with null when nothing was cached, and also after clearCache has run in the
		// branch above.
		return petroPriceCache;
	}

	@Override
	public void clearCache()
	{
		if (petroPriceCache!=null) {
			// The list is emptied in place, so a list that getPetroPrices returned earlier empties
			// too, because it is the same object.
			petroPriceCache.clear();
			petroPriceCache=null;
		}
		cacheCalerdar=null;
	}

	@Override
	public List<BannerInfo> getBannerInfo() {
		// The response is expected to be a bare array; any other shape gives an empty list.
		JsonNode jn = api.invoke("pictureBizAction.getBannerList", null, true);
		List<BannerInfo> list = new ArrayList<BannerInfo>();
		if(jn != null && jn.isArray()) {
			for(int i = 0; i < jn.size(); i++) {
				BannerInfo p = new BannerInfo();
				// Every field is read through JsonGetUtils with null or 0 as the fallback
				// argument, unlike the strict get chains used in some other methods.
				p.setPic_id(JsonGetUtils.getAsString(jn.get(i), "CPictureId", null));
				p.setPic_name(JsonGetUtils.getAsString(jn.get(i), "CCnm", null));
				p.setPic_url(JsonGetUtils.getAsString(jn.get(i), "CImgUrl", null));
				p.setTel(JsonGetUtils.getAsString(jn.get(i), "CTel", null));
				p.setDetail(JsonGetUtils.getAsString(jn.get(i), "CRmk", null));
				p.setIssuer(JsonGetUtils.getAsString(jn.get(i), "CUpdCde", null));
				p.setCreatetime(JsonGetUtils.getAsString(jn.get(i), "TUpdTm", null));
				p.setCOutUrl(JsonGetUtils.getAsString(jn.get(i), "COutUrl", null));
				p.setNOrder(JsonGetUtils.getAsInt(jn.get(i), "NOrder", 0));
				list.add(p);
			}
		}
		return list;
	}

	@Override
	public HomeRecommendation getHomeRecommendation() {
		// All four home page categories are requested in one call as a comma-separated list, and
		// each one is then read from the same reply.
		JsonNode jn = api.invoke("telematicsBizAction.queryResLevelModelByComRelOut", "relCategoryFlag", "OutHomeBanner,OutHomeBoutique,OutHomeCarOwner,OutHomeSpecial");
		HomeRecommendation homeRecommendation = new HomeRecommendation();
		// Only the first array element is read; it holds one object keyed by category name.
		if(jn != null && jn.isArray() && jn.size() > 0) {
			JsonNode allData = jn.get(0);
			if(allData != null) {
				JsonNode banner = allData.get("OutHomeBanner");
				if(banner != null) {
					HomeRecommendation.Banner HBanner = new HomeRecommendation.Banner();
					// Each section is attached only when its key is present, so a caller must
					// expect null for any missing section. The detail list is attached before it
					// is filled.
					homeRecommendation.setBanner(HBanner);
					JsonNode detailsJsonNode = banner.get("detail");
					if(detailsJsonNode != null && detailsJsonNode.isArray()) {
						List<HomeRecommendation.Banner.Detail> details = new ArrayList<HomeRecommendation.Banner.Detail>();
						HBanner.setDetails(details);
						for(int i = 0; i < detailsJsonNode.size(); i++) {
							JsonNode detailJsonNode = detailsJsonNode.get(i);
							// Null array entries are skipped, so the list can be shorter than the
							// JSON array.
							if(detailJsonNode != null) {
								HomeRecommendation.Banner.Detail detail = new HomeRecommendation.Banner.Detail();
								details.add(detail);
								detail.setSeq(JsonGetUtils.getAsInt(detailJsonNode, "seq", 0));
								detail.setImageUrl(JsonGetUtils.getAsString(detailJsonNode, "imageUrl", null));
								detail.setOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "openUrl", null));
							}
						}
					}
				}
				JsonNode boutique = allData.get("OutHomeBoutique");
				if(boutique != null) {
					HomeRecommendation.Elite HElite = new HomeRecommendation.Elite();
					homeRecommendation.setElite(HElite);
					HElite.setTitle(JsonGetUtils.getAsString(boutique, "title", null));
					HElite.setMoreUrl(JsonGetUtils.getAsString(boutique, "moreUrl", null));
					JsonNode detailsJsonNode = boutique.get("detail");
					if(detailsJsonNode != null && detailsJsonNode.isArray()) {
						List<HomeRecommendation.Elite.Detail> details = new ArrayList<HomeRecommendation.Elite.Detail>();
						HElite.setDetails(details);
						for(int i = 0; i < detailsJsonNode.size(); i++) {
							JsonNode detailJsonNode = detailsJsonNode.get(i);
							if(detailJsonNode != null) {
								HomeRecommendation.Elite.Detail detail = new HomeRecommendation.Elite.Detail();
								details.add(detail);
								detail.setSeq(JsonGetUtils.getAsInt(detailJsonNode, "seq", 0));
								detail.setImageUrl(JsonGetUtils.getAsString(detailJsonNode, "imageUrl", null));
								detail.setOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "openUrl", null));
								detail.setName(JsonGetUtils.getAsString(detailJsonNode, "name", null));
								detail.setSellPrice(JsonGetUtils.getAsDouble(detailJsonNode, "sellPrice", 0.0));
								detail.setOriginalPrice(JsonGetUtils.getAsDouble(detailJsonNode, "originalPrice", 0.0));
							}
						}
					}
				}
				JsonNode carOwner = allData.get("OutHomeCarOwner");
				if(carOwner != null) {
					HomeRecommendation.CarService HCarService = new HomeRecommendation.CarService();
					homeRecommendation.setCarService(HCarService);
					HCarService.setTitle(JsonGetUtils.getAsString(carOwner, "title", null));
					// Unlike the other sections, this detail is a single object with fixed left,
					// right-up and right-down slots rather than an array.
					JsonNode detailJsonNode = carOwner.get("detail");
					if(detailJsonNode != null) {
						HomeRecommendation.CarService.Detail detail = new HomeRecommendation.CarService.Detail();
						HCarService.setDetail(detail);
						detail.setLeftTitle(JsonGetUtils.getAsString(detailJsonNode, "leftTitle", null));
						detail.setLeftImage(JsonGetUtils.getAsString(detailJsonNode, "leftImage", null));
						detail.setLeftOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "leftOpenUrl", null));
						detail.setRightUpTitle(JsonGetUtils.getAsString(detailJsonNode, "rightUpTitle", null));
						detail.setRightUpImage(JsonGetUtils.getAsString(detailJsonNode, "rightUpImage", null));
						detail.setRightUpOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "rightUpOpenUrl", null));
						detail.setRightDownTitle(JsonGetUtils.getAsString(detailJsonNode, "rightDownTitle", null));
						detail.setRightDownImage(JsonGetUtils.getAsString(detailJsonNode, "rightDownImage", null));
						detail.setRightDownOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "rightDownOpenUrl", null));
					}
				}
				JsonNode special = allData.get("OutHomeSpecial");
				if(special != null) {
					HomeRecommendation.Special HSpecial = new HomeRecommendation.Special();
					homeRecommendation.setSpecial(HSpecial);
					HSpecial.setTitle(JsonGetUtils.getAsString(special, "title", null));
					JsonNode detailsJsonNode = special.get("detail");
					if(detailsJsonNode != null && detailsJsonNode.isArray()) {
						List<HomeRecommendation.Special.Detail> details = new ArrayList<HomeRecommendation.Special.Detail>();
						HSpecial.setDetails(details);
						for(int i = 0; i < detailsJsonNode.size(); i++) {
							JsonNode detailJsonNode = detailsJsonNode.get(i);
							if(detailJsonNode != null) {
								HomeRecommendation.Special.Detail detail = new HomeRecommendation.Special.Detail();
								details.add(detail);
								detail.setSeq(JsonGetUtils.getAsInt(detailJsonNode, "seq", 0));
								detail.setTitle(JsonGetUtils.getAsString(detailJsonNode, "title", null));
								detail.setImageUrl(JsonGetUtils.getAsString(detailJsonNode, "imageUrl", null));
								detail.setOpenUrl(JsonGetUtils.getAsString(detailJsonNode, "openUrl", null));
							}
						}
					}
				}
			}
		}
		return homeRecommendation;
	}

	@Override
	public List<AssistService> getAssistServices() {
		List<AssistService> result = new ArrayList<AssistService>();
		JsonNode datas = api.invoke("telBizAction.getTelList");
		if (datas!=null&&datas.isArray()) {
			int max=datas.size();
			for (int i = 0; i<max; i++) {
				JsonNode s = datas.get(i);
				// Each entry must contain every key read here, because a missing key makes get
				// return null and the asText call throw.
				String icon = s.get("CImgUrl").asText();
				final String name = s.get("CCnm").asText();
				final String phone0 = s.get("CTel").asText();
				final String workTime = s.get("CWeekTm").asText();
				String workTimeBegin=s.get("CBenTm").asText();
				String workTimeEnd=s.get("CEndTm").asText();
				// Default area code, used when the phone number has no dash.
				String areaCode="0771";
				String phone=phone0;
				// The number is split at its first dash. For example, "010-5555" gives area code
				// "010" and phone "5555"; a trailing dash leaves an empty phone.
				int idx=phone0.indexOf('-');
				if (idx>-1&&idx<phone0.length()) {
					areaCode=phone0.substring(0,idx);
					phone=phone0.substring(idx+1);
				}
				String dailyWorktime="";
				// The daily hours are built only when both ends are present, such as "08:00 -
				// 18:00"; otherwise an empty string is stored.
				if (!TextUtils.isEmpty(workTimeBegin)&&!TextUtils.isEmpty(workTimeEnd)) {
					dailyWorktime=workTimeBegin+" - "+workTimeEnd;
				}
				// The IM id is the server's CImId with a fixed suffix appended.
				String imid=s.get("CImId").asText()+"@suneeedev";
				AssistService as=new AssistService(name,areaCode,phone,workTime,dailyWorktime,icon,imid);
				result.add(as);
			}
		}
		return result;
	}

	@Override
	public List<CarDriveInfo> getCarDrivingInfo(String mobile,
			String deviceId, String drive_date) {
		// The three query values go in as a named map rather than as key and value arguments.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUserId", mobile);
		params.put("CDevCde", deviceId);
		params.put("drive_date", drive_date);
		JsonNode jn = api.invoke("telematicsBizAction.getCarDriveInfo", params);
		List<CarDriveInfo> list = new ArrayList<CarDriveInfo>();
		if(jn != null && jn.isArray()) {
			for(int i = 0; i < jn.size(); i++) {
				CarDriveInfo info = new CarDriveInfo();
				// Each entry must hold bad_behavior, frequency and reduce_score, since the chained
				// get calls do not allow missing keys.
				info.setBehavior(jn.get(i).get("bad_behavior").asText());
				info.setFrequency(jn.get(i).get("frequency").asInt());
				info.setReduce_score(jn.get(i).get("reduce_score").asInt());
				list.add(info);
			}
		}
		return list;
	}

	@Override
	public DriveAction getDriveAction(String deviceId, String driveDate) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CDevCde", deviceId);
		params.put("drive_date", driveDate);
		JsonNode jn = api.invoke("telematicsBizAction.getDriveaction", params);
		// The mapping into DriveAction is done by Api2Util.readObject, which also receives the
		// action name.
		return Api2Util.readObject("telematicsBizAction.getDriveaction", jn, DriveAction.class);
	}

	@Override
	public List<FuelConsumption> getFuelConsumpationByDate(String mobile,
			String deviceId, String btime, String etime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUserId", mobile);
		params.put("CDevCde", deviceId);
		params.put("btime", btime);
		params.put("etime", etime);
		JsonNode jn = api.invoke("telematicsBizAction.getOilwearInfoByDate", params);
		List<FuelConsumption> list = new ArrayList<FuelConsumption>();
		if(jn != null && jn.isArray()) {
			for(int i = 0; i < jn.size(); i++) {
				FuelConsumption fuel = new FuelConsumption();
				// Missing keys fall back to zero or empty values, so an entry with gaps still
				// produces a record.
				fuel.setAvg_fuel(JsonGetUtils.getAsFloat(jn.get(i), "avg_oilwear", 0.0f));
				fuel.setAvg_speed(JsonGetUtils.getAsFloat(jn.get(i), "avg_speed", 0.0f));
				fuel.setDrivie_time(JsonGetUtils.getAsString(jn.get(i), "drive_time", ""));
				fuel.setDrivie_date(JsonGetUtils.getAsString(jn.get(i), "drive_date", ""));
				fuel.setMileage(JsonGetUtils.getAsFloat(jn.get(i), "total_mileage", 0.0f));
				// The key is read as "oil_comapre", exactly as written here; renaming it would
				// stop the value from being read.
				fuel.setOil_compare(JsonGetUtils.getAsFloat(jn.get(i), "oil_comapre", 0.0f));
				// maybe_abn defaults to the string "0" when absent.
				fuel.setMaybeAbn(JsonGetUtils.getAsString(jn.get(i), "maybe_abn", "0"));
				fuel.setTipInfo(JsonGetUtils.getAsString(jn.get(i), "tip_info", ""));
				list.add(fuel);
			}
		}
		return list;
	}

	@Override
	public MonthOilwear getfuelConsumptionByMonth(String mobile,
			String deviceId, String month) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUserId", mobile);
		// This endpoint takes the device under "dtu_id", not the "CDevCde" key used by the other
		// telematics calls.
		params.put("dtu_id", deviceId);
		params.put("month", month);
		JsonNode jn = api.invoke("telematicsBizAction.getOilwearByMonth", params);
		MonthOilwear oilwear = null;
		// Returns null when the call fails; when a reply arrives, any missing fields become zero.
		if(jn != null) {
			oilwear = new MonthOilwear();
			oilwear.setTotal_mileage(JsonGetUtils.getAsFloat(jn, "total_mileage", 0.0f));
			// total_oilwear is read as an int while the other three figures are floats.
			oilwear.setTotal_oilwear(JsonGetUtils.getAsInt(jn, "total_oilwear", 0));
			oilwear.setAvg_oilwear(JsonGetUtils.getAsFloat(jn, "avg_oilwear", 0.0f));
			oilwear.setOil_rate(JsonGetUtils.getAsFloat(jn, "oil_rate", 0.0f));
		}
		return oilwear;
	}

	@Override
	public List<FuelConsumption> getFuelConsumpation(String mobile,
			String deviceId, String btime, String etime) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CUserId", mobile);
		params.put("CDevCde", deviceId);
		params.put("btime", btime);
		params.put("etime", etime);
		// Same parameters as getFuelConsumpationByDate, but a different action and key set
		// (tot_mileage, tot_drivetime, begin and end times), read strictly with get chains.
		JsonNode jn = api.invoke("telematicsBizAction.getOilwearInfo", params);
		List<FuelConsumption> list = new ArrayList<FuelConsumption>();
		if(jn != null && jn.isArray()) {
			for(int i = 0; i < jn.size(); i++) {
				FuelConsumption fuel = new FuelConsumption();
				fuel.setAvg_fuel((float)jn.get(i).get("avg_oilwear").asDouble());
				fuel.setAvg_speed((float)jn.get(i).get("avg_speed").asDouble());
				fuel.setBegin_time(jn.get(i).get("begin_time").asText());
				fuel.setEnd_time(jn.get(i).get("end_time").asText());
				fuel.setMileage((float)jn.get(i).get("tot_mileage").asDouble());
				fuel.setDrivetime(jn.get(i).get("tot_drivetime").asText());
				list.add(fuel);
			}
		}
		return list;
	}

	/**
	 * 获取车辆历史轨迹详单
	 */
	@Override
	public List<DriveOilWear> getDriveOilReport(String carFlowNo,
			String queryDate) {
		// Both values are passed as alternating key and value arguments.
		JsonNode jn = api.invoke("telematicsBizAction.driveOilReport", "carFlowNo", carFlowNo,"queryDate",queryDate);
		List<DriveOilWear> driveOilWears = new ArrayList<DriveOilWear>();
		if(jn != null) {
			JsonNode jsonNode = jn.get("report");
			if(jsonNode != null && jsonNode.isArray()) {
				for(int i = 0; i < jsonNode.size(); i++) {
					// jn is reused for each report entry, so after the loop it no longer refers to
					// the whole reply.
					jn = jsonNode.get(i);
					DriveOilWear driveOilWear = new DriveOilWear();
					driveOilWear.setBeginTime(JsonGetUtils.getAsString(jn, "begin_time", null));
					driveOilWear.setEndTime(JsonGetUtils.getAsString(jn, "end_time", null));
					driveOilWear.setTotalMileage(JsonGetUtils.getAsFloat(jn, "total_mileage", 0));
					driveOilWear.setRunTime(JsonGetUtils.getAsInt(jn, "run_time", 0));
					// The duration is read from the key "drivie_time" as it stands.
					driveOilWear.setDriveTime(JsonGetUtils.getAsInt(jn, "drivie_time", 0));
					driveOilWear.setTotalOil(JsonGetUtils.getAsFloat(jn, "total_oil", 0));
					driveOilWear.setBeginLon(JsonGetUtils.getAsFloat(jn, "begin_lon", 0));
					driveOilWear.setBeginLat(JsonGetUtils.getAsFloat(jn, "begin_lat", 0));
					driveOilWear.setEndLon(JsonGetUtils.getAsFloat(jn, "end_lon", 0));
					driveOilWear.setEndLat(JsonGetUtils.getAsFloat(jn, "end_lat", 0));
					driveOilWears.add(driveOilWear);
				}
			}
		}
		return driveOilWears;
	}
	
	@Override
	public List<String> checkFake(String number) {
		// The POST target is fetched from the server first; with no reply, the method returns null
		// without sending anything.
		JsonNode jn=api.invoke("telematicsBizAction.getAntifakeURL");
		if (jn!=null) {
			String url=jn.get("AntifakeURL").asText();

			HttpPost httpRequest =new HttpPost(url);

			List <NameValuePair> params=new ArrayList<NameValuePair>(); 
			// The number is sent as the single form field "xuliehao".
			params.add(new BasicNameValuePair("xuliehao",number)); 
			try { 
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			} catch (UnsupportedEncodingException e1) { 
				// If encoding fails, the request still goes out but with no body.
				e1.printStackTrace(); 
			}

			HttpResponse httpResponse = null;
			try {
				// A network or protocol failure leaves httpResponse null, which leads to the null
				// return below.
				httpResponse = new DefaultHttpClient().execute(httpRequest);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only status 200 gives a result: a two-element list holding the URL used and the raw
			// response body, in that order.
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) { 
				try {
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					List<String> list=new ArrayList<String>();
					list.add(url);
					list.add(strResult);
					return list;
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			} 
		}
		// Null covers every failure path: no URL reply, no response, a non-200 status, or an
		// unreadable body.
		return null;
	}

	@Override
	public List<CarLengthInfo> getCarLengthInfos() {
		JsonNode jn=api.invoke("baseCodeBizAction.getCarLength");
		List<CarLengthInfo> lengths=new ArrayList<CarLengthInfo>();
		if (jn!=null&&jn.isArray()) {
			int max=jn.size();
			for (int i = 0; i < max; i++) {
				// Each entry is turned into a value and display text pair; both keys must be
				// present.
				JsonNode j=jn.get(i);
				lengths.add(new CarLengthInfo(j.get("value").asText(), j.get("text").asText()));
			}
		}
		return lengths;
	}

	@Override
	public List<CarTypeInfo> getCarTypeInfos() {
		JsonNode jn=api.invoke("baseCodeBizAction.getCarType");
		List<CarTypeInfo> lengths=new ArrayList<CarTypeInfo>();
		if (jn!=null&&jn.isArray()) {
			int max=jn.size();
			for (int i = 0; i < max; i++) {
				JsonNode j=jn.get(i);
				// Same value and text mapping as getCarLengthInfos, applied to the car type code
				// list.
				lengths.add(new CarTypeInfo(j.get("value").asText(), j.get("text").asText()));
			}
		}
		return lengths;
	}

	@Override
	public VersionInfo getLatestVersionInfo(String type) {
		// The client type is sent as CType, and a null reply gives a null VersionInfo.
		JsonNode jn=api.invoke("appVersionBizAction.getLastVersion","CType",type);
		if (jn!=null) {
			VersionInfo info=new VersionInfo();
			info.setDownUrl(jn.get("CDownloadUrl").asText());
			info.setVersionDesc(jn.get("CRmk").asText());
			info.setVersionCode(jn.get("CVersion").asText());
			return info;
		}
		return null;
	}

	@Override
	public String getMallAddress() {
		// A failed invoke or a missing ShopURL key returns null.
		JsonNode jn = api.invoke("telematicsBizAction.getShopURL");
		if (jn == null || jn.get("ShopURL") == null) {
			return null;
		}
		return jn.get("ShopURL").asText();
	}

	@Override
	public String getAreaInfoCode(String areaName) {
		// The local table is checked first, so once an area has been stored it is resolved without
		// a network call.
		Area area = areaDao.getAreaInfoByName(DataBaseHelperUtil.getReadableDatabase(), areaName);
		if(area != null) {
			return area.getAreaCode();
		}
		// On a miss, the whole area list for CType "1" is fetched, not only the requested name.
		JsonNode jn = api.invoke("oilBizAction.getArea", "CType", "1");
		List<Area> list = new ArrayList<Area>();
		String code = null;
		if(jn != null && jn.isArray()) {
			for(int i = 0; i < jn.size(); i++) {
				Area a = new Area();
				a.setAreaCode(jn.get(i).get("CAreaCde").asText());
				a.setAreaName(jn.get(i).get("CCnm").asText());
				list.add(a);
				// Exact, case-sensitive match; if several entries share the name, the last one's
				// code wins.
				if(a.getAreaName().equals(areaName)) {
					code = a.getAreaCode();
				}
			}
		}
		// All fetched areas are stored, even when no name matched, so later lookups of other names
		// can hit the local table; an empty or failed fetch inserts an empty list.
		areaDao.insertAll(DataBaseHelperUtil.getReadableDatabase(), list);
		// Null when the name is neither stored locally nor in the fetched list.
		return code;
	}

	@Override
	public SplashIcon getSplashIcon() {
		// A null reply gives a null SplashIcon; otherwise CCnm, CPictureId and CImgUrl must all be
		// present.
		JsonNode jn=api.invoke("pictureBizAction.getStartPicture");
		if (jn!=null) {
			SplashIcon icon=new SplashIcon();
			icon.setName(jn.get("CCnm").asText());
			icon.setPictureId(jn.get("CPictureId").asText());
			icon.setUrl(jn.get("CImgUrl").asText());
			return icon;
		}
		return null;
	}


	
	@Override
	public List<PurchaseRecord> getPurchaseRecords() {
		JsonNode jsonNode = api.invoke("telematicsBizAction.getShopOrderInfo");
		// Unlike most methods here, a failed or non-array reply gives null rather than an empty
		// list.
		List<PurchaseRecord> list = null;
		if(jsonNode != null && jsonNode.isArray()) {
			list = new ArrayList<PurchaseRecord>();
			JsonNode j = null;
			PurchaseRecord purchaseRecord = null;
			for(int i = 0; i < jsonNode.size(); i++) {
				j = jsonNode.get(i);
				if(j != null) {
					purchaseRecord = new PurchaseRecord();
					purchaseRecord.setAreaName(JsonGetUtils.getAsString(j, "area_name", ""));
					purchaseRecord.setBuyerName(JsonGetUtils.getAsString(j, "buyer_name", ""));
					purchaseRecord.setMemberNickname(JsonGetUtils.getAsString(j, "member_nickname", ""));
					purchaseRecord.setGoodsName(JsonGetUtils.getAsString(j, "goods_name", ""));
					// Numbers arrive as strings and default to "0", so a missing field parses to
					// zero.
					String buyTimeStr = JsonGetUtils.getAsString(j, "buy_time", "0");
					String goodsIdStr = JsonGetUtils.getAsString(j, "goods_id", "0");
					String goodsNumStr = JsonGetUtils.getAsString(j, "goods_num", "0");
					// Each number is parsed in its own try, so one bad value, such as "abc", skips
					// only its own setter and the record is still added.
					try {
						purchaseRecord.setBuyTime(Long.valueOf(buyTimeStr));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						purchaseRecord.setGoodsId(Long.valueOf(goodsIdStr));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						purchaseRecord.setGoodsNum(Integer.valueOf(goodsNumStr));
					} catch (Exception e) {
						e.printStackTrace();
					}
					list.add(purchaseRecord);
				}
			}
		}
		return list;
	}

	@Override
	public void queryModuleVersionList() {
		try {
			// This call bypasses invoke: raw bytes are fetched from Const.API_PUBLISH and parsed
			// with the shared ObjectMapper.
			byte[] data = api.getWithUrl(Const.API_PUBLISH);
			JsonNode jsonNode = ObjectMapperHelper.getObjectMapper().readTree(data);
			if(jsonNode != null) {
				JsonNode dataJsonNode = jsonNode.get("data");
				if(dataJsonNode != null && dataJsonNode.isArray()) {
					for (JsonNode moduleNode : dataJsonNode) {
						String moduleCode = JsonGetUtils.getAsString(moduleNode, "moduleCode", null);
						String newVersion = JsonGetUtils.getAsString(moduleNode, "newVersion", null);
						// Only two module codes are handled, and each one has its own version and
						// update-flag key pair in the "module" preferences.
						if("yn/njxs".equals(moduleCode)) {
							SharedPreferences sharedPreferences = MySharedPreferences.getSharedPreferences(AndroidApplication.getContext(), "module");
							String sp_ver = sharedPreferences.getString("ynVersion", null);
							// When the stored version equals the server's, nothing is written.
							// Otherwise, for example with "1.2" stored and "1.3" served, the flag
							// is set to true and "1.3" is stored. This method only ever sets the
							// flag, never clears it.
							if(!TextUtils.isEmpty(sp_ver) && sp_ver.equals(newVersion)) {
								
							} else {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putBoolean("ynUpdate", true);
								editor.putString("ynVersion", newVersion);
								// apply writes the change asynchronously, so the method does not
								// wait for the disk write.
								editor.apply();
							}
						} else if("market/sale".equals(moduleCode)) {
							SharedPreferences sharedPreferences = MySharedPreferences.getSharedPreferences(AndroidApplication.getContext(), "module");
							// Same check as above, using the market version and flag keys.
							String sp_ver = sharedPreferences.getString("marketVersion", null);
							if(!TextUtils.isEmpty(sp_ver) && sp_ver.equals(newVersion)) {
								
							} else {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putBoolean("marketUpdate", true);
								editor.putString("marketVersion", newVersion);
								editor.apply();
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Read or parse errors are only logged, so the preferences stay as they were.
			e.printStackTrace();
		}
	}

	@Override
	public List<Question> getQuestionList() {
		// A single paged call with the arguments 1 and 500; entries outside that one page are not
		// read.
		ApiInvoker.PagedResult result = api.invoke("questionBizAction.getQuestionList", 1, 500, null, false);
		if(result != null) {
			JsonNode jn = result.result;
			// Null when there is no call result or its payload is missing; a payload that is not
			// an array gives an empty list instead.
			if(jn == null) {
				return null;
			}
			List<Question> list = new ArrayList<Question>();
			if(jn != null && jn.isArray()) {
				for(int i = 0; i < jn.size(); i++) {
					Question question = new Question();
					// Each entry must hold CId, CQuestion and CAnswer, since get returns null for
					// an absent key and asText would then throw.
					question.setId(jn.get(i).get("CId").asText());
					question.setQuestion(jn.get(i).get("CQuestion").asText());
					question.setAnswer(jn.get(i).get("CAnswer").asText());
					list.add(question);
				}
			}
			return list;
		}
		return null;
	}
}
