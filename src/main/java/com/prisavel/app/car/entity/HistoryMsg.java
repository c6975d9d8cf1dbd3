/*
 * Jackson fills the nine annotated fields from a thread message's JSON keys, and those fields are
 * exposed read-only. fileLocalPath carries no annotation and has a setter, so it is set by app
 * code, not by the server response.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message of a message-helper thread (queryThread).
 */
public class HistoryMsg {

    /**
     * id is a primitive int, so a message whose JSON lacks "id" reads 0.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("type")
    private String type;

    @JsonProperty("sender")
    private String sender;

    @JsonProperty("content")
    private String content;

    @JsonProperty("mimeType")
    private String mimeType;

    @JsonProperty("downloadUrl")
    private String downloadUrl;

    @JsonProperty("prop1")
    private String prop1;

    @JsonProperty("fileName")
    private String fileName;

    /**
     * The receive time is kept as raw text and is not parsed here.
     */
    @JsonProperty("serverReceivedTime")
    private String serverReceivedTime;

    /**
     * Not mapped from JSON. It stays null until setFileLocalPath is called.
     */
    private String fileLocalPath;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getProp1() {
        return prop1;
    }

    public String getFileName() {
        return fileName;
    }

    public String getServerReceivedTime() {
        return serverReceivedTime;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }
}
