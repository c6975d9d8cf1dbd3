/*
 * Declares login with a user name and password, automatic login, local and server-side logout, and
 * access to the current service token and ServiceCrm account, alongside constant key strings.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.ServiceCrm;

public interface ServiceLoginCRMService {

    public static final String SP_CRM = "sp_crm";

    /**
     * The value is spelled "service_acount" exactly as written, so any code reading or writing
     * under this key must use the constant rather than a retyped string.
     */
    public static final String SP_SERVICE_ACCOUNT = "service_acount";

    public static final String SP_SERVICE_NAME = "service_user_name";

    public static final String SP_SERVICE_PASSWORD = "service_user_password";

    public ServiceCrm login(String userName, String password);

    public void autoLoginService();
    public void logout();
    public void logoutInServer();

    public String getServiceToken();

    public ServiceCrm getServiceAccount();
}
