package com.pelnenix.bearing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.AuthenticationWebViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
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
        goHome().run();
    }

    /** The user leaves the app for the home screen: the screen on top stops; running the answer brings it back. */
    public Runnable goHome() {
        ActivityController<? extends Activity> top = onTop();
        top.pause().stop();
        return () -> top.restart().resume();
    }

    /** The device turns: the screen on top is made anew from its saved state, and returned. */
    public Activity recreate() {
        return onTop().recreate().get();
    }

    private ActivityController<? extends Activity> onTop() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get() == current()) {
                return activities.get(i);
            }
        }
        throw new IllegalStateException("no screen on top");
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

    /** What the screen on top shows: the texts of its visible views, top to bottom. */
    public List<String> texts() {
        return screenTexts(current());
    }

    /** The visible view on the screen on top that shows the text, or null. */
    public View find(String text) {
        return find(current().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view showing the text on the screen on top, or the nearest one around it that takes taps. */
    public void tap(String text) {
        View view = find(text);
        assertNotNull(text + " not in " + texts(), view);
        click(view);
    }

    /** Taps the view, or the first parent that takes taps. */
    public static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The event directory (the launcher's screen) started last that is still there. */
    public FragmentActivity directory() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (activity instanceof EventDirectoryController && !activity.isDestroyed()) {
                return (FragmentActivity) activity;
            }
        }
        return null;
    }

    /** The event directory's account drawer. */
    public MyAccountFragment drawer() {
        return (MyAccountFragment) directory().getSupportFragmentManager().findFragmentById(com.pelnenix.appDgLV2WgRoq.R.id.my_account_drawer);
    }

    /** The rows of the account drawer, by their content descriptions. */
    public List<String> drawerRows() {
        List<String> rows = new ArrayList<>();
        ListView list = drawer().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getView(i, null, list).getContentDescription()));
        }
        return rows;
    }

    /** Taps the account drawer's row of the string resource. */
    public void tapDrawerRow(int title) {
        int i = drawerRows().indexOf(app.getString(title));
        assertTrue(drawerRows().toString(), i >= 0);
        ListView list = drawer().getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The directory's list of events, or null while it shows none. */
    public ListView eventList() {
        Fragment list = directory() == null ? null : directory().getSupportFragmentManager().findFragmentByTag("centerFragment");
        return list instanceof ListFragment && list.getView() != null ? ((ListFragment) list).getListView() : null;
    }

    /** The position of the event in the directory's list, or -1. */
    public int eventRow(String name) {
        ListView list = eventList();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** The event as the directory lists it, or null. */
    public Event event(String name) {
        int row = eventRow(name);
        return row < 0 ? null : (Event) eventList().getAdapter().getItem(row);
    }

    /** Taps the event in the directory once it is listed: its download, or its guide once downloaded. */
    public void tapEvent(String name) {
        assertTrue(runUntil(() -> eventRow(name) >= 0, 20000));
        eventList().performItemClick(null, eventRow(name), 0);
    }

    /** Downloads the event from the directory, unless it is downloaded already. */
    public void downloadEvent(String name) {
        assertTrue(runUntil(() -> event(name) != null, 20000));
        if (!event(name).isDownloaded()) {
            tapEvent(name);
            assertTrue(runUntil(() -> event(name).isDownloaded(), 30000));
        }
    }

    /** Opens the event from the directory at its guide home, downloading it first when needed. */
    public EventGuideController openEvent(String name) {
        downloadEvent(name);
        tapEvent(name);
        assertTrue(runUntil(() -> current() instanceof EventGuideController, 20000));
        return (EventGuideController) current();
    }

    /** Signs the user in with an access token of the stand-in's users, as a finished sign-in leaves it. */
    public static void signIn(String token) {
        User.getInstance().setAccessToken("{\"access_token\":\"" + token + "\"}");
    }

    /**
     * Signs in on the web sign-in screen as its web view would: posts the stand-in's form, hands the
     * redirect to the app's callback, and the result to the screen that asked for the sign-in.
     */
    public void signInOnTheWebPage(String email, String password) {
        assertTrue(runUntil(() -> current() instanceof AuthenticationWebViewController, 10000));
        Activity web = current();
        WebView webView = web.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.external_web_page);
        String callback = postForm(shadowOf(webView).getLastLoadedUrl(), "email", email, "password", password);
        assertTrue(callback, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        shadowOf(activities.get(activities.size() - 2).get()).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    /** Signs in from the event directory's account drawer, on the web sign-in screen. */
    public void signInFromTheDrawer(String email, String password) {
        tapDrawerRow(com.pelnenix.bearing.R.string.cc_event_planner_login);
        signInOnTheWebPage(email, password);
        assertTrue(runUntil(AuthenticationHelper::isAuthenticated, 10000));
    }

    /** Posts a form of a page the web view shows; the Location its redirect leads to, or null when it answers none. */
    public static String postForm(String formUrl, String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(formUrl).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            return c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The URL of host/path on the stand-in (the app's setting bearing.server). */
    public static String standInUrl(String hostAndPath) {
        return System.getProperty("bearing.server") + "/" + hostAndPath;
    }

    /** What the stand-in answers to a GET of host/path. */
    public static String getFromStandIn(String hostAndPath) {
        try (InputStream in = new URL(standInUrl(hostAndPath)).openStream();
             Scanner body = new Scanner(in, "UTF-8")) {
            return body.useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Switches the device's network off, or mobile data on again, as ConnectivityManager reports it (no broadcast). */
    public void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(connected ? mobile : null);
    }
}
