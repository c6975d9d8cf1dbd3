/*
 * Jackson fills seven fields from a thread's latest-message JSON, and app code then sets
 * serviceName. The annotated fields are exposed read-only.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Latest message of a message-helper thread (queryLatestThreads).
 */
public class QueryLatestThreadsEntity {

    @JsonProperty("type")
    private String type;

    @JsonProperty("sender")
    private String sender;

    @JsonProperty("receiver")
    private String receiver;

    @JsonProperty("content")
    private String content;

    @JsonProperty("mimeType")
    private String mimeType;

    /**
     * The receive time is raw text, with no parsing here.
     */
    @JsonProperty("serverReceivedTime")
    private String serverReceivedTime;

    /**
     * A primitive boolean, so a missing key reads false, the same as a message not sent by the
     * customer.
     */
    @JsonProperty("sendByCustomer")
    private boolean sendByCustomer;

    /**
     * Not mapped from JSON. It stays null until setServiceName is called.
     */
    private String serviceName;

    public String getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getServerReceivedTime() {
        return serverReceivedTime;
    }

    public boolean isSendByCustomer() {
        return sendByCustomer;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
