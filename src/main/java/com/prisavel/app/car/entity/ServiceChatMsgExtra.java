/*
 * Wraps the voiceLength JSON key as a Serializable value nested in a chat message;
 * createAudioMessage fills it from its second argument.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 为了给服务端返回的json字段对应，增加的封装类
 */
public class ServiceChatMsgExtra implements Serializable {

    private static final long serialVersionUID = 5L;
    /**
     * Kept as a String of seconds, copied unchanged from the caller.
     */
    @JsonProperty("voiceLength")
    private String voiceLength;

    public String getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(String voiceLength) {
        this.voiceLength = voiceLength;
    }
}
