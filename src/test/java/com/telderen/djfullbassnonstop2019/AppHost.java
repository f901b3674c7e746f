package com.telderen.djfullbassnonstop2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper that plays Android's part for the app's services: it creates each service once,
 * answers the screen's bindings with the services' own binders, and runs every started intent
 * (an IntentService's on this thread, where Android would use its worker).
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric lists a binding among the started services; Android starts nothing for it
    private final List<Intent> bindings = new ArrayList<>();

    AppHost() {
        // A fresh app each test: the services of earlier tests must not hear this one's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowApplication shadowApp = shadowOf(app);
        AudioService audioService = service(AudioService.class);
        AudioCacheService cacheService = service(AudioCacheService.class);
        bindings.add(new Intent("com.telderen.djfullbassnonstop2019.audio.action.START", null, app, AudioService.class));
        bindings.add(new Intent(app, AudioCacheService.class));
        register(shadowApp, bindings.get(0), audioService);
        register(shadowApp, new Intent(audioService.playAction(), null, app, AudioService.class), audioService);
        register(shadowApp, bindings.get(1), cacheService);
    }

    private static void register(ShadowApplication shadowApp, Intent intent, Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs the started intents, and those they start, until none is left; delivers the
     * broadcasts between them.
     */
    void run() {
        Intent intent;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) break;
            if (bindings.stream().noneMatch(intent::filterEquals)) start(intent);
        }
    }

    void start(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            if (service instanceof IntentService) {
                Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
