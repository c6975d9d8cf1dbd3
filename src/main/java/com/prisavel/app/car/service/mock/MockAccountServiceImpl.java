/*
 * In-memory account store keyed by mobile number, seeded in the constructor with one account.
 * Login looks up the username and checks the stored password, then records the account as the
 * current user. modifyAccountInfo edits that user and logout(Activity, boolean) clears it.
 * Register adds entries and resetPassword overwrites a stored password. Many other methods do
 * nothing or return null or the fixed string "MOCK".
 */
package com.prisavel.app.car.service.mock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;

import java.util.HashMap;
import java.util.Map;

public class MockAccountServiceImpl implements AccountService {

    /**
     * Keys are the strings passed as login username and register mobile. Values are Acc objects,
     * which carry the password.
     */
    private HashMap<String, Acc> registeredAccounts = null;
    /**
     * Set only by a successful login and cleared only by logout(Activity, boolean); the
     * no-argument logout leaves it as it is.
     */
    private Acc currentUser = null;

    public MockAccountServiceImpl() {
        registeredAccounts = new HashMap<>();

        Acc mockAcc = new Acc();
        mockAcc.setRealName("RealName");
        mockAcc.setNiceName("NiceName");
        mockAcc.setAccountNum("12345678999");
        mockAcc.password = "test";
        HashMap<Device, Account.Role> roles = new HashMap<>();
        Device d1 = new Device();
        d1.setDeviceId("a");
        d1.setPlateNumber("A");
        roles.put(d1, Account.Role.Owner);
        mockAcc.setRoles(roles);
        // The key equals the account number, so login("12345678999", "test") finds this seeded
        // account.
        registeredAccounts.put("12345678999", mockAcc);
    }

    @Override
    public void autoLogin() {

    }

    @Override
    public void doAutoLogin() {

    }

    @Override
    public Account login(String username, String password, Integer authType, String openId, String accessToken, String wechatOpenId) {
        Acc acc = registeredAccounts.get(username);
        // An unknown username and a wrong password throw the same code, 2003, so callers cannot
        // tell them apart.
        if (acc == null || !acc.password.equals(password)) {
            throw new ApiInvocationException("login", "2003", "账户或密码不正确");
        } else {
            // Only a successful login replaces the current user; a failed one keeps whoever was
            // logged in before.
            currentUser = acc;
        }

        return acc;
    }

    @Override
    public void logout() {

    }

    @Override
    public Account currentUser() {
        return currentUser;
    }

    @Override
    public String getAccessTokenOfCurrentUser() {
        return "MOCK";
    }

    @Override
    public String getSessionIdOfCurrentUser() {
        return "MOCK";
    }

    @Override
    public String getSessionIdOfCode() {
        return null;
    }

    @Override
    public String getUcUserIdOfCurrentUser() {
        return null;
    }

    @Override
    public void register(String mobile, String password, String code, String invitation, Integer authType, String openId, String accessToken, String wechatOpenId) {
        // A mobile that is already registered throws 2006 and leaves the existing entry unchanged.
        if (registeredAccounts.containsKey(mobile)) {
            throw new ApiInvocationException("register", "2006", "账号已注册");
        }

        // Registering does not log in; currentUser is not changed.
        Acc acc = new Acc();
        acc.setGender(null);
        acc.setRealName(mobile);

        acc.setNiceName("测试");
        acc.password = password;
        registeredAccounts.put(mobile, acc);
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {

    }

    @Override
    public void resetPassword(String mobile, String newPassword, String code) {
        // An unknown mobile throws 2004; the verification code argument is never checked.
        if (!registeredAccounts.containsKey(mobile)) {
            throw new ApiInvocationException("changePassword", "2004", "账户不存在");
        }
        Acc acc = registeredAccounts.get(mobile);
        acc.password = newPassword;
    }

    @Override
    public void issueAuthCode(String mobile, int type) {

    }

    @Override
    public void modifyAccountInfo(Context context, String niceName, String realName, Gender gender, Bitmap avatar) {
        // Requires a prior login; with no current user this line throws NullPointerException. The
        // edits go to the same object stored in the map, so the store sees them.
        currentUser.setNiceName(niceName);
        currentUser.setRealName(realName);
        currentUser.setGender(gender);
        // The portrait is always set to null, whatever avatar is passed.
        currentUser.setPortrait(null);
    }

    @Override
    public void logout(Activity activity, boolean isKicked) {
        currentUser = null;
    }

    @Override
    public Account getAccountInfo(String account) {
        return null;
    }

    @Override
    public String getAccountNumSmartly() {
        return null;
    }

    @Override
    public String getBrandFromDevice(String device) {
        return null;
    }

    @Override
    public String checkValidCode(String userId, String validCde, int type) {
        return null;
    }

    @Override
    public String checkUserId(String userId) {
        return null;
    }

    @Override
    public void updateAccountRole(Map<Device, Account.Role> role) {

    }

    @Override
    public String getUserNickname(String userId) {
        return null;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public void checkBindAuthAccount(int authType, String openId, String wechatOpenId) {

    }

    /**
     * Account subclass that adds the password compared in login. Login returns this stored object
     * itself.
     */
    private static class Acc extends Account {

        public String password;
    }
}
