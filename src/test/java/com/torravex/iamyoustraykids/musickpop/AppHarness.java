package com.torravex.iamyoustraykids.musickpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as it joins itself under Robolectric: the screen binds the real AudioService and
 * AudioCacheService, and each intent the app starts reaches the service it names.
 */
class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    ActivityController<Audio447199> controller;
    Audio447199 screen;

    AppHarness() {
        // What the process kept from an earlier test
        Audio447199_PlaylistManager.setLoadedPlaylist(null);
        Audio447205_PlaylistManager.setCurrentPlaylist(null);
        try {
            java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
            java.lang.reflect.Field receivers = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            receivers.setAccessible(true);
            receivers.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Background work runs at once; its results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The audio device: every source lasts two minutes.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.iamyoustraykids.musickpop.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Opens the screen and lets the app settle. */
    Audio447199 start() {
        controller = Robolectric.buildActivity(Audio447199.class).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Runs what is posted and delivers every started service intent until nothing is left. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        boolean bound = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
        if (bound && intent.getAction() == null) {
            // Robolectric lists a binding among the started services; Android starts nothing.
            return;
        }
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildIntentService(type, intent).create().get();
                service.onStartCommand(intent, 0, 1);
                finish(service);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until an IntentService's worker thread has done the work queued so far. */
    static void finish(IntentService service) {
        try {
            java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
