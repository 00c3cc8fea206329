package com.welretec.myapp;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric: starts the manifest's launcher activity,
 * connects the services it binds and runs the services it starts, as the system would.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** Robolectric lists a bound intent with the started ones; the host only binds these. */
    private final List<Intent> bindOnly = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    Host() {
        // Every track the player opens lasts two seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowApplication shadow = shadowOf(app);
        bindOnly.add(new Intent("com.welretec.myapp.audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        Intent play = new Intent("com.welretec.myapp.audio.action.PLAY", null, app, AudioService.class);
        for (Intent intent : new Intent[]{bindOnly.get(0), bindOnly.get(1), play}) {
            Class<? extends Service> cls = intent.getComponent().getClassName().endsWith("AudioService")
                    ? AudioService.class : AudioCacheService.class;
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(cls).get().onBind(intent));
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    ActivityController<Audio427146> launch() throws Exception {
        return launch(null);
    }

    /** Starts the launcher activity again from its saved state. */
    @SuppressWarnings("unchecked")
    ActivityController<Audio427146> launch(Bundle savedState) throws Exception {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio427146> controller = Robolectric.buildActivity(
                (Class<Audio427146>) Class.forName(main.getComponent().getClassName()), main);
        screens.add(savedState != null ? controller.setup(savedState) : controller.setup());
        run();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> cls) {
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return controller;
    }

    AudioService audio() {
        return service(AudioService.class).get();
    }

    AudioCacheService cache() {
        return service(AudioCacheService.class).get();
    }

    /** Runs the started services and the main looper until nothing more is started. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (bindOnly.get(0).filterEquals(intent) || bindOnly.get(1).filterEquals(intent))
                continue;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                service((Class<Service>) cls).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** As when the screen's playlist manager has loaded a saved list: the screen is handed it. */
    void load(Playlist list) throws Exception {
        Audio427146_PlaylistManager.setLoadedPlaylist(list);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        run();
    }

    /** Runs the host until the condition holds (background work may be under way), or fails. */
    void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("the app never got there");
    }

    /** Closes the screens and the services; their receivers would outlive the test. */
    void stop() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        for (ServiceController<?> controller : services.values())
            controller.destroy();
    }

    /**
     * Android's own managed dialogs: Robolectric's prepare only new ones and never dismiss. Set for
     * every test in robolectric.properties, so all share one shadow of Activity.
     */
    @Implements(Activity.class)
    public static class AndroidDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        public interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
