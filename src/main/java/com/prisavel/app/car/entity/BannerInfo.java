/*
 * Mutable holder of one banner's fields, filled through setters and read through getters. It does
 * no parsing or storage itself.
 */
package com.prisavel.app.car.entity;

/**
 * Home banner picture (pictureBizAction.getBannerList), filled by hand from CPictureId, CCnm,
 * CImgUrl, CTel, CRmk, CUpdCde, TUpdTm, COutUrl and NOrder.
 */
public class BannerInfo {

    /**
     * Has a setter but no getter, so the id can be stored but not read back.
     */
    private String pic_id;

    private String pic_name;

    private String pic_url;

    private String tel;

    private String detail;

    private String issuer;

    private String createtime;

    /**
     * COutUrl and NOrder keep the server's field names as they stand.
     */
    private String COutUrl;

    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int NOrder;

    public void setPic_id(String pic_id) {
        this.pic_id = pic_id;
    }

    public String getPic_name() {
        return pic_name;
    }

    public void setPic_name(String pic_name) {
        this.pic_name = pic_name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCOutUrl() {
        return COutUrl;
    }

    public void setCOutUrl(String COutUrl) {
        this.COutUrl = COutUrl;
    }

    public int getNOrder() {
        return NOrder;
    }

    public void setNOrder(int NOrder) {
        this.NOrder = NOrder;
    }
}
