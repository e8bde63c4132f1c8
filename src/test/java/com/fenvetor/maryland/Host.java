/*
 * Does the platform's part for the app's services under Robolectric, where startService and
 * bindService only record requests. The constructor builds and creates every service the manifest
 * declares and registers its binder. service(Class) returns one of those instances, run delivers
 * the recorded start intents and idles the main looper until none are left, and destroy ends the
 * services. All services sit in one map keyed by class name, so each is built once per Host and a
 * test reads the same instance the app talks to.
 */
package com.fenvetor.maryland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric (README decision 7): startService and bindService only record
 * the request, so this builds the app's services, hands their binders to bindService and delivers
 * the started intents.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Raised before each onStartCommand, so start ids begin at 1 and no two are the same.
     */
    private int startId;

    /**
     * Builds and creates each service the manifest declares and registers its binder for bindService:
     * a bind to the service's bare component reaches it; any other bind reaches AudioService, which
     * the screens bind with an action (START, PLAY).
     */
    public Host() throws Exception {
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            service(info.name);
        }
        ComponentName player = new ComponentName(app, AudioService.class);
        // Registered by component name alone, so a bind that matches no per-intent registration,
        // such as a screen's bind with an action, gets AudioService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(new Intent().setComponent(player)));
    }

    /** The service of that class, built, created and bound on first use. */
    public <T extends Service> T service(Class<T> type) throws Exception {
        return type.cast(service(type.getName()));
    }

    /**
     * Delivers every recorded startService intent to its service (an IntentService handles it on
     * this thread) and idles the main looper, until nothing is left.
     */
    public void run() throws Exception {
        // Idling first runs work already posted to the main looper, which may itself start
        // services, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the queue again after each delivery, so services started while an intent is
        // handled are delivered in the same run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection calls it directly on this thread
                // instead of on the IntentService's worker thread, and its results are in place
                // when run returns.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idling after each intent lets the broadcasts and posts made by its handler arrive
            // before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Destroys the services built here, as the platform does at the end; an IntentService's worker thread ends. */
    public void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private Service service(String className) throws Exception {
        Service service = services.get(className);
        // An intent for a service that has not been built yet builds it here, so even services
        // started by class name alone exist only once.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
            ComponentName name = new ComponentName(app, className);
            Intent bind = new Intent().setComponent(name);
            // Binds that name exactly this bare component get this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        }
        return service;
    }
}
