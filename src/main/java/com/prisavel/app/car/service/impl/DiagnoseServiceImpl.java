/*
 * Reads and writes a vehicle's diagnose settings, diagnose reports and report details through the
 * remote API, and mirrors reports into a local "diagnose" table through DiagnoseDao. A report row
 * moves through states. diagnose() starts an immediate check and stores a Diagnosing row. When the
 * report list later returns the same diagnose_id, cacheInDB turns that row UnRead, and
 * readDiagnose marks it Read. getPeriodToDiagnose uses the begin time of the pending immediate row
 * to tell how long remains before another immediate check is allowed.
 */
package com.prisavel.app.car.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.dao.DiagnoseDao;
import com.prisavel.app.car.dao.impl.DiagnoseDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.entity.CarExceptionDetail;
import com.prisavel.app.car.entity.DiagnoseParam;
import com.prisavel.app.car.entity.DiagnoseState;
import com.prisavel.app.car.entity.DiagnoseType;
import com.prisavel.app.car.entity.DiagnosticDetail;
import com.prisavel.app.car.entity.DiagnosticReport;
import com.prisavel.app.car.service.DiagnoseService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 诊断服务
 */
public class DiagnoseServiceImpl implements DiagnoseService {

    private DiagnoseDao diagnoseDao;

    /**
     * 查询是否允许立即诊断的间隔时长
     */
    public static final long DIAGNOSE_PERIOD = 20 * 60 * 1000;

    private ApiInvoker api;

    /**
     * Parses the server's "begin_time" and "end_time" strings. A string that does not match leaves
     * the report's date unset.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);

    public DiagnoseServiceImpl(ApiInvoker api) {
        this.api = api;
        diagnoseDao = new DiagnoseDaoImpl("diagnose");
    }

    @Override
    public DiagnoseParam getDiagnoseParam(String cUserId, String dtuId) {
        // Returns null when the API gives no data. Otherwise every listed key must be present,
        // since get on a missing key returns null and the asText call then throws.
        JsonNode data = api.invoke("carBizAction.getDiagnoseParam", new Object[]{"CUserId", cUserId, "dtu_id", dtuId});
        DiagnoseParam parm = null;
        if (data != null) {
            parm = new DiagnoseParam();
            parm.setDtuId(data.get("dtu_id").asText());
            parm.setAutoSwitch(data.get("auto_switch").asText());
            parm.setAtuoType(data.get("atuo_type").asText());
            parm.setAutoDiagnum(data.get("auto_diagnum").asInt());
            parm.setAutoDiagtype(data.get("auto_diagtype").asText());
            parm.setAutoSampnum(data.get("auto_sampnum").asInt());
            parm.setAuto_samptimes(data.get("auto_samptimes").asInt());
        }
        return parm;
    }

    @Override
    public void setDiagnoseParam(DiagnoseParam param) {
        Map<String, Object> prod = new HashMap<String, Object>();
        prod.put("CUserId", param.getCUserId());
        prod.put("dtu_id", param.getDtuId());
        // When auto switch is null, only the user and device ids are sent and the auto settings
        // are left out of the request.
        if (param.getAutoSwitch() != null) {
            prod.put("auto_switch", param.getAutoSwitch());
            prod.put("atuo_type", param.getAtuoType());
            prod.put("auto_diagnum", param.getAutoDiagnum());
            prod.put("auto_diagtype", param.getAutoDiagtype());
            prod.put("auto_sampnum", param.getAutoSampnum());
            prod.put("auto_samptimes", param.getAuto_samptimes());
        }
        api.invoke("carBizAction.setDiagnoseParam", prod);
    }

    @Override
    public List<DiagnosticReport> getDiagnosticcReport(String account, String device, int size) {
        HashMap<String, Object> vals = new HashMap<String, Object>();
        vals.put("CUserId", account);
        vals.put("CDevCde", device);
        vals.put("query_num", size);
        JsonNode jn = api.invoke("carBizAction.getDiagnoseList",vals);
        List<DiagnosticReport> result = new ArrayList<DiagnosticReport>();
        if (jn != null && jn.isArray()) {
			int max = jn.size();
			for (int i = 0; i < max; i++) {
				JsonNode child = jn.get(i);
				DiagnosticReport dr = new DiagnosticReport();
				// "diagnose_id" is optional, but the other keys read below are expected on every
				// item.
				JsonNode diagnoseId = child.get("diagnose_id");
				if(diagnoseId != null){
					dr.setDiagnoseId(diagnoseId.asText());
				}
				dr.setDevice(child.get("dtu_id").asText());
				dr.setDiagnoseType(DiagnoseType.parse(child.get("diagnose_type").asText()));
				dr.setSampleNum(child.get("sample_num").asInt());
				dr.setGatherNum(child.get("gather_num").asInt());
				// A missing or badly formed time is swallowed here, so one bad date does not drop
				// the report.
				try {
				dr.setBeginDate(format.parse(child.get("begin_time").asText()));
				} catch (Exception e) {}
				try {
				dr.setEndDate(format.parse(child.get("end_time").asText()));
				} catch (Exception e) {}
				dr.setOwner(account);
				result.add(dr);
			}
		}
        //添加到数据库
        cacheInDB(result, account);
    
        return result;
    }
    /**
     * 缓存到数据库
     *
     * 判断当前的列表是否在数据库已经存在，如果不存在，则添加到数据库、
     * @param list
     *
     * @return
     *      如果最后一项已经存在，返回true,否则返回false;
     */
    private boolean cacheInDB(List<DiagnosticReport> list,String account){
    	boolean result = false;
    	if(list != null && list.size() > 0){
    		Iterator<DiagnosticReport> iterator = list.iterator();
    		while(iterator.hasNext()){
    			DiagnosticReport diagnosticReport = iterator.next();
    			// A report is matched by diagnose_id together with owner, so the same id under
    			// another account counts as new.
    			DiagnosticReport cache = diagnoseDao.findSimply(DataBaseHelperUtil.getReadableDatabase(), 
    													new String[]{"diagnose_id","owner"}, 
    													new String[]{diagnosticReport.getDiagnoseId(),account});

    			// New reports go in as UnRead and take the database id that insert returns.
    			if(cache == null){
    				diagnosticReport.setState(DiagnoseState.UnRead);
    				long id = diagnoseDao.insert(DataBaseHelperUtil.getWritableDatabase(), diagnosticReport);
    				diagnosticReport.setDbId(id);
    			}else{
    				// A cached Diagnosing row is the one diagnose() stored. Now that the server
    				// lists the report, it takes the server's dates and becomes UnRead. Rows
    				// already UnRead or Read keep their state.
    				if(cache.getState() == DiagnoseState.Diagnosing){
    					cache.setBeginDate(diagnosticReport.getBeginDate());
    					cache.setEndDate(diagnosticReport.getEndDate());
    					cache.setState(DiagnoseState.UnRead);
    					diagnoseDao.update(DataBaseHelperUtil.getWritableDatabase(), cache);
    				} 
    				// The returned report takes the cached row's id and state, so the caller sees
    				// the local read status and not a fresh default.
    				diagnosticReport.setDbId(cache.getDbId());
    				diagnosticReport.setState(cache.getState());
    				if(!iterator.hasNext()){
    					result = true;
    				}
    			}
    		}
    	}
    	return result;
    }
    
    @Override
    public DiagnosticDetail getDiagnosticDetail(String accountNum, String diagnose_id) {
        JsonNode node =
                api.invoke("carBizAction.getDiagnoseInfo",
                        new Object[]{"CUserId", accountNum, "diagnose_id", diagnose_id});
        // Never returns null. With no response node, an empty detail comes back.
        DiagnosticDetail detail = new DiagnosticDetail();
        if (node != null) {
            detail.setDeviceId(node.get("dtu_id").asText());
            detail.setDiagnose_type(node.get("diagnose_type").asText());
            detail.setBegin_time(node.get("begin_time").asText());
            detail.setEnd_time(node.get("end_time").asText());
            detail.setTot_mileage((float) node.get("tot_mileage").asDouble());
            detail.setTot_oilwear((float) node.get("tot_oilwear").asDouble());
            detail.setTot_drivetime(node.get("tot_drivetime").asText());
            detail.setAvg_speed((float) node.get("avg_speed").asDouble());
            // Max rev and max throttle are optional and fall back to an empty string. The other
            // top-level keys read here must be present.
            detail.setMax_rev(node.has("max_rev") ? node.get("max_rev").asText() : "");
            detail.setMax_throttle(node.has("max_throttle") ? node.get("max_throttle").asText() : "");
            List<CarExceptionDetail> list = new ArrayList<CarExceptionDetail>();
            JsonNode l = node.get("healthList");
            if (l != null && l.isArray()) {
				for (int i = 0; i < l.size(); i++) {
					CarExceptionDetail exc = new CarExceptionDetail();
					exc.setFault_code(l.get(i).get("abn_code").asText());
					exc.setFault_desc(l.get(i).get("abn_name").asText());
					exc.setFault_reason(l.get(i).get("judge_cond").asText());
					exc.setDeal_advise(l.get(i).get("deal_advice").asText());
					list.add(exc);
				}
			}
            detail.setHealthList(list);
            JsonNode l1 = node.get("enginefaults");
            List<CarExceptionDetail> list1 = new ArrayList<CarExceptionDetail>();
            // Unlike healthList, enginefaults and faultList are read without an array check;
            // a missing one gives an empty list.
            for (int i = 0; l1 != null && i < l1.size(); i++) {
                CarExceptionDetail exc = new CarExceptionDetail();
                exc.setFault_code(l1.get(i).get("abn_code").asText());
                exc.setFault_desc(l1.get(i).get("abn_name").asText());
                exc.setFault_reason(l1.get(i).get("judge_cond").asText());
                exc.setDeal_advise(l1.get(i).get("deal_advice").asText());
                list1.add(exc);
            }
            detail.setFaultList(list1);
            // Items of this list use different key names, and each key is optional. A missing one
            // leaves that field unset.
            JsonNode l2 = node.get("faultList");
            List<CarExceptionDetail> list2 = new ArrayList<CarExceptionDetail>();
            for (int i = 0; l2 != null && i < l2.size(); i++) {
                CarExceptionDetail exc = new CarExceptionDetail();
                if (l2.get(i).get("fault_code") != null) {
                    exc.setFault_code(l2.get(i).get("fault_code").asText());
                }
                if (l2.get(i).get("fault_desc") != null) {
                    exc.setFault_desc(l2.get(i).get("fault_desc").asText());
                }
                if (l2.get(i).get("fault_reason") != null) {
                    exc.setFault_reason(l2.get(i).get("fault_reason").asText());
                }
                if (l2.get(i).get("deal_advise") != null) {
                    exc.setDeal_advise(l2.get(i).get("deal_advise").asText());
                }
                if (l2.get(i).get("recom_good") != null) {
                    exc.setRecomGood(l2.get(i).get("recom_good").asText());
                }
                list2.add(exc);
            }
            detail.setEnginefaults(list2);
        }
        return detail;
    }

    @Override
    public String diagnose(String account, String device) {
    	JsonNode jn = api.invoke("carBizAction.diagnose", new Object[]{
    			"CUserId", account,
    			"dtu_id", device});
    	String s = null;
    	if(jn != null){				
    		// The new row is stored as an immediate diagnose in the Diagnosing state, beginning
    		// now. That is the row getPeriodToDiagnose looks for and cacheInDB later turns UnRead.
    		s = jn.get("diagnose_id").asText();
    		DiagnosticReport dr = new DiagnosticReport();
    		dr.setDiagnoseId(s);
    		dr.setOwner(account);
    		dr.setDevice(device);
    		dr.setBeginDate(new Date());
    		dr.setState(DiagnoseState.Diagnosing);
    		dr.setDiagnoseType(DiagnoseType.Immediate);
			long id = diagnoseDao.insert(DataBaseHelperUtil.getWritableDatabase(), dr);
			dr.setDbId(id);
    	}
        return s;
    }

    @Override
    public long getUnReadCount(String account) {
        return diagnoseDao.getUnReadCountByType(DataBaseHelperUtil.getReadableDatabase(), account);
    }

    @Override
    public List<DiagnosticReport> getDiagnosticReportSmartly(String account, String device) {
        //TODO: 智能体检

        return null;
    }

	@Override
	public void readDiagnose(DiagnosticReport r) {
		// Only an UnRead report changes. A Read or Diagnosing report is left alone and the
		// database is not written.
		if(r.getState() == DiagnoseState.UnRead){
			r.setState(DiagnoseState.Read);
			diagnoseDao.update(DataBaseHelperUtil.getWritableDatabase(), r);
		}
		
	}

	@Override
	public long getPeriodToDiagnose(String account, String device) {
		// Finds the pending immediate diagnose for this account and device. The state and type are
		// matched by their toString values.
		DiagnosticReport dr = diagnoseDao.findSimply(DataBaseHelperUtil.getReadableDatabase(), 
				new String[]{"owner","device_num","state","type"}, 
				new String[]{account,device,DiagnoseState.Diagnosing.toString(),DiagnoseType.Immediate.toString()});
		if(dr != null){
			Date date = dr.getBeginDate();
			if(date != null){
				// Milliseconds left until 20 minutes after the begin time. Example: a check begun
				// 5 minutes ago gives 1,200,000 − 300,000 = 900,000. The value goes negative once
				// the period has passed.
				long period = date.getTime() + DIAGNOSE_PERIOD - System.currentTimeMillis();
				return period;
			}
		}
		// Returns -1 when no pending row exists or the row has no begin date.
		return -1;
	}

}
