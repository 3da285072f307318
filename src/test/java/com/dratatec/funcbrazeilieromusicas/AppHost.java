/*
 * Stands in for the Android host under Robolectric. bindAudioCacheService must run before
 * runStartedServices, because it creates the single AudioCacheService, registers its binder for
 * bind requests and keeps it in a static field that later start intents are routed to.
 * runStartedServices drains the recorded start queue until it is empty. Every other service is
 * built fresh for each intent and run on the test thread, with the main looper idled so that work
 * it posts and services it starts are handled in the same loop.
 */
package com.dratatec.funcbrazeilieromusicas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

/**
 * The Android host's part under Robolectric, which records started and bound services but runs
 * none: binds AudioCacheService and runs each started service, as Android would.
 */
final class AppHost {
    /**
     * Static, so it outlives a single test, and each test binds again to replace it before any
     * start of AudioCacheService is routed here.
     */
    private static AudioCacheService audioCacheService;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    static AudioCacheService bindAudioCacheService() {
        final Intent intent = new Intent(app(), AudioCacheService.class);
        audioCacheService = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), AudioCacheService.class), audioCacheService.onBind(intent));
        return audioCacheService;
    }

    /** Runs the services started so far, and those they start in turn, idling the main looper between. */
    static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The start intent names an explicit component, whose class name is resolved to a
            // Service subclass; a class that is no Service fails with ClassCastException.
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class) {
                // one instance, the bound one; a bind (no action) is no start
                if (intent.getAction() != null) {
                    audioCacheService.onStartCommand(intent, 0, 1);
                }
                continue;
            }
            final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            if (controller.get() instanceof IntentService) {
                // onHandleIntent is called by reflection on this thread instead of on
                // IntentService's worker, and the service is then destroyed as after its last
                // intent. getDeclaredMethod finds it only when the subclass declares it itself.
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                controller.startCommand(0, 1);
            }
            // Idling after each service lets the broadcasts it posted be delivered, and queues the
            // services it started, before the queue is polled again.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
