/*
 * Keeps the signed-in service account both in memory and in the "sp_crm" preferences. login checks
 * the credentials with the backend, stores the account as a Base64-encoded serialized object,
 * keeps it in a field and starts the long-connection service. autoLoginService restores the
 * account from preferences without calling the server and starts the same service. logout clears
 * only local state, while logoutInServer only notifies the backend; neither does the other's work.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.util.ApiUtil;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;

import java.util.Map;
import java.util.TreeMap;

public class ServiceLoginCRMServiceImpl implements ServiceLoginCRMService {
	private static final String LOGIN_OUT = "app_admin_logout";
	private static final String LOGIN_URL = "app_verify_admin";
	private ServiceCrm serviceAccount;
	private ApiInvoker apiInvoker;

	public ServiceLoginCRMServiceImpl(ApiInvoker apiInvoker) {
		this.apiInvoker = apiInvoker;
	}

	public ServiceCrm getServiceAccount() {
		return serviceAccount;
	}

	public String getServiceToken() {
		// Null before any login or restore, and after logout.
		return serviceAccount == null ? null : serviceAccount.getTokenid();
	}

	public ServiceCrm login(String account, String pw) {
		Map<String, Object> map = new TreeMap<String, Object>();
		map.put("account", account);
		map.put("password", pw);
		JsonNode node = apiInvoker.invokeWithUrl(LOGIN_URL, LOGIN_URL, map);
		// Any failure while parsing, saving or starting the connection is rethrown as an
		// ApiInvocationException with code "-3". If starting the connection fails, the field has
		// already been set.
		try {
			ServiceCrm ac = ApiUtil.readObject(LOGIN_URL, node.get("adminInfo"), ServiceCrm.class);
			saveServiceCount(ac);
			serviceAccount = ac;
			LongConnectionService.startLongConnectionService(serviceAccount);
			return ac;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiInvocationException(LOGIN_URL, "-3", "数据异常无法解析");
		}
	}

	public void logout() {
		serviceAccount = null;
		cleanServiceCountSp();
	}

	public void logoutInServer() {
		apiInvoker.invokeWithUrl(LOGIN_OUT, LOGIN_OUT, new TreeMap<String, Object>());
	}

	@SuppressLint("CommitPrefEdits")
	private void saveServiceCount(ServiceCrm sc) {
		SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "sp_crm");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("service_user_name", sc.getAccount());
		// The whole account is serialized and Base64-encoded so autoLoginService can rebuild it;
		// the plain account name is stored separately.
		editor.putString("service_acount", Base64.encodeToString(Utils.serializable2Byte(sc), Base64.DEFAULT));
		MySharedPreferences.preferencesCommit(editor);
	}

	@SuppressLint("CommitPrefEdits")
	private void cleanServiceCountSp() {
		SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "sp_crm");
		SharedPreferences.Editor editor = sp.edit();
		// The value is blanked rather than removed, because autoLoginService treats an empty
		// string like a missing key. The stored user name is kept.
		editor.putString("service_acount", "");
		MySharedPreferences.preferencesCommit(editor);
	}

	public void autoLoginService() {
		SharedPreferences sp = MySharedPreferences.getSharedPreferences(null, "sp_crm");
		String accountStr = sp.getString("service_acount", null);
		// Nothing is restored when no saved account exists, so serviceAccount stays null.
		if (!TextUtils.isEmpty(accountStr)) {
			serviceAccount = (ServiceCrm) Utils.byte2Serializable(Base64.decode(accountStr, Base64.DEFAULT));
			LongConnectionService.startLongConnectionService(serviceAccount);
		}
	}

}
