/*
 * Performs car and device management by sending named telematics actions through ApiInvoker,
 * either as parameter maps or as alternating key/value arrays, and mapping the returned JsonNode
 * into entity objects. getBindCar is the hub. It returns the bound cars and also pushes a
 * Device-to-role map into AccountService, and bindDevice, unbindCar and save call it afterwards to
 * refresh that map, only printing any failure. Bind applications are reconciled with a local
 * database table through BindApplyDao: the server list decides which applications exist, while
 * local rows keep each one's state. Server errors surface as ApiInvocationException, which is
 * caught only in checkBindingDevice and in the portrait lookup of getCarUserInfo.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.dao.BindApplyDao;
import com.prisavel.app.car.dao.impl.BindApplyDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarOverview;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.DtuInstallInfo;
import com.prisavel.app.car.entity.DtuUserInfo;
import com.prisavel.app.car.entity.EngineInfo;
import com.prisavel.app.car.entity.ManageRole;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.entity.WorkingMonitor;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisavel.app.car.util.JsonUtils;
import com.prisaren.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车辆管理服务实现
 */
public class CarManagerServiceImpl implements CarManageService {
    /**
     * Log tag for the LogUtils calls in getBindCar and getBindApply.
     */
    private static final String TAG = CarManagerServiceImpl.class.getSimpleName();

    /**
     * Performs every remote action in this class.
     */
    private ApiInvoker api;
    /**
     * Supplies the current user in getBindCar and receives the rebuilt Device-to-role map.
     */
    private AccountService accountService;
    /**
     * Local store for bind applications, created by the constructor for the "bind_apply" table.
     */
    private BindApplyDao bindApplyDao;

    public CarManagerServiceImpl(ApiInvoker api, AccountService accountService) {
        this.api = api;
        this.accountService = accountService;
        bindApplyDao = new BindApplyDaoImpl("bind_apply");
    }

    /**
     * Treats a normal return from isCanBindCar as "can bind". A failure with status "2008" becomes
     * isMonitor=false plus the server's message, and any other status is rethrown to the caller.
     */
    @Override
    public CheckBindResult checkBindingDevice(String account, String devId, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CUserId", account);
        params.put("password", password);
        params.put("CDevCde", devId);

        CheckBindResult result = new CheckBindResult();
        try {
            api.invoke("telematicsBizAction.isCanBindCar", params);
            result.isMonitor = true;
            result.message = "success";
        } catch (ApiInvocationException e) {
            String status = e.getInvocationStatus().getStatus();
            // Only this status is turned into a result; for example, a failure with status "2001"
            // still propagates as the exception.
            if ("2008".equals(status)) {
                result.isMonitor = false;
                result.message = e.getInvocationStatus().getMessage();
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * The bind request's exceptions reach the caller. The refresh that follows only prints its
     * failure, so a successful bind is never reported as failed because the refresh failed.
     */
    @Override
    public void bindDevice(String account, String devId, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CUserId", account);
        params.put("password", password);
        params.put("CDevCde", devId);

        api.invoke("telematicsBizAction.bindCar", params);

        // 同步刷新绑定车辆缓存
        try {
            getBindCar(account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the full car record through the same bindCar action used by bindDevice. A null account
     * or car leaves those keys out of the request. The value/text pair in the response becomes the
     * car's role, and a null response returns null instead of the car.
     */
    @Override
    public Car updateCar(String account, Car car) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (account != null) {
            params.put("CUserId", account);
        }
        if (car != null) {
            params.put("CDevCde", car.getDeviceNum());
            params.put("CLcnNo", car.getWholeBrand());
            // The type is read without a null check, so a car passed here needs a type; a missing
            // length is sent as an empty string.
            params.put("CType", car.getType().getValue());
            params.put("CLength", car.getLength() == null ? "" : car.getLength().getValue());
            params.put("totalMileage", car.getTotalMileage());
            params.put("lastbyMileage", car.getLastbyMileage());
            params.put("lastbyTime", car.getLastbyTime());
            params.put("CRmk", car.getRemark());
            params.put("password", car.getDevicePassword());
            params.put("buyTime", car.getBuyTime());
        }

        JsonNode jn = api.invoke("telematicsBizAction.bindCar", params);
        if (jn != null) {
            car.setRole(new ManageRole(JsonGetUtils.getAsString(jn, "value", ""), JsonGetUtils
                    .getAsString(jn, "text", "")));
        } else {
            car = null;
        }

        return car;
    }

    @Override
    public Car updateDeviceInfo(String account, Car car) {
        return null;
    }

    /**
     * Only submits the application; unlike bindDevice, it does not refresh the bound-car roles
     * afterwards.
     */
    @Override
    public void applyBindDevice(String account, String deviceNum, String devicePassword) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CUserId", account);
        params.put("password", devicePassword);
        params.put("CDevCde", deviceNum);

        api.invoke("telematicsBizAction.applyBind", params);
    }

    /**
     * Picks the query by comparing the account with the current user's account number;
     * TextUtils.equals also matches when both are null. For the current user it queries by UC user
     * id, for anyone else by CUserId. Each array element yields one Car for the result and one
     * Device for the role map.
     */
    @Override
    public List<Car> getBindCar(String account) {
        Account currentUser = accountService.currentUser();
        JsonNode jn = null;
        if (TextUtils.equals(account, currentUser.getAccountNum())) {
            LogUtils.d(TAG, "currentUser.getUcUserId():" + currentUser.getUcUserId());
            jn = api.invoke("telematicsBizAction.getCurrentUserCarInfo", "CUcUserId",
                    currentUser.getUcUserId());
        } else {
            LogUtils.d(TAG, "CUserId:" + account);
            jn = api.invoke("telematicsBizAction.getUserCarInfo", "CUserId", account);
        }
        List<Car> result = new ArrayList<Car>();
        Map<Device, Account.Role> roles = new HashMap<Device, Account.Role>();
        if (jn != null && jn.isArray()) {
            int max = jn.size();
            for (int i = 0; i < max; i++) {
                JsonNode child = jn.get(i);
                Car car = new Car();
                car.setDeviceNum(JsonGetUtils.getAsString(child, "CDevCde", ""));
                car.setWholeBrand(JsonGetUtils.getAsString(child, "CLcnNo", ""));
                car.setDriversNum(JsonGetUtils.getAsInt(child, "NBindCount", 0));
                JsonNode role = child.get("CRole");
                // Every element must carry a CRole object with value and text; a missing one
                // throws here.
                car.setRole(new ManageRole(role.get("value").asText(), role.get("text").asText()));
                result.add(car);

                /* 账户服务中对车辆信息进行缓存 */
                Device device = new Device();
                device.setDeviceId(JsonGetUtils.getAsString(child, "CDevCde", ""));
                device.setPlateNumber(JsonGetUtils.getAsString(child, "CLcnNo", ""));
                device.setDeviceType(JsonGetUtils.getAsString(child, "CDevType", ""));
                device.setCarOpenService(JsonGetUtils.getAsString(child, "COpenService", ""));
                JsonNode carTypeNode = child.get("CType");
                if (carTypeNode != null) {
                    ValueText carType = new ValueText();
                    carType.setText(JsonGetUtils.getAsString(carTypeNode, "text", null));
                    carType.setValue(JsonGetUtils.getAsString(carTypeNode, "value", null));
                    device.setCarType(carType);
                }
                device.setCarFlowNo(JsonGetUtils.getAsString(child, "CCarFlowno", ""));
                device.setEngineNo(JsonGetUtils.getAsString(child, "CEngineNo", ""));
                device.setEngineCorp(JsonGetUtils.getAsString(child, "CEngineCorp", ""));
                device.setEngineType(JsonGetUtils.getAsString(child, "CEngineType", ""));
                // The same CRole value is read twice: as text for ManageRole and as an int for
                // Account.Role, so a value of "1" becomes both "1" and 1.
                roles.put(device, Account.Role.fromValue(role.get("value").asInt()));
            }
        }
        // Reached even when the response is null or not an array, in which case an empty map is
        // passed.
        if (accountService != null) {
            accountService.updateAccountRole(roles);
        }
        return result;
    }

    /**
     * Uses the alternating key/value array form of invoke, then refreshes the bound-car roles like
     * bindDevice does.
     */
    @Override
    public void unbindCar(String account, String device) {
        api.invoke("telematicsBizAction.unbindCar", new Object[] {"CUserId", account,
                "CDevCde", device});

        // 同步刷新绑定车辆缓存
        try {
            getBindCar(account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the server's application list into the local table. dbCache starts as every stored
     * row for this account, and each server item that matches a row is removed from it. Items with
     * no stored row are inserted as Applying; items with a stored row keep its id and state.
     * Whatever is left in dbCache is then deleted. For example, with local rows A and B and a
     * server list of B and C, B keeps its state, C is inserted as Applying, and A is deleted.
     */
    @Override
    public List<BindApply> getBindApply(String account) {
        JsonNode jn = api.invoke("telematicsBizAction.getApplyBindInfo", "CUserId", account);
        List<BindApply> result = new ArrayList<BindApply>();
        List<BindApply> dbCache = bindApplyDao.getAccountBindApply(
                DataBaseHelperUtil.getReadableDatabase(), account);
        if (jn != null && jn.isArray()) {
            int max = jn.size();
            for (int i = 0; i < max; i++) {
                JsonNode child = jn.get(i);
                BindApply ba = new BindApply();
                ba.setCUserId(child.get("CUserId").asText());
                ba.setCDevCde(child.get("CDevCde").asText());
                ba.setCLcnNo(child.get("CLcnNo").asText());
                ba.setCCnm(child.get("CCnm").asText());
                ba.setCNickName(child.get("CNickName").asText());
                ba.setNBindCount(child.get("NBindCount").asInt());
                ba.setOwner(account);
                // Matching relies on BindApply.equals; only the first equal entry is removed from
                // the leftover list.
                if (dbCache.contains(ba)) {
                    int index = dbCache.indexOf(ba);
                    if (index >= 0) {
                        dbCache.remove(index);
                    }
                }
                // This lookup, by applicant, device and owner account, decides whether the item is
                // new. It is separate from the equals match above.
                BindApply dbData = bindApplyDao.getBindApply(
                        DataBaseHelperUtil.getReadableDatabase(), ba.getCUserId(), ba.getCDevCde(),
                        account);
                if (dbData == null) {
                    ba.setState(ApplyState.Applying);
                    ba.setDbId(bindApplyDao
                            .insert(DataBaseHelperUtil.getWritableDatabase(), ba));
                } else {
                    ba.setDbId(dbData.getDbId());
                    ba.setState(dbData.getState());
                }
                result.add(ba);
            }
        }

        // Rows still here were not in the server response, so they are treated as outdated and
        // removed.
        if (dbCache != null && dbCache.size() > 0) {
            for (BindApply ba : dbCache) {
                int delete = bindApplyDao.delete(DataBaseHelperUtil.getWritableDatabase(),
                        ba.getDbId());
                LogUtils.d(TAG, "delete older cache bind apply " + delete);
            }
        }
        return result;
    }

    /**
     * Reads only the local table, so the count reflects the last getBindApply merge and any later
     * readApply or handleBindApply changes.
     */
    @Override
    public long getUnhandleApplyCount(String account) {
        return bindApplyDao.getUnReadApplyCount(DataBaseHelperUtil.getReadableDatabase(), account);
    }

    /**
     * Changes only the local row's state; getBindApply then keeps that Read state for as long as
     * the server still lists the application.
     */
    @Override
    public void readApply(BindApply apply) {
        bindApplyDao.updateState(DataBaseHelperUtil.getWritableDatabase(), apply.getDbId(),
                ApplyState.Read);
    }

    /**
     * Sends COpt 1 to agree or 0 to reject. The local row is deleted only after the call returns,
     * so a thrown exception leaves it in place.
     */
    @Override
    public void handleBindApply(BindApply apply, boolean agree) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("CUserId", apply.getCUserId());
        data.put("CDevCde", apply.getCDevCde());
        data.put("COpt", agree ? 1 : 0);

        api.invoke("telematicsBizAction.verifyApplyBind", data);
        bindApplyDao.delete(DataBaseHelperUtil.getWritableDatabase(), apply.getDbId());
    }

    /**
     * Sends the edited car fields, then refreshes the roles for the submitting user, only printing
     * any refresh failure.
     */
    @Override
    public void save(SubmitCarInfo data) {
        Map<String, Object> prod = new HashMap<String, Object>();
        prod.put("CUserId", data.getCUserId());
        prod.put("CDevCde", data.getCDevCde());
        // 车牌号码可能为空
        if (!TextUtils.isEmpty(data.getCLcnNo())) {
            prod.put("CLcnNo", data.getCLcnNo());
        }
        prod.put("CType", data.getCType());
        prod.put("CLength", data.getCLength());
        prod.put("NWeight", data.getNWeight());
        prod.put("CRmk", data.getCRmk());
        api.invoke("telematicsBizAction.changeCarInfo", prod);

        try {
            getBindCar(data.getCUserId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the response is null. Otherwise CLcnNo, CType, CLength, NWeight and CRmk
     * must all be present, and CType and CLength must each hold a text and a value.
     */
    @Override
    public CarInfo getCarInfo(String CUserId, String CDevCde) {
        JsonNode node = api.invoke("telematicsBizAction.getCarInfoDetail", new Object[] {
                "CUserId", CUserId, "CDevCde", CDevCde});
        CarInfo info = null;
        if (node != null) {
            info = new CarInfo();
            info.setCLcnNo(node.get("CLcnNo").asText());

            JsonNode carType = node.get("CType");
            ValueText cType = new ValueText();
            cType.setText(carType.get("text").asText());
            cType.setValue(carType.get("value").asText());
            info.setCType(cType);

            JsonNode carLenth = node.get("CLength");
            ValueText cLenth = new ValueText();
            cLenth.setText(carLenth.get("text").asText());
            cLenth.setValue(carLenth.get("value").asText());
            info.setCLength(cLenth);

            // The weight is read as a double and narrowed to float.
            info.setNWeight((float) node.get("NWeight").asDouble());
            info.setCRmk(node.get("CRmk").asText());
        }
        return info;
    }

    /**
     * Lists the users bound to a device and makes one extra getUserImg call per user to fetch a
     * portrait. A non-array response returns null rather than an empty list; when an account is
     * given, that account's bound-car roles are refreshed first.
     */
    @Override
    public List<CarUserInfo> getCarUserInfo(String CDevCde, String account) {
        JsonNode node = api.invoke("telematicsBizAction.getCarBindUserInfo", "CDevCde", CDevCde);
        List<CarUserInfo> list = new ArrayList<CarUserInfo>();
        if (node != null && node.isArray()) {
            for (int i = 0; i < node.size(); i++) {

                CarUserInfo info = new CarUserInfo();
                info.setCCnm(node.get(i).get("CCnm").asText());
                info.setCNickName(node.get(i).get("CNickName").asText());
                info.setCUserId(node.get(i).get("CUserId").asText());

                JsonNode json = node.get(i).get("CRole");
                ValueText role = new ValueText();
                role.setValue(json.get("value").asText());
                role.setText(json.get("text").asText());
                info.setCRole(role);

                // A failed portrait lookup leaves the portrait null and still adds the user, so
                // one failure does not drop the whole list.
                try {
                    JsonNode result = api.invoke("telematicsBizAction.getUserImg", "CUserId", node
                            .get(i).get("CUserId").asText());
                    if (result.get("CImgUrl") != null) {
                        String url = result.get("CImgUrl").asText();
                        info.setPortrait(url);
                    }

                } catch (ApiInvocationException e) {
                    e.printStackTrace();
                    info.setPortrait(null);
                }
                list.add(info);
            }
        } else {
            if (account != null) {
                getBindCar(account);
            }
            list = null;

        }

        return list;
    }

    /**
     * The whole device-number array is sent as the single CDevCdes value, and the response is
     * deserialized by JsonUtils into DtuUserInfo objects.
     */
    @Override
    public List<DtuUserInfo> getDtusBindInfo(String[] deviceNums) {
        JsonNode jsonNode = api.invoke("telematicsBizAction" + ".getDtusBindInfo",
                "CDevCdes", deviceNums);

        List<DtuUserInfo> dtuUserInfos = JsonUtils.getObjectListFromJson(jsonNode,
                new TypeReference<DtuUserInfo>() {
                });

        return dtuUserInfos;
    }

    @Override
    public void ownerUnBindCar(String deviceNum, String userId) {
        api.invoke("telematicsBizAction" + ".ownerUnBindCar", new Object[] {"CDevCde", deviceNum, "CUcUserId", userId});
    }

    @Override
    public void ownerBindTransfer(String deviceNum, String userId) {
        api.invoke("telematicsBizAction" + ".ownerBindTransfer", new Object[] {"CDevCde", deviceNum, "CUcUserId", userId});
    }

    /**
     * The new user is identified by mobile number (CMob), whereas ownerUnBindCar and
     * ownerBindTransfer use CUcUserId.
     */
    @Override
    public void ownerBindCar(String deviceNum, String mobile) {
        api.invoke("telematicsBizAction" + ".ownerBindCar", new Object[] {"CDevCde", deviceNum, "CMob", mobile});
    }

    @Override
    public DtuInstallInfo dtuInstallCheck(String deviceNum) {
        // The only action here under carBizAction rather than telematicsBizAction.
        JsonNode jsonNode = api.invoke("carBizAction" + ".dtuInstallCheck", "CDevCde", deviceNum);

        return JsonUtils.getObjectFromJson(jsonNode, new TypeReference<DtuInstallInfo>() {
        });
    }

    /**
     * Builds one EngineInfo per array element. Missing text fields become null and a missing
     * online_status becomes 0. A null or non-array response gives an empty list.
     */
    @Override
    public List<EngineInfo> getShipInfo(String carFlowNo) {
        JsonNode jsonNode = api.invoke("telematicsBizAction" + ".getDtusByCarFlowNo", "carFlowNo",
                carFlowNo);

        List<EngineInfo> shipInfo = new ArrayList<EngineInfo>();
        if (jsonNode != null && jsonNode.isArray()) {
            for (int i = 0, size = jsonNode.size(); i < size; i++) {
                JsonNode childNode = jsonNode.get(i);
                EngineInfo engineInfo = new EngineInfo();

                engineInfo.setDtuId(JsonGetUtils.getAsString(childNode, "dtu_id", null));
                engineInfo.setOnlineStatus(JsonGetUtils.getAsInt(childNode, "online_status", 0));
                engineInfo.setEngineNo(JsonGetUtils.getAsString(childNode, "engine_no", null));
                engineInfo.setManufactor(JsonGetUtils.getAsString(childNode, "manufactor", null));
                engineInfo.setEngineType(JsonGetUtils.getAsString(childNode, "engine_type", null));
                engineInfo.setEngineUse(JsonGetUtils.getAsString(childNode, "engine_use", null));
                engineInfo.setProductDate(JsonGetUtils.getAsString(childNode, "product_date", null));
                shipInfo.add(engineInfo);
            }
        }
        return shipInfo;
    }

    /**
     * Never returns null: a null response gives a WorkingMonitor with null strings and zero
     * readings.
     */
    @Override
    public WorkingMonitor getWorkingMonitor(String dtuId) {
        JsonNode jsonNode = api.invoke("telematicsBizAction" + ".ecuDataMonitor", "dtuId", dtuId);

        WorkingMonitor workingMonitor = new WorkingMonitor();
        if (jsonNode != null) {
            workingMonitor.setDtuId(JsonGetUtils.getAsString(jsonNode, "dtu_id", null));
            workingMonitor.setOnlineStatus(JsonGetUtils.getAsInt(jsonNode, "online_status", 0));
            workingMonitor.setGatherTime(JsonGetUtils.getAsString(jsonNode, "gather_time", null));
            workingMonitor.setOilUseRate(JsonGetUtils.getAsFloat(jsonNode, "oil_userate", 0f));
            workingMonitor.setEcuRpm(JsonGetUtils.getAsFloat(jsonNode, "ecu_rpm", 0f));
            workingMonitor.setSpeed(JsonGetUtils.getAsFloat(jsonNode, "speed", 0f));
            workingMonitor.setOilTemper(JsonGetUtils.getAsFloat(jsonNode, "oil_temper", 0f));
            workingMonitor.setOilPressure(JsonGetUtils.getAsFloat(jsonNode, "oil_pressure", 0f));
            workingMonitor.setWaterTemper(JsonGetUtils.getAsFloat(jsonNode, "water_temper", 0f));
            workingMonitor.setVoltage(JsonGetUtils.getAsFloat(jsonNode, "voltage", 0f));
        }
        return workingMonitor;
    }

    /**
     * Sends no parameters. A null response yields an overview whose counts and totals are all zero
     * rather than null.
     */
    @Override
    public CarOverview carOverviewQuery() {
        JsonNode jsonNode = api.invoke("telematicsBizAction" + ".carOverviewQuery");

        CarOverview carOverview = new CarOverview();
        if (jsonNode != null) {
            carOverview.setTotalCars(JsonGetUtils.getAsInt(jsonNode, "total_cars", 0));
            carOverview.setFaultCars(JsonGetUtils.getAsInt(jsonNode, "fault_cars", 0));
            carOverview.setMaintainCars(JsonGetUtils.getAsInt(jsonNode, "maintain_cars", 0));
            carOverview.setTotalMileage(JsonGetUtils.getAsFloat(jsonNode, "total_mileage", 0f));
            carOverview.setTotalOils(JsonGetUtils.getAsFloat(jsonNode, "total_oils", 0f));
            carOverview.setTotalGas(JsonGetUtils.getAsFloat(jsonNode, "total_gas", 0f));
        }

        return carOverview;
    }

}
