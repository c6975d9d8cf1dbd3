/*
 * Holds an API answer's status code and message as strings. AccountServiceImpl.autoLogin keeps the
 * saved account when this status is "-1".
 */
package com.prisavel.app.car.service;

import java.io.Serializable;

/**
 * The status code and message of an API answer.
 */
public class InvocationStatus implements Serializable {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
