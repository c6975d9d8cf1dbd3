/*
 * Pairs a code with its display text. Jackson maps the JSON keys "value" and "text" onto the
 * fields, and the empty constructor lets it build an instance before filling it.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A code and its display text, as the server sends them ({value, text}).
 */
public class ValueText implements Serializable {

    /**
     * A fixed serial version keeps serialized pairs readable as long as the field set stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("value")
    private String value;

    @JsonProperty("text")
    private String text;

    public ValueText() {
    }

    /**
     * Builds a pair locally with the same shape as one sent by the server.
     */
    public ValueText(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
