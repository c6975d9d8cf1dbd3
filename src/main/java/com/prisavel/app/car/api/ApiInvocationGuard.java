/*
 * Forwards every call made through a proxy to the wrapped target by reflection. When the target
 * throws an ApiInvocationException whose status ErrorCode.needReLogin accepts, each registered
 * listener is told that status before the exception goes on. Listeners sit in a HashSet, so
 * registering the same instance twice still notifies it once.
 */
package com.prisavel.app.car.api;

import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.InvocationStatus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class ApiInvocationGuard implements InvocationHandler {

    public interface OnUserKickedOutListener {

        public void onUserKickedOut(String errorCode);
    }

    private final Set<OnUserKickedOutListener> listeners = new HashSet<OnUserKickedOutListener>();

    private final Object target;

    public ApiInvocationGuard(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ApiInvocationException) {
                ApiInvocationException exception = (ApiInvocationException) cause;
                InvocationStatus status = exception.getInvocationStatus();
                if (ErrorCode.needReLogin(status.getStatus())) {
                    onUserKickedOut(status.getStatus());
                }
            }
            // Throws the target's own exception rather than the reflective wrapper, so callers of
            // the proxy can catch ApiInvocationException directly.
            throw cause;
        }
    }

    public void registerListener(OnUserKickedOutListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(OnUserKickedOutListener listener) {
        listeners.remove(listener);
    }

    private void onUserKickedOut(String errorCode) {
        for (OnUserKickedOutListener listener : listeners) {
            listener.onUserKickedOut(errorCode);
        }
    }

}
