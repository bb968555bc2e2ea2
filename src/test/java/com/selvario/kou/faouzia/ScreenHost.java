package com.selvario.kou.faouzia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for a screen under Robolectric, as a device would do it: starts the screen from the launcher,
 * answers its binds with the real services, delivers the intents it starts to the services, and tells the media
 * player each data source (3 s long, prepared at once).
 */
final class ScreenHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<Intent> delivered = new ArrayList<>();
    private final List<Intent> bindables = new ArrayList<>();
    private int startId;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** A bind with this intent connects to the real service. */
    void bindable(Intent intent) {
        Class<?> type = classOf(intent);
        bindables.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class);
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) service(AudioCacheService.class);
    }

    /** Opens the screen from the launcher's list, as a tap would. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        int position = launcher.screens.indexOf(screen);
        assertTrue(screen + " is not in the launcher", position >= 0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /** Delivers what was started and runs the main looper until nothing is left to do. */
    void run() {
        while (deliver()) {
            // another round: a service may have started another
        }
    }

    /** Like run(), and waits for background work (downloads, tasks, intent services) until done is true. */
    void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    private boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (isBind(intent)) {
                continue;
            }
            delivered.add(intent);
            service(classOf(intent)).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    /** Robolectric lists a bind among the started services; a device starts nothing on a bind. */
    private boolean isBind(Intent intent) {
        for (Intent bindable : bindables) {
            if (bindable.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    private static Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the services, so that no receiver outlives the test. */
    void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }
}
