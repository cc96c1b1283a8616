package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric the way the device would: the launcher from the manifest, the
 * started services and activities the app asks for, its background work and the main looper, with
 * the stand-in server on this machine (system property bearing.server, set by the build).
 */
public class AppRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private long lastStep;

    /** The app of the test before; see leave(). */
    private static AppRunner previous;

    public AppRunner() {
        if (previous != null) {
            previous.leave();
        }
        previous = this;
        closeOpenDatabases();
        StandInServer.ensureStarted();
        // bindService binds the app's own service from the manifest (Robolectric's real bound services).
        System.setProperty("robolectric.bindRealServices", "true");
        // Robolectric reports no free space by default; the event download checks for some.
        ShadowStatFs.registerStats(app.getDatabasePath("x").getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
    }

    public Application app() {
        return app;
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Delivers a broadcast to the manifest's receivers whose intent filters match it (action and
     * data), as the device does; Robolectric registers manifest receivers by their actions only.
     */
    public void broadcast(Intent intent) {
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Leaves the app as the user would: its screens paused, stopped and destroyed, the last first,
     * then the delayed work that follows (e.g. the stop of its background sync). App statics outlive
     * a test under Robolectric, so the next test's app would otherwise meet this one's work.
     */
    private void leave() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                try {
                    activities.get(i).pause().stop().destroy();
                } catch (RuntimeException e) {
                    // its app's files are gone already
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    }

    /**
     * Each test gets new files, but the app's StorageManager (a static) would keep the last test's
     * databases open, and the first run would then migrate that app's rows into this one.
     */
    private static void closeOpenDatabases() {
        try {
            Class<?> type = Class.forName("com.pelnenix.bearing.client.util.db.StorageManager");
            java.lang.reflect.Field field = type.getDeclaredField("_instance");
            field.setAccessible(true);
            Object storage = field.get(null);
            if (storage != null) {
                java.lang.reflect.Field events = type.getDeclaredField("_eventDatabases");
                events.setAccessible(true);
                for (Object oid : new ArrayList<>(((java.util.Map<?, ?>) events.get(storage)).keySet())) {
                    type.getMethod("closeEventDatabase", String.class).invoke(storage, oid);
                }
                java.lang.reflect.Method closeApp = type.getDeclaredMethod("closeAppDatabase");
                closeApp.setAccessible(true);
                closeApp.invoke(storage);
            }
            type.getMethod("setEventDatabaseOid", String.class).invoke(null, (Object) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds, starts and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top: the last one started that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Runs the app until the condition holds (or the time is up): main looper, started services and activities. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the app for a while, for work that has no visible end. */
    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** The user leaves the app (home) and comes back: the screen on top stops, then restarts. */
    public void leaveAndReturn() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get() == current()) {
                activities.get(i).pause().stop().restart().resume();
                return;
            }
        }
    }

    private void step() {
        // The app's clock runs with the real one, so its delayed work (splash wait, polls) comes due.
        long now = System.currentTimeMillis();
        if (lastStep > 0 && now > lastStep) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - lastStep));
        }
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                ComponentName resolved = next.resolveActivity(app.getPackageManager());
                if (resolved == null || !resolved.getPackageName().equals(app.getPackageName())) {
                    continue; // another app's screen (browser, dialer, mail)
                }
                next.setComponent(resolved);
            }
            start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            services.add(controller);
            Service service = controller.get();
            if (service instanceof IntentService) {
                // onHandleIntent on a worker thread, as the IntentService would
                Thread worker = new Thread(() -> {
                    try {
                        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }, "IntentService[" + type.getSimpleName() + "]");
                worker.start();
            } else {
                controller.startCommand(0, services.size());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: the texts of the visible views, top to bottom. */
    public static List<String> screenTexts(Activity activity) {
        List<Object[]> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        Collections.sort(found, (a, b) -> ((Integer) a[0]).equals(b[0]) ? Integer.compare((Integer) a[1], (Integer) b[1]) : Integer.compare((Integer) a[0], (Integer) b[0]));
        List<String> texts = new ArrayList<>();
        for (Object[] entry : found) {
            texts.add((String) entry[2]);
        }
        return texts;
    }

    private static void collect(View view, List<Object[]> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                found.add(new Object[]{location[1], location[0], text.toString().trim()});
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
