/*
 * Each field's @JsonProperty value, not the field or accessor name, decides which JSON key fills
 * it. Changing an annotation value changes the key that is read. The two times stay as raw
 * strings, and pushId is outside the JSON mapping.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Official-account news item, read by Jackson from a push ({"jsonNews":{"news":[...]}}) and kept in
 * TABLE_NEWS. Keys follow Menu, the other official-account entity; pushId is set locally.
 */
public class News extends DBEntity {

    /**
     * Keys start with a capital letter, so they would not match these field names without the
     * annotations.
     */
    @JsonProperty(value = "Nid")
    private String nId;

    @JsonProperty(value = "NTitle")
    private String nTitle;

    @JsonProperty(value = "NContent")
    private String nContent;

    @JsonProperty(value = "NImgUrl")
    private String nImgUrl;

    @JsonProperty(value = "NUrl")
    private String nUrl;

    /**
     * The creation and update times are not parsed, so any format the push sends is stored as is.
     */
    @JsonProperty(value = "TCrtTm")
    private String tCrtTm;

    @JsonProperty(value = "TUpdTm")
    private String tUpdTm;

    /**
     * Ties this item to the NewsIndex with the same pushId string, so the two values must match
     * exactly.
     */
    private String pushId;

    public String getnId() {
        return nId;
    }

    public void setnId(String nId) {
        this.nId = nId;
    }

    public String getnTitle() {
        return nTitle;
    }

    public void setnTitle(String nTitle) {
        this.nTitle = nTitle;
    }

    public String getnContent() {
        return nContent;
    }

    public void setnContent(String nContent) {
        this.nContent = nContent;
    }

    public String getnImgUrl() {
        return nImgUrl;
    }

    public void setnImgUrl(String nImgUrl) {
        this.nImgUrl = nImgUrl;
    }

    public String getnUrl() {
        return nUrl;
    }

    public void setnUrl(String nUrl) {
        this.nUrl = nUrl;
    }

    public String gettCrtTm() {
        return tCrtTm;
    }

    public void settCrtTm(String tCrtTm) {
        this.tCrtTm = tCrtTm;
    }

    public String gettUpdTm() {
        return tUpdTm;
    }

    public void settUpdTm(String tUpdTm) {
        this.tUpdTm = tUpdTm;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
