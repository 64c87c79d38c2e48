package com.zendero.faredsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, for the tests and the start
 * example: each service that the app asks Android to start is created once and handed its start
 * intents; an IntentService runs until its queue is empty and is then destroyed; the main looper
 * is idled so that local broadcasts arrive.
 */
final class AndroidHost {
    static final String AUDIO_CACHE_BROADCAST = "com.zendero.faredsong.AudioCache.broadcast.";
    /** The events that AudioCacheService broadcasts */
    static final String[] AUDIO_CACHE_EVENTS = {AUDIO_CACHE_BROADCAST + "DOWNLOADING",
            AUDIO_CACHE_BROADCAST + "DOWNLOADED", AUDIO_CACHE_BROADCAST + "ALREADY_IN_CACHE",
            AUDIO_CACHE_BROADCAST + "ERROR", AUDIO_CACHE_BROADCAST + "SAVED", AUDIO_CACHE_BROADCAST + "LOADED",
            AUDIO_CACHE_BROADCAST + "DELETED", AUDIO_CACHE_BROADCAST + "CANCELLED",
            AUDIO_CACHE_BROADCAST + "STATUS_CHANGE"};
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AndroidHost() {
        // A new application each run: the app's static state starts anew with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Background tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric reports external storage removed; a device has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the intent as Android does and runs every service that follows from it. */
    void start(Intent intent) throws ClassNotFoundException {
        app.startService(intent);
        run();
    }

    /** Runs each service that the app asked to start, until none is left. */
    void run() throws ClassNotFoundException {
        while (runNext()) {
        }
    }

    /** Runs the next service that the app asked to start; false when none is left. */
    boolean runNext() throws ClassNotFoundException {
        idleMain();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).idle();
            running.remove(name).destroy();
        }
        idleMain();
        return true;
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type.getName()).get());
    }

    /** Destroys a running service, as Android does when it stops it. */
    void stop(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
        idleMain();
    }

    /** Binds the running service as a client does and returns what its binder hands out. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) {
        return ((ServiceBinder<T>) service(type).onBind(new Intent(app, type))).getService();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the local broadcasts of these actions, which the app sends in CATEGORY_DEFAULT. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
