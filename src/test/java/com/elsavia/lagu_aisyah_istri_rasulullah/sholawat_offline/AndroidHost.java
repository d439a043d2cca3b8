/*
 * A test host that stands in for the Android system under Robolectric. Tests create services
 * through service or bindCache, then call pump or await to run started intents, main-looper work
 * and broadcasts. The maps running and lastStartId are both keyed by service class, and pump uses
 * them to apply Android's start-id rule for stopSelf. record registers a receiver whose list fills
 * as pump idles the main looper.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric (GUIDE.md, "The host"): it hands each started intent to
 * its service, keeping one instance per class as Android does, binds AudioCacheService, delivers
 * local broadcasts on the main looper, destroys a service once it has stopped itself, and waits
 * while the services' worker threads run.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of services that have been created and not yet destroyed, with at most one per
     * class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each class; it is reset to 0 whenever the class's service is
     * created again.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();

    AndroidHost() {
        // Android sets java.io.tmpdir to the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // LocalBroadcastManager is a process-wide singleton: each run of the app gets a new one,
        // so receivers of an earlier test's app don't hear this one's broadcasts.
        try {
            // An AssertionError fails the test at once if the support library has no such field.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates AudioCacheService and lets bindService hand its binder to the app, as Android does
     * for a bound service.
     */
    AudioCacheService bindCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        // The binder comes from calling onBind directly; later bindService calls on app connect to
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));
        return cache;
    }

    /** @return the running instance of the service class, created on first use */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create runs onCreate, so a service exists only after its first use.
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            lastStartId.put(cls, 0);
        }
        return (T) controller.get();
    }

    /**
     * Delivers the started intents and the pending broadcasts, and destroys each service whose last
     * start it has stopped.
     */
    void pump() {
        Intent intent;
        // Drains every start recorded so far, including starts that onStartCommand itself makes
        // during this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric records bindService's intent as a start too; Android starts nothing.
                if (cls == AudioCacheService.class && intent.getAction() == null) continue;
                Service service = service(cls);
                // Start ids count up from 1 for each service instance; for example, the third
                // intent to one instance gets 3.
                int startId = lastStartId.get(cls) + 1;
                lastStartId.put(cls, startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idling runs posted main-thread work, including queued local broadcasts, after the starts
        // that may have sent them.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because removing from running inside the loop would throw
        // ConcurrentModificationException.
        for (Class<?> cls : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(cls).get());
            // Mirrors stopSelf(int): with starts 1 and 2 delivered, stopSelf(1) leaves the service
            // alive and stopSelf(2) destroys it. The bound cache is never destroyed here.
            if (cls != AudioCacheService.class && shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(cls)) {
                // destroy runs onDestroy; the next intent for that class creates a new instance,
                // whose ids start again from 1.
                running.remove(cls).destroy();
            }
        }
    }

    /**
     * Pumps until the condition holds, for at most ten seconds.
     *
     * @return whether it holds
     */
    boolean await(BooleanSupplier condition) {
        // The 10000 ms deadline is measured from the start of this call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            // The condition is checked before the deadline, so a condition that holds after the
            // last pump still counts as met.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Sleeping 5 ms gives worker threads time to progress between pumps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** @return the local broadcasts of these actions, as they arrive */
    List<Intent> record(String... actions) {
        // A synchronized list, so the test can read it while receivers add to it.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An IntentFilter matches only if every category of the intent is in the filter, so this
        // lets through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the LocalBroadcastManager that the constructor reset, so only this app's
        // broadcasts arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
