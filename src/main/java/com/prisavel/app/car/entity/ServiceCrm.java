/*
 * Describes a customer-service staff account as received in JSON, with most fields pinned to their
 * JSON keys by @JsonProperty, and lets it travel between Android components as a Parcelable or
 * through Java serialization. findShowName resolves a display name once and caches it in the
 * showName field; the two-argument variant wraps that with a caller-supplied fallback.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel is read back positionally, and CREATOR routes unparcelling through that constructor.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ServiceCrm implements Serializable, Parcelable {
    /**
     * Fixed Java serialization stream version; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = -5049219941317031835L;
    @JsonProperty("photo")
    private String photo;

    @JsonProperty("access")
    private String access;
    @JsonProperty("accessAmount")
    private String accessAmount;
    @JsonProperty("account")
    private String account;
    /**
     * adminid is a long, and findShowName uses its decimal form as the last fallback for a display
     * name.
     */
    @JsonProperty("adminid")
    private long adminid;
    /**
     * 对一般用户而言所属的客服组织 可空
     */
    @JsonProperty("belongToOrganize")
    private String belongToOrganize;
    @JsonProperty("createTime")
    private String createTime;
    @JsonProperty("email")
    private String email;
    @JsonProperty("enterpriseCode")
    private String enterpriseCode;
    @JsonProperty("gender")
    private String gender;
    @JsonProperty("isCanUsed")
    private String isCanUsed;
    @JsonProperty("isDisplayApp")
    private boolean isDisplayApp;
    @JsonProperty("isStaff")
    private boolean isStaff;
    @JsonProperty("jid")
    private String jid;
    @JsonProperty("lastLoginTime")
    private String lastLoginTime;
    @JsonProperty("level")
    private String level;
    @JsonProperty("loginstatus")
    private String loginstatus;
    @JsonProperty("name")
    private String name;
    /**
     * 姓名(客服名称？)
     */
    @JsonProperty("nickName")
    private String nickname;
    @JsonProperty("phone")
    private String phone;
    /**
     * 客服
     */
    @JsonProperty("role")
    private String role;
    /**
     * 座位
     */
    @JsonProperty("seatName")
    private String seatName;
    /**
     * 排序(显示时用它排序)
     */
    @JsonProperty("seq")
    private String seq;
    //客服tokenId
    @JsonProperty("ucsessionid")
    private String tokenid;

    @JsonProperty("updatetime")
    private String updatetime;

    private String showName;
    private IMSessuinGroup imSessuinGroup;

    /**
     * Resolution order: a non-empty cached showName wins; otherwise nickname, then name, then
     * adminid. The result is written back into showName, so later changes to nickname or name are
     * not seen until showName is cleared. Example: empty nickname, empty name, adminid 1005 gives
     * "1005", which is cached. A null argument yields a single space, never null.
     */
    public static String findShowName(ServiceCrm serviceCrm) {
        String showName = " ";
        if (serviceCrm != null) {
            if (TextUtils.isEmpty(serviceCrm.getShowName())) {
                // TextUtils.isEmpty treats null and "" alike, so a null nickname falls through to
                // name.
                String name = TextUtils.isEmpty(serviceCrm.getNickname()) ? serviceCrm.getName() : serviceCrm.getNickname();
                if (TextUtils.isEmpty(name)) {
                    // String.valueOf of a long is never empty, so name is non-empty from here on.
                    name = String.valueOf(serviceCrm.getAdminid());
                }
                serviceCrm.setShowName(name);
                showName = name;
            } else {
                showName = serviceCrm.getShowName();
            }
        }
        return showName;
    }

    /**
     * The fallback chain above never produces a single space, so " " comes only from a null
     * serviceCrm or a showName previously set to exactly " "; in those cases defaultShowName is
     * returned as given, even if null.
     */
    public static String findShowName(ServiceCrm serviceCrm, String defaultShowName) {
        String showName = findShowName(serviceCrm);
        if (" ".equals(showName)) {
            showName = defaultShowName;
        }
        return showName;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public IMSessuinGroup getImSessuinGroup() {
        return imSessuinGroup;
    }

    public void setImSessuinGroup(IMSessuinGroup imSessuinGroup) {
        this.imSessuinGroup = imSessuinGroup;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getAccessAmount() {
        return accessAmount;
    }

    public void setAccessAmount(String accessAmount) {
        this.accessAmount = accessAmount;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getAdminid() {
        return adminid;
    }

    public void setAdminid(long adminid) {
        this.adminid = adminid;
    }

    public String getBelongToOrganize() {
        return belongToOrganize;
    }

    public void setBelongToOrganize(String belongToOrganize) {
        this.belongToOrganize = belongToOrganize;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public void setEnterpriseCode(String enterpriseCode) {
        this.enterpriseCode = enterpriseCode;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIsCanUsed() {
        return isCanUsed;
    }

    public void setIsCanUsed(String isCanUsed) {
        this.isCanUsed = isCanUsed;
    }

    public boolean isIsDisplayApp() {
        return isDisplayApp;
    }

    public void setIsDisplayApp(boolean isDisplayApp) {
        this.isDisplayApp = isDisplayApp;
    }

    public boolean isIsStaff() {
        return isStaff;
    }

    public void setIsStaff(boolean isStaff) {
        this.isStaff = isStaff;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLoginstatus() {
        return loginstatus;
    }

    public void setLoginstatus(String loginstatus) {
        this.loginstatus = loginstatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSeatName() {
        return seatName;
    }

    public void setSeatName(String seatName) {
        this.seatName = seatName;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getTokenid() {
        return tokenid;
    }

    public void setTokenid(String tokenid) {
        this.tokenid = tokenid;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is a wire format and must match the Parcel constructor field for field; photo
     * is written near the end although it is declared first. Booleans go out as one byte, 1 for
     * true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.access);
        dest.writeString(this.accessAmount);
        dest.writeString(this.account);
        dest.writeLong(this.adminid);
        dest.writeString(this.belongToOrganize);
        dest.writeString(this.createTime);
        dest.writeString(this.email);
        dest.writeString(this.enterpriseCode);
        dest.writeString(this.gender);
        dest.writeString(this.isCanUsed);
        dest.writeByte(this.isDisplayApp ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStaff ? (byte) 1 : (byte) 0);
        dest.writeString(this.jid);
        dest.writeString(this.lastLoginTime);
        dest.writeString(this.level);
        dest.writeString(this.loginstatus);
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.phone);
        dest.writeString(this.role);
        dest.writeString(this.seatName);
        dest.writeString(this.seq);
        dest.writeString(this.tokenid);
        dest.writeString(this.updatetime);
        dest.writeString(this.photo);
        dest.writeString(this.showName);
        // writeParcelable takes a Parcelable and records its class name, so IMSessuinGroup must
        // implement Parcelable; a null group is written as a null marker and comes back as null.
        dest.writeParcelable(this.imSessuinGroup, flags);
    }

    /**
     * Declaring the Parcel constructor removes the implicit no-argument one, so it is written out
     * to keep new ServiceCrm() available, which Jackson's default bean creation also needs.
     */
    public ServiceCrm() {
    }

    /**
     * Reads exactly what writeToParcel wrote, in the same sequence; a field added in only one of
     * the two methods, or at a different position, shifts every later value onto the wrong field.
     */
    protected ServiceCrm(Parcel in) {
        this.access = in.readString();
        this.accessAmount = in.readString();
        this.account = in.readString();
        this.adminid = in.readLong();
        this.belongToOrganize = in.readString();
        this.createTime = in.readString();
        this.email = in.readString();
        this.enterpriseCode = in.readString();
        this.gender = in.readString();
        this.isCanUsed = in.readString();
        // Any non-zero byte reads as true, matching the 1/0 encoding in writeToParcel.
        this.isDisplayApp = in.readByte() != 0;
        this.isStaff = in.readByte() != 0;
        this.jid = in.readString();
        this.lastLoginTime = in.readString();
        this.level = in.readString();
        this.loginstatus = in.readString();
        this.name = in.readString();
        this.nickname = in.readString();
        this.phone = in.readString();
        this.role = in.readString();
        this.seatName = in.readString();
        this.seq = in.readString();
        this.tokenid = in.readString();
        this.updatetime = in.readString();
        this.photo = in.readString();
        this.showName = in.readString();
        // IMSessuinGroup's class loader is passed so the nested object's class can be resolved
        // when the Parcel is read, including in another component.
        this.imSessuinGroup = in.readParcelable(IMSessuinGroup.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; newArray only
     * allocates, leaving every element null.
     */
    public static final Creator<ServiceCrm> CREATOR = new Creator<ServiceCrm>() {
        @Override
        public ServiceCrm createFromParcel(Parcel source) {
            return new ServiceCrm(source);
        }

        @Override
        public ServiceCrm[] newArray(int size) {
            return new ServiceCrm[size];
        }
    };
}
