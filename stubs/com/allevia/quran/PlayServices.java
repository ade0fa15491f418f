package com.allevia.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play services' part in push messaging, which can't be had here: it hands the app
 * a push message (the c2dm RECEIVE broadcast) or a new registration token, as Play services does, and
 * does what Robolectric leaves out of Android's part (the init provider, binding the messaging service).
 * The rest runs in the real firebase-messaging library and the app's own classes.
 */
public class PlayServices {

    /** Readies the app as the system would, in a fresh process, and returns it. */
    public static Application start() throws ReflectiveOperationException {
        FcmBroadcastProcessor.reset();
        FirebaseApp.clearInstancesForTest();
        Field topics = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        topics.setAccessible(true);
        topics.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, event).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(event));
        return app;
    }

    /** Delivers a data message made of the given keys and values. */
    public static void message(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("from", "/topics/" + app.getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        app.sendBroadcast(intent);
    }

    /** Delivers a notification message. */
    public static void notification(String title, String body) {
        message("gcm.n.e", "1", "gcm.n.title", title, "gcm.n.body", body);
    }

    public static void newToken(String token) {
        new FcmBroadcastProcessor(RuntimeEnvironment.getApplication())
                .process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** Runs the main looper until the app's work has shown, for five seconds at most. */
    public static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
