/*
 * Stands in for Android's service handling during a test or the start command. The constructor
 * resets static app state, starts the stub server, registers media info for every URL the screens
 * may play and wires bindService to real binders. After that, runUntil and step pump the main
 * looper and deliver each recorded startService intent to onStartCommand. The services map keeps
 * one instance per service class for both binds and commands, so a test's reference from service()
 * sees the same object the app talks to. stop() must run at the end to shut the server down.
 */
package com.mivorio.dev5592.app130677;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev5592.app130677.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the tests and the start command: Robolectric only
 * records startService and bindService, so this runs every started intent through one real
 * instance of its service, binds the app's services to their real binders, mounts the external
 * storage, and gives the MediaPlayer shadow the media info a device would find at the stub
 * server's audio and stream URLs of every screen of R.array.activity_000_classes.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, the same key step() derives from an intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * FilterComparison compares intents with filterEquals (action, data, type, component,
     * categories) and ignores extras, so a recorded bind is recognised whatever extras it carries.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Shared by all services and never reset: the first delivered command gets 1, the next 2,
     * whichever service receives it.
     */
    private int startId;

    ServiceHost() {
        // A new device: no receivers of earlier tests' screens (the manager is a static singleton)
        // and no audio cache of earlier tests (the cache service keeps its maps in a static registry)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every MediaPlayer created from now on treats a call made in the wrong state as SILENT,
        // so it is ignored instead of failing the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            // The family is the text after the last dot, e.g.
            // "com.mivorio.dev5592.app130677.Podcast12000" gives "Podcast12000", the name used in
            // the stub server's URLs.
            String family = screen.substring(screen.lastIndexOf('.') + 1);
            if (family.startsWith("Radio")) {
                // A station's live stream does not come to an end.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.streamUrl(family)),
                        new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
                continue;
            }
            // Episode URLs 1..3 each get the MP3's real 3000 ms duration, so a played episode
            // completes after 3 s of looper time.
            for (int n = 1; n <= StubServer.EPISODES; n++) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubServer.audioUrl(family, n)),
                        new ShadowMediaPlayer.MediaInfo(StubServer.MP3_DURATION_MS, 100));
            }
        }
        // The single null action lets bindService with an action-less intent reach the cache
        // service's binder.
        bindable(AudioCacheService.class, null, "com.mivorio.dev5592.app130677.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev5592.app130677.audio.action.START", "com.mivorio.dev5592.app130677.audio.action.PLAY");
    }

    /** Mp3 files the app plays from its cache get the same media info. */
    void addLocalFile(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(StubServer.MP3_DURATION_MS, 100));
    }

    <T extends Service> T service(Class<T> serviceClass) {
        // Built lazily on first use, and create() runs onCreate exactly once; later calls return
        // the same object even if no intent has reached it.
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** bindService with any of these actions (null: none) connects to the one real instance. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // onBind runs here, once per action and at construction; a later bindService with an
            // equal intent gets this binder and component without calling onBind again.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            // Only action-less bind intents are skipped by step(); the remembered intents that
            // carry an action are still delivered as commands.
            bindIntents.add(new Intent.FilterComparison(intent));
        }
    }

    /**
     * Runs the main looper and every started service until done holds or timeoutMillis pass; the
     * main looper's clock advances with the real time waited.
     */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline is wall-clock time; done is checked after each step, before the timeout
        // test, so it is always checked at least once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
                // the device's clock moves on as the real one does (MediaPlayer's preparation, timers)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored, so the caller's thread still sees it after this
                // returns false.
                return false;
            }
        }
    }

    /** Runs everything that is due now: main-looper tasks and started services, until quiet. */
    void step() {
        // A command may post main-looper work and that work may start further services, so both
        // are drained in turn until one pass finds no started intent.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric records every bindService as a start too; a bind has no command.
                if (intent.getAction() == null && bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceClass =
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    // startId is incremented before the call, so no command is ever delivered with
                    // 0.
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    void stop() {
        StubServer.stop();
    }
}
