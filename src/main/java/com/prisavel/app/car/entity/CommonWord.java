/*
 * Jackson fills content from the JSON key "content". With no setter, nothing else shown here ever
 * changes it.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A common phrase of a CRM agent (app_admin_get_common_language).
 */
public class CommonWord {

    @JsonProperty("content")
    private String content;

    public String getContent() {
        return content;
    }
}
