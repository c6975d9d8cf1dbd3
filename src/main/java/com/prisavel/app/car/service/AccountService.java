package com.prisavel.app.car.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;

import java.util.Map;

/**
 * Account operations; the *OfCurrentUser getters describe the logged-in user.
 */
public interface AccountService {
    /**
     * 获取当前登录用户.
     *
     * @return 当前登录用户的惯用账号信息
     */
    Account currentUser();

    /**
     * 用户登录.
     *
     * @param account      账号
     * @param password     密码
     * @return 当前登录用户的惯用账号.
     */
    Account login(String account, String password, Integer deviceType, String applicantId, String userId, String appVersionNo);

    /**
     * 检查用户id.
     *
     * @param userID 用户名
     */
    String checkUserId(String userID);

    /**
     * 检查用户MessageId.
     */
    String checkValidCode(String sendedMessageId, String mobile, int endTime);


    /**
     * 检查绑定第三方账号
     *
     * @param type             类型
     * @param sendedBusinessId 状态Id
     */
    void checkBindAuthAccount(int type, String sendedBusinessId, String validCode);

    /**
     * 注册用户.
     *
     * @param phoneNum   手机号
     * @param password   密码
     * @param vailCode   校验码
     * @param residence  居住地
     * @param remark     备注
     */
    void register(String phoneNum, String password, String vailCode, String realName, Integer userID, String residence,
                  String remark, String gofcarCardNum);

    String getBrandFromDevice(String deviceId);

    String getUserNickname(String account);

    Account getAccountInfo(String account);

    /**
     * 获取验证码.
     *
     * @param code 验证码类型.
     */
    void issueAuthCode(String phoneNumber, int code);

    /**
     * 重置密码.
     *
     * @param phoneNumber 手机号
     * @param authCode    验证码
     * @param msgId       验证码唯一ID
     */
    void resetPassword(String phoneNumber, String authCode, String msgId);

    /**
     * 修改密码.
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    void changePassword(String oldPassword, String newPassword);

    /**
     * 修改设备授权管理用户或设备
     *
     * @param map 设备授权map，key为Device，value为Role
     */
    void updateAccountRole(Map<Device, Account.Role> map);

    /**
     * 退出登录
     */
    void logout();

    /**
     * 修改个人信息
     *
     * @param imgHeader 头像
     */
    void modifyAccountInfo(Context context, String owner, String motto, Gender sex, Bitmap imgHeader);

    /**
     * @return true if user has login
     */
    boolean isLogin();

    /**
     * @return the current logged in user's account
     */
    String getAccountNumSmartly();

    /**
     * @return the current logged in user's access token
     */
    String getAccessTokenOfCurrentUser();

    /**
     * @return the current logged in user's UC ID
     */
    String getUcUserIdOfCurrentUser();

    /**
     * @return the current logged in user's session ID
     */
    String getSessionIdOfCurrentUser();

    /**
     * @return the session id of code
     */
    String getSessionIdOfCode();

    /**
     * 退出当前账号
     */
    void logout(Activity activity, boolean isTOL);

    /**
     * 自动登录
     */
    void doAutoLogin();

    void autoLogin();

    String getUserName();
}
