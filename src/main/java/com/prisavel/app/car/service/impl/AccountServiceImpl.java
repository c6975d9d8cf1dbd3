/*
 * Keeps the app user's session against the API invoker. login, autoLogin and the profile calls
 * read an Account from the reply and keep it in currentUser, and save persists it with sessionId
 * and accessToken to preferences. A successful login also sets the push alias and logs in the IM
 * service. logout clears the fields and stored keys, and undoes the alias and IM login only if a
 * user was logged in. msgId carries the id from issueAuthCode into the later checkValidCode and
 * resetPassword calls, so issueAuthCode has to come first. Device roles live only on the client
 * and are copied from the old currentUser whenever the same account is refreshed.
 */
package com.prisavel.app.car.service.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisaren.util.MySharedPreferences;
import com.prisaren.util.Utils;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.app.AndroidApplication;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.Gender;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.xmpp.XmppService;

import java.util.HashMap;
import java.util.Map;

/**
 * The account of the app's user against the main API (accountBizAction.*). The current user, its
 * session id and access token are kept in the "ACCOUNT_CACHE" preferences, so autoLogin can renew
 * them at the next start.
 */
public class AccountServiceImpl implements AccountService {

    /**
     * Preferences file holding the keys account (a Base64 serialized Account), sessionId and
     * accessToken.
     */
    private static final String SP_ACCOUNT_CACHE = "ACCOUNT_CACHE";

    private ApiInvoker invoker;
    private Account currentUser;
    private String sessionId;
    private String accessToken;
    /**
     * Id from the last issueAuthCode reply, sent back with checkValidCode and resetPassword.
     */
    private String msgId;

    public void setInvoker(ApiInvoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public Account currentUser() {
        return currentUser;
    }

    @Override
    public Account login(String account, String password, Integer authType, String uid, String accessToken, String wechatOpenId) {
        // All six values go into one map, null ones included. The reply is handed to loggedIn,
        // which sets currentUser returned below.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("CUserId", account);
        data.put("CPassword", password);
        data.put("IAuthType", authType);
        data.put("CUid", uid);
        data.put("CAccessToken", accessToken);
        data.put("COpenId", wechatOpenId);
        JsonNode node = invoker.invoke("accountBizAction.login", data);
        loggedIn(node);
        return currentUser;
    }

    /**
     * Order matters here. Tokens and currentUser are set and saved before the alias and IM login,
     * because XmppServiceImpl.login reads currentUser from the account service for its UC user id
     * and IM password.
     */
    private void loggedIn(JsonNode node) {
        sessionId = node.path("sessionId").asText();
        accessToken = node.path("accessToken").asText();
        Account account = readAccount(node);
        // Roles are not in the reply, so a repeated login of the same account, as decided by
        // Account.equals, keeps the roles held locally.
        if (currentUser != null && currentUser.equals(account)) {
            account.setRoles(currentUser.getRoles());
        }
        currentUser = account;
        save();
        AndroidApplication.setJpushAlias(account.getAccountNum());
        AndroidApplication.getApplication().getService(XmppService.class).login();
    }

    private Account readAccount(JsonNode node) {
        Account account = new Account();
        account.setAccountNum(node.path("CUserId").asText());
        account.setUcUserId(node.path("CUcUserId").asText());
        // Other fields become empty strings when missing. The IM password becomes null instead,
        // and XmppServiceImpl.login then skips the chat login.
        account.setImPassword(node.path("CImPwd").asText(null));
        account.setRealName(node.path("CRealName").asText());
        account.setNiceName(node.path("CNiceName").asText());
        account.setPortrait(node.path("CPortrait").asText());
        String gender = node.path("CGender").asText();
        // An empty or missing gender maps to Unknown. Any other text must match a Gender constant
        // name exactly, or valueOf throws IllegalArgumentException.
        account.setGender(TextUtils.isEmpty(gender) ? Gender.Unknown : Gender.valueOf(gender));
        return account;
    }

    @Override
    public String checkUserId(String mobile) {
        return invoker.invoke("accountBizAction.checkUserId", "CMobile", mobile).asText(null);
    }

    @Override
    public String checkValidCode(String mobile, String code, int type) {
        JsonNode node = invoker.invoke("accountBizAction.checkValidCode", "CMobile", mobile, "CCode", code,
                "IType", type, "msgId", msgId);
        return node.path("msgId").asText(null);
    }

    @Override
    public void checkBindAuthAccount(int authType, String uid, String openId) {
        invoker.invoke("accountBizAction.checkBindAuthAccount", "IAuthType", authType, "CUid", uid, "COpenId", openId);
    }

    @Override
    public void register(String mobile, String password, String code, String invitationCode, Integer authType,
                         String uid, String accessToken, String wechatOpenId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("CMobile", mobile);
        data.put("CPassword", password);
        data.put("CCode", code);
        data.put("CInvitationCode", invitationCode);
        data.put("IAuthType", authType);
        data.put("CUid", uid);
        data.put("CAccessToken", accessToken);
        data.put("COpenId", wechatOpenId);
        invoker.invoke("accountBizAction.register", data);
    }

    @Override
    public String getBrandFromDevice(String deviceId) {
        // Null when nobody is logged in or the user has no device with that id; otherwise that
        // device's plate number.
        Device device = currentUser == null ? null : currentUser.getDevice(deviceId);
        return device == null ? null : device.getPlateNumber();
    }

    @Override
    public String getUserNickname(String account) {
        // Goes through getAccountInfo, so each call costs a server request and may refresh the
        // cached current user.
        return getAccountInfo(account).getNiceName();
    }

    @Override
    public Account getAccountInfo(String account) {
        Account info = readAccount(invoker.invoke("accountBizAction.getAccountInfo", "CUserId", account));
        // When the fetched account is the logged-in one, it replaces currentUser with the local
        // roles kept and is saved, so the cache follows the server.
        if (info.equals(currentUser)) {
            info.setRoles(currentUser.getRoles());
            currentUser = info;
            save();
        }
        return info;
    }

    @Override
    public void issueAuthCode(String mobile, int type) {
        // Overwrites msgId, so a later code check or reset uses the id of the most recent request.
        msgId = invoker.invoke("accountBizAction.issueAuthCode", "CMobile", mobile, "IType", type)
                .path("msgId").asText(null);
    }

    @Override
    public void resetPassword(String mobile, String newPassword, String code) {
        invoker.invoke("accountBizAction.resetPassword", "CMobile", mobile, "CPassword", newPassword,
                "CCode", code, "msgId", msgId);
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {
        invoker.invoke("accountBizAction.changePassword", "CUserId", getAccountNumSmartly(),
                "COldPassword", oldPassword, "CPassword", newPassword);
    }

    @Override
    public void updateAccountRole(Map<Device, Account.Role> map) {
        if (currentUser != null) {
            // Roles are stored only in memory and in the saved account; nothing is sent to the
            // server. Without a logged-in user the call does nothing.
            currentUser.setRoles(map);
            save();
        }
    }

    @Override
    public void logout() {
        logout(null, false);
    }

    @Override
    public void modifyAccountInfo(Context context, String niceName, String realName, Gender gender, Bitmap avatar) {
        String account = getAccountNumSmartly();
        Account info = readAccount(invoker.invoke("accountBizAction.modifyAccountInfo", "CUserId", account,
                "CNiceName", niceName, "CRealName", realName, "CGender", gender == null ? null : gender.name()));
        // The avatar goes up in a second request after the profile update, and the portrait it
        // returns replaces the one from the first reply.
        if (avatar != null) {
            info.setPortrait(invoker.invokeUpload(account, avatar).path("CPortrait").asText());
        }
        // Needs a logged-in user, since the roles are read from currentUser before it is replaced.
        info.setRoles(currentUser.getRoles());
        currentUser = info;
        save();
    }

    @Override
    public boolean isLogin() {
        return currentUser != null;
    }

    @Override
    public String getAccountNumSmartly() {
        return currentUser == null ? null : currentUser.getAccountNum();
    }

    @Override
    public String getAccessTokenOfCurrentUser() {
        return accessToken;
    }

    @Override
    public String getUcUserIdOfCurrentUser() {
        return currentUser == null ? null : currentUser.getUcUserId();
    }

    @Override
    public String getSessionIdOfCurrentUser() {
        return sessionId;
    }

    @Override
    public String getSessionIdOfCode() {
        return msgId;
    }

    @Override
    public void logout(Activity activity, boolean isKickedOut) {
        // Captured before clearing, so the alias removal and IM logout run only when a user was
        // logged in. A second logout just removes the already absent keys again.
        boolean wasLogin = currentUser != null;
        currentUser = null;
        sessionId = null;
        accessToken = null;
        // The three keys are removed in one editor commit. The activity and kick-out flag play no
        // part in this method.
        MySharedPreferences.preferencesCommit(prefs().edit().remove("account").remove("sessionId").remove("accessToken"));
        if (wasLogin) {
            AndroidApplication.deleteJpushAlias();
            AndroidApplication.getApplication().getService(XmppService.class).logout();
        }
    }

    @Override
    public void doAutoLogin() {
        autoLogin();
    }

    /**
     * Renews the session saved by the last login. Offline, the saved account is used as it is; a
     * session the server no longer knows ends in the kick-out handling of the invoker's guard.
     */
    @Override
    public void autoLogin() {
        SharedPreferences sp = prefs();
        String saved = sp.getString("account", null);
        // Nothing to do when a user is already in memory or no account was saved.
        if (currentUser != null || TextUtils.isEmpty(saved)) {
            return;
        }
        // The saved Base64 text is decoded and deserialized back into the Account that save wrote.
        Account account = (Account) Utils.byte2Serializable(Base64.decode(saved, Base64.DEFAULT));
        sessionId = sp.getString("sessionId", null);
        accessToken = sp.getString("accessToken", null);
        try {
            JsonNode node = invoker.invoke("accountBizAction.autoLogin", "CUserId", account.getAccountNum());
            // currentUser is set before loggedIn, so the roles of the saved account carry over to
            // the account read from the reply.
            currentUser = account;
            loggedIn(node);
        } catch (ApiInvocationException e) {
            // On status -1 the saved account becomes current as it was, with the restored tokens.
            // On any other status the tokens are dropped and currentUser stays null.
            if ("-1".equals(e.getInvocationStatus().getStatus())) {
                currentUser = account;
            } else {
                sessionId = null;
                accessToken = null;
            }
        }
    }

    @Override
    public String getUserName() {
        return getUcUserIdOfCurrentUser();
    }

    private SharedPreferences prefs() {
        return MySharedPreferences.getSharedPreferences(null, SP_ACCOUNT_CACHE);
    }

    private void save() {
        // Writes all three keys from the current fields. It runs after each change made by login,
        // profile and role calls, so the next autoLogin sees the latest account.
        MySharedPreferences.preferencesCommit(prefs().edit()
                .putString("account", Base64.encodeToString(Utils.serializable2Byte(currentUser), Base64.DEFAULT))
                .putString("sessionId", sessionId)
                .putString("accessToken", accessToken));
    }
}
