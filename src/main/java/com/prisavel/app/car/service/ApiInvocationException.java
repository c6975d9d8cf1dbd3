package com.prisavel.app.car.service;

/**
 * A runtime exception that is thrown when an API is invoked but no success response has been returned.
 */
public class ApiInvocationException extends RuntimeException {
    private static final long serialVersionUID = 6419128304110250208L;

    private final String method;

    /**
     * May be null when built with the first constructor; toString then uses the default form.
     */
    private final InvocationStatus status;

    public ApiInvocationException(String method, InvocationStatus status) {
        this.method = method;
        this.status = status;
    }

    /**
     * Builds a fresh status from the raw status code and message.
     */
    public ApiInvocationException(String method, String status, String message) {
        this.method = method;
        this.status = new InvocationStatus();
        this.status.setStatus(status);
        this.status.setMessage(message);
    }

    /**
     * @return the invoked api method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return the invocation status
     */
    public InvocationStatus getInvocationStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Gives method, status code and message together for logging.
        return null != status ? ApiInvocationException.class.getCanonicalName()
                + ". Failed to invoke api: " + method
                + ". Status: " + status.getStatus()
                + ", message: " + status.getMessage()
                : super.toString();
    }

}
