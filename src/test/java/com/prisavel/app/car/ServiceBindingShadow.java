package com.prisavel.app.car;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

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

    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<ComponentName, ServiceController<? extends Service>>();

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        ServiceConnectionDataWrapper data = super.getServiceConnectionDataWrapper(intent);
        ComponentName component = intent.getComponent();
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
        return new ServiceConnectionDataWrapper(component, service.get().onBind(intent));
    }

    /** The service a bind created, for the rest of its life (startCommand, destroy). */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(ComponentName component) {
        return (ServiceController<T>) services.get(component);
    }
}
