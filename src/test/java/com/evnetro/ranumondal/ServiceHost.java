/*
 * Stands in for the service and broadcast side of an Android process in Robolectric tests. Intents
 * started with startService queue in the shadow application; deliver drains that queue into
 * ServiceControllers. There is one controller per class name, built and created on first use.
 * runUntil alternates delivery with idling the main looper until a condition holds. record and
 * serve are static helpers: record collects local broadcasts into a list, and serve answers HTTP
 * requests with fixed bytes. A host must be constructed before any recorder is registered, because
 * a recorder stays bound to the broadcast manager instance that existed when it registered.
 */
package com.evnetro.ranumondal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: each started intent is delivered to its service,
 * created once, as Android would, while the main looper runs. A new host is a new app process:
 * the statics that outlive a test in Robolectric's shared class loader start empty.
 */
final class ServiceHost {
    /**
     * Keyed by class name, so deliver and service find the same controller however they obtained
     * the class.
     */
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    /**
     * Start ids are shared by all services of this host and count up from 1.
     */
    private int startId;

    /**
     * Reflection sets the LocalBroadcastManager singleton and AudioCacheService's cacheMaps to
     * null, so the next getInstance builds a manager with no receivers from earlier tests. A
     * missing field fails at construction with IllegalStateException.
     */
    ServiceHost() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");

            instance.setAccessible(true);
            instance.set(null, null);
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Returns the live list the receiver appends to; entries arrive only as the manager
     * dispatches, which happens while the main looper runs. The receiver is never unregistered, so
     * it stays until a new host replaces the manager instance.
     */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }
        // Filters match an intent only if they hold all of its categories, so adding the default
        // category also lets intents that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The audio host: serves body as contentType at http://127.0.0.1:PORT/NAME on a free port. With
     * a gate, the second half of the body waits for it.
     */
    static HttpServer serve(String contentType, byte[] body, CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

        // Every path under "/" gets the same body, so the name in the URL matters only to the
        // client.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared in advance, so a client that reads before the gate opens
            // sees half the body and waits for the rest; with 1000 bytes, 500 go out on each side
            // of the gate.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null) {
                    // If the wait times out after 10 seconds, the second half is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Only the first call for a class builds and creates the service; later calls and deliver
     * reuse it, so its fields persist across commands as in one running service.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controllers.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService((Class<Service>) type).create()).get();
    }

    /**
     * Each intent must name its Service class in an explicit component; it is started with flags 0
     * and the next start id.
     */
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

    /**
     * Checks the condition after each round of delivery and idling, so a condition that is already
     * true returns after one round. A 10 ms sleep between rounds lets background threads progress.
     * Passing the 10-second deadline, or an interrupt, fails the test with an AssertionError.
     */
    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;

        while (true) {
            deliver();
            // Idling runs the tasks queued on the main looper, including pending local broadcast
            // dispatches.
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
