/*
 * Extends Error rather than Exception, so it passes through ordinary catch (Exception) blocks. Its
 * four constructors simply forward a message and/or cause to Error's.
 */
package com.prisavel.app.car.service;

public class ServiceNotRegisterError extends Error {

    private static final long serialVersionUID = 1127706127768262706L;

    public ServiceNotRegisterError(Throwable throwable) {
        super(throwable);
    }

    public ServiceNotRegisterError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServiceNotRegisterError(String detailMessage) {
        super(detailMessage);
    }

    public ServiceNotRegisterError() {
    }
}
