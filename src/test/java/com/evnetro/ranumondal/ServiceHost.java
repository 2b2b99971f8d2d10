package com.evnetro.ranumondal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: each started intent is delivered to its service,
 * created once, as Android would, while the main looper runs.
 */
final class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controllers.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService((Class<Service>) type).create()).get();
    }

    void deliver() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        for (Intent intent = application.getNextStartedService(); intent != null;
                intent = application.getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                controllers.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;

        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
