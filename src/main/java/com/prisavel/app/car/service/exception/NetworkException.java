/*
 * Unchecked, so callers need not declare it. The message joins URL, code and reason (URL "x" with
 * 404 "Not Found" gives "x: 404 Not Found"), while the URL and code can also be read on their own.
 */
package com.prisavel.app.car.service.exception;

/**
 * An HTTP request that was answered with a status other than 200.
 */
public class NetworkException extends RuntimeException {

    private final String url;
    private final int responseCode;

    public NetworkException(String url, int responseCode, String responseMessage) {
        super(url + ": " + responseCode + " " + responseMessage);
        this.url = url;
        this.responseCode = responseCode;
    }

    public String getUrl() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
