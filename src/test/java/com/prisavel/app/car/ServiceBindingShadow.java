/*
 * Shadows Instrumentation so that binding an explicit service of the app builds it with
 * Robolectric, creates it once per test and hands its onBind binder to the connection. bindService
 * first ends whatever the previous test's instance bound, then records the connection.
 * getServiceConnectionDataWrapper supplies the component and binder, and service() gives tests the
 * controller for a component.
 */
package com.prisavel.app.car;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out (set for every test in robolectric.properties): when the app binds one
 * of its own services, Android creates the service and hands its binder to the connection; Robolectric would answer
 * with no component and no binder.
 */
@Implements(Instrumentation.class)
public class ServiceBindingShadow extends ShadowInstrumentation {

    /**
     * Services this test's binds created, one per component; a second bind to the same component
     * reuses it and calls onBind again.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<ComponentName, ServiceController<? extends Service>>();

    /**
     * Each connection's component, so the next test can call onServiceDisconnected on it; binding
     * the same connection again overwrites its entry.
     */
    private final Map<ServiceConnection, ComponentName> clients = new HashMap<ServiceConnection, ComponentName>();

    /** The instrumentation of the test whose binds came last. */
    private static ServiceBindingShadow lastTest;

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (lastTest != this) {
            // a test is a run of the app: what an earlier one bound ends with it, as with a process on a device
            if (lastTest != null) {
                for (ServiceController<? extends Service> ended : lastTest.services.values()) {
                    // not the controller's destroy(), which would first run what the earlier test left on the main looper
                    ended.get().onDestroy();
                }
                for (Map.Entry<ServiceConnection, ComponentName> client : lastTest.clients.entrySet()) {
                    client.getKey().onServiceDisconnected(client.getValue());
                }
            }
            lastTest = this;
        }
        clients.put(connection, intent.getComponent());
        return super.bindService(intent, connection, flags);
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        ServiceConnectionDataWrapper data = super.getServiceConnectionDataWrapper(intent);
        ComponentName component = intent.getComponent();
        // Leaves alone what Robolectric already answers for this intent, and implicit intents,
        // which have no component to build.
        if (data.componentNameForBindService != null || component == null) {
            return data;
        }
        ServiceController<? extends Service> service = services.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return data;
            }
            services.put(component, service);
        }
        // onBind runs on every bind, and its binder is returned with the component as the
        // connection's answer.
        return new ServiceConnectionDataWrapper(component, service.get().onBind(intent));
    }

    /** The service a bind created, for the rest of its life (startCommand; it is destroyed when the next test binds). */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(ComponentName component) {
        // null for a component never bound in this test; the cast takes the caller's type
        // unchecked.
        return (ServiceController<T>) services.get(component);
    }
}
