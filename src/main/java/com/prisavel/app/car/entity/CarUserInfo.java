/*
 * Holds one user's id, nickname, name, portrait and role as plain fields with getters and setters.
 * The role is a ValueText pair rather than a bare string.
 */
package com.prisavel.app.car.entity;

public class CarUserInfo {

    private String CUserId;
    /**
     * 昵称
     */
    private String CNickName;

    /**
     * 角色：管理员1，非管理员0
     */
    private ValueText CRole;

    /**
     * 使用人名字
     */
    private String  CCnm;

    /**
     * 头像
     */
    private String portrait;

    public String getCUserId() {
        return CUserId;
    }

    /**
     * The setters assign without this because the parameter names start lower-case, so cUserId and
     * CUserId are distinct identifiers.
     */
    public void setCUserId(String cUserId) {
        CUserId = cUserId;
    }

    public String getCCnm() {
        return CCnm;
    }

    public void setCCnm(String cCnm) {
        CCnm = cCnm;
    }

    public String getCNickName() {
        return CNickName;
    }

    public void setCNickName(String cNickName) {
        CNickName = cNickName;
    }

    public ValueText getCRole() {
        return CRole;
    }

    public void setCRole(ValueText cRole) {
        CRole = cRole;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
