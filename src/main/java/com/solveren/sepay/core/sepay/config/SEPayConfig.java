/*
 * Holds the library's settings in one eagerly created instance. Debug logging is off by default
 * and its tag is fixed. baseUrl stays null until the host app sets it, and SEPayApi reads it on
 * every request.
 */
package com.solveren.sepay.core.sepay.config;

/**
 * Settings of the sepay library: debug logging (see L) and the pay server's base URL, which the
 * host app sets before paying.
 */
public class SEPayConfig {

    private static final SEPayConfig INSTANCE = new SEPayConfig();

    private boolean debug = false;
    private String debugTag = "SEPay";
    private String baseUrl;

    private SEPayConfig() {
    }

    public static SEPayConfig getInstance() {
        return INSTANCE;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDebugTag() {
        return debugTag;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
