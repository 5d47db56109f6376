/*
 * Test helper that stands in for the service side of Android. The running map keeps one instance
 * per service class, as the real system does. runServices takes each recorded start, creates its
 * service once, calls onStartCommand, drains the looper the service works on and destroys the
 * service if it stopped itself. await repeats this until a condition holds.
 */
package com.brameto.lagujikustikoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for tests and the start command: Robolectric only records
 * startService and bindService, so this creates the services the app starts or binds, hands them
 * their intents, waits for IntentService workers and destroys the services that stopped
 * themselves.
 */
final class AndroidSystem {
    /**
     * Keyed by class name, so a second start of the same service reuses the instance and its
     * state.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Grows across all services and rounds, like the start ids the system hands out.
     */
    private int startId;

    /** A new system for each test: local broadcasts of an earlier test's application are dropped. */
    AndroidSystem() {
        // Clears the singleton so the next getInstance builds a manager bound to the current
        // test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets bindService connect to the (created once) service of this class. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        // Reuses the running instance if there is one, so a bound service and a started one of the
        // same class are one object.
        T service = (T) service(serviceClass.getName(), new Intent());
        // From here on, bindService for this component is connected to the binder this service
        // returned.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass),
                service.onBind(new Intent()));
        return service;
    }

    /** The running service of this class, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> serviceClass) {
        return (T) running.get(serviceClass.getName());
    }

    /** Delivers every recorded service start, and those they cause, until none is left. */
    void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // More than 200 rounds means services keep starting one another, which is reported as a
        // failure instead of looping forever.
        for (int round = 0; round < 200; round++) {
            // Idling first runs posted work that may itself start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Starts must be explicit intents: a start without a component would throw
            // NullPointerException here.
            Service service = service(intent.getComponent().getClassName(), intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService handles its intents on its own worker looper, so that looper is
                // drained to run onHandleIntent before continuing.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Runs main-thread work the service posted, such as local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf is dropped and destroyed, so a later start creates a
            // new instance.
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass().getName());
                service.onDestroy();
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    /** Runs services and the main looper until the condition holds (background work included). */
    void await(BooleanSupplier condition) {
        // Ten seconds of wall time, so work on real background threads has time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each poll also delivers starts caused by background work that has finished since the
            // last one.
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Lets background threads progress between polls without spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Service service(String className, Intent intent) {
        Service service = running.get(className);
        if (service == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                // An IntentService is built with buildIntentService; either way create() runs
                // onCreate before the service is stored.
                service = IntentService.class.isAssignableFrom(type)
                        ? Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get()
                        : Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(className, service);
        }
        return service;
    }
}
