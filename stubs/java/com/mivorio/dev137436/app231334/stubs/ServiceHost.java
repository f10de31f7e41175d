package com.mivorio.dev137436.app231334.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the part of the Android system that runs an app's services, for a Robolectric host
 * (the start command and the tests): Robolectric records the services that the app starts but runs none.
 * A plain service lives once and takes every start and bind; an IntentService is created for each start and
 * handles it on its own worker thread, as the system does.
 */
public final class ServiceHost {
    private final Application app;
    private final ShadowApplication shadowApp;
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
        this.shadowApp = shadowOf(app);
    }

    /** Creates a plain service now, so that binding to it connects the app to the real service. */
    public <T extends Service> T bindable(Class<T> serviceClass) {
        T service = serviceClass.cast(serviceFor(serviceClass));
        ComponentName name = new ComponentName(app, serviceClass);
        shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * Runs the services that the app has started, and the main looper, until nothing is left to run or
     * {@code timeoutMillis} has passed.
     */
    public void settle(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("services still starting after " + timeoutMillis + " ms");
            }
            start(intent, end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Intent intent, long wallEnd) throws Exception {
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            Service service = Robolectric.buildIntentService(
                serviceClass.asSubclass(IntentService.class), intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
            // The worker thread stops the service once it has handled the intent.
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < wallEnd) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            serviceFor(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    private Service serviceFor(Class<? extends Service> serviceClass) {
        Service service = running.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass.getName(), service);
        }
        return service;
    }
}
