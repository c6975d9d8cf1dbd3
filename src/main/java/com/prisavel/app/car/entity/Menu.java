/*
 * Jackson-mapped menu node whose JSON keys start with capitals, such as "Mid" and "MName". Its
 * children arrive as a nested list of Menu under "MSubMenus", so one object can hold a whole menu
 * tree. All fields are reference types, so any key absent from the JSON leaves null.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Menu {

    /**
     * The explicit names are needed because the keys' capitalisation differs from the field and
     * accessor names, such as getmId.
     */
    @JsonProperty(value = "Mid")
    private String mId;

    @JsonProperty(value = "MName")
    private String mName;

    @JsonProperty(value = "MContent")
    private Integer mContent;

    @JsonProperty(value = "MUrl")
    private String mUrl;

    @JsonProperty(value = "MIsChild")
    private Boolean mIsChild;

    /**
     * Held as a String, so comparing these values as text puts "10" before "2".
     */
    @JsonProperty(value = "MOrder")
    private String mOrder;

    @JsonProperty(value = "MParentId")
    private String mParentId;

    @JsonProperty(value = "TCrtTm")
    private String tCrtTm;

    @JsonProperty(value = "TUpdTm")
    private String tUpdTm;

    /**
     * Each element is a Menu of its own and may hold further sub-menus; only the JSON sets the
     * depth.
     */
    @JsonProperty(value = "MSubMenus")
    private List<Menu> mSubMenus;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String gettUpdTm() {
        return tUpdTm;
    }

    public void settUpdTm(String tUpdTm) {
        this.tUpdTm = tUpdTm;
    }

    public String gettCrtTm() {
        return tCrtTm;
    }

    public void settCrtTm(String tCrtTm) {
        this.tCrtTm = tCrtTm;
    }

    public List<Menu> getmSubMenus() {
        return mSubMenus;
    }

    public void setmSubMenus(List<Menu> mSubMenus) {
        this.mSubMenus = mSubMenus;
    }

    public String getmParentId() {
        return mParentId;
    }

    public void setmParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public String getmOrder() {
        return mOrder;
    }

    public void setmOrder(String mOrder) {
        this.mOrder = mOrder;
    }

    public Boolean getmIsChild() {
        return mIsChild;
    }

    public void setmIsChild(Boolean mIsChild) {
        this.mIsChild = mIsChild;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public Integer getmContent() {
        return mContent;
    }

    public void setmContent(Integer mContent) {
        this.mContent = mContent;
    }
}
