/*
 * Invocation handler for a dynamic proxy: it forwards each call to the target, then blocks the
 * calling thread for the delay in milliseconds, except for a method named currentUser.
 */
package com.prisavel.app.car.service.mock;

import android.os.SystemClock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DelayedInvocationHandler implements InvocationHandler {

    private Object target;
    private long delay;

    public DelayedInvocationHandler(Object target, long delay) {
        this.target = target;
        this.delay = delay;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Object result;
            // The target runs first, so the delay comes after the real work and only holds back
            // the return.
            result = method.invoke(target, args);
            // Simulate latency on every call except currentUser()
            if (!"currentUser".equalsIgnoreCase(method.getName())) {
                SystemClock.sleep(delay);
            }
            return result;
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, not the reflection wrapper, so a failing call
            // returns at once without the delay.
            throw e.getCause();
        }
    }
}
