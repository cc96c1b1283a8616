/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Stand-in server (not part of the app): one small HTTP server on this machine for every host the
 * app talks to (hub, accounts, event center, attendee directory, chat, event login and survey
 * hosts). With the system property bearing.server=http://localhost:&lt;port&gt; the app sends every
 * request for host H and path P to http://localhost:&lt;port&gt;/H/P (CalabashHelper); this server
 * reads H as the first path segment and answers by the path, whatever the host. Unknown paths
 * answer 404 with the hub's error JSON.
 *
 * It serves what its data folder holds (stubs/server/README.md describes the files) and keeps
 * what the app posts, puts and deletes in memory; reset() reads the folder again and forgets it.
 *
 * Use in-process: start(port, dataDir) (port 0: any free port) / port() / reset() / stop(), or
 * ensureStarted() for one server per JVM on the port of bearing.server. The event database
 * download and the delta sync need Android's SQLite, i.e. the Robolectric JVM; main() runs the
 * server on a plain JVM, where those two answer 503.
 */
public final class StandInServer {

    /** The app's setting (CalabashHelper): the stand-in's base URL. */
    public static final String SERVER_PROPERTY = "bearing.server";
    /** The data folder ensureStarted and main use; default stubs/server/data. */
    public static final String DATA_PROPERTY = "bearing.server.data";
    static final String DEFAULT_DATA_DIR = "stubs/server/data";

    /** One part of the server: answers the calls whose paths are its own. */
    interface Area {
        /** @return false when the path is not this area's; otherwise the call is answered. */
        boolean handle(Call call, Store store) throws IOException, JSONException;
    }

    /** What ensureStarted registers, so a reset reaches the server from any class loader. */
    public interface ControlMBean {
        void reset();

        /** See received(String). */
        String received(String what);

        /** See replaceTheme(String, String). */
        void replaceTheme(String eventOid, String themeJson);
    }

    private static StandInServer shared;

    private HttpServer http;
    private ExecutorService executor;
    private File dataDir;
    private Store store;
    private ObjectName registeredName;
    private final Area[] areas;

    public StandInServer() {
        areas = new Area[]{
                new AccountsArea(),
                new HubArea(),
                new PeopleArea(this),
                new EventCenterArea(this),
                new ChatArea(),
                new SurveyArea(),
        };
    }

    //region life cycle

    /**
     * Reads the data folder and starts listening on the loopback interface.
     *
     * @param port the port, or 0 for any free one (see port())
     * @throws BindException when the port is taken
     */
    public synchronized void start(int port, File dataDir) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started on port " + port());
        }
        this.dataDir = dataDir;
        this.store = new Store(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stand-in-server-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        startAsDaemon(server);
        http = server;
    }

    /**
     * The server's dispatcher thread takes the daemon state of the thread that starts it: started
     * from a daemon thread, it does not keep a test JVM alive.
     */
    private static void startAsDaemon(final HttpServer server) {
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        }, "stand-in-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (store != null) {
            store.close();
        }
        unregister();
    }

    /** Reads the data folder again and forgets everything the app sent. */
    public synchronized void reset() {
        if (store != null) {
            store.close();
        }
        try {
            store = new Store(dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataDir, e);
        }
    }

    /**
     * What the app sent that no endpoint of the app reads back, as JSON text, for tests:
     * "answer_sets" (the survey answers, by respondent token|survey id|context),
     * "survey_registrations" (the Reg.aspx forms), "leads/&lt;event oid&gt;" (the lead scans).
     */
    public synchronized String received(String what) {
        if ("answer_sets".equals(what)) {
            return new JSONObject(store.answerSets).toString();
        }
        if ("survey_registrations".equals(what)) {
            return new JSONArray(store.surveyRegistrations).toString();
        }
        Store.EventData event = what.startsWith("leads/") ? store.events.get(what.substring("leads/".length())) : null;
        return event != null ? new JSONArray(event.leads).toString() : null;
    }

    /** Replaces an event's theme, as the organiser changing it would (tests). */
    public synchronized void replaceTheme(String eventOid, String themeJson) {
        try {
            store.events.get(eventOid).theme = new JSONObject(themeJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized int port() {
        return http != null ? http.getAddress().getPort() : -1;
    }

    /**
     * Starts one server for the whole JVM on the port of the system property bearing.server,
     * serving the folder of bearing.server.data (default stubs/server/data), unless it runs
     * already. A taken port is taken to mean it runs already, started from another class loader
     * (Robolectric loads classes once per sandbox).
     *
     * @return the server started here, or null when the property is unset or it ran already
     */
    public static synchronized StandInServer ensureStarted() {
        if (shared != null) {
            return shared;
        }
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.length() == 0) {
            return null;
        }
        int port = URI.create(url).getPort();
        StandInServer server = new StandInServer();
        try {
            server.start(port < 0 ? 80 : port, new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR)));
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server on " + url, e);
        }
        server.register();
        shared = server;
        return server;
    }

    /** Resets the server ensureStarted started, from whichever class loader started it. */
    public static void resetShared() {
        invokeShared("reset");
    }

    /** replaceTheme of the server ensureStarted started, from whichever class loader started it. */
    public static void replaceThemeShared(String eventOid, String themeJson) {
        invokeShared("replaceTheme", eventOid, themeJson);
    }

    /** received(what) of the server ensureStarted started, from whichever class loader started it. */
    public static String receivedShared(String what) {
        return (String) invokeShared("received", what);
    }

    /** Calls the ControlMBean operation (String arguments) of the registered server; its answer. */
    private static Object invokeShared(String operation, String... arguments) {
        String[] signature = new String[arguments.length];
        Arrays.fill(signature, String.class.getName());
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            Object answer = null;
            for (ObjectName name : beans.queryNames(new ObjectName("com.pelnenix.standin:type=StandInServer,*"), null)) {
                answer = beans.invoke(name, operation, arguments, signature);
            }
            return answer;
        } catch (javax.management.JMException e) {
            throw new IllegalStateException("cannot call " + operation + " of the stand-in server", e);
        }
    }

    private void register() {
        try {
            ObjectName name = new ObjectName("com.pelnenix.standin:type=StandInServer,port=" + port());
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new ControlMBean() {
                @Override
                public void reset() {
                    StandInServer.this.reset();
                }

                @Override
                public String received(String what) {
                    return StandInServer.this.received(what);
                }

                @Override
                public void replaceTheme(String eventOid, String themeJson) {
                    StandInServer.this.replaceTheme(eventOid, themeJson);
                }
            }, ControlMBean.class), name);
            registeredName = name;
        } catch (javax.management.JMException e) {
            throw new IllegalStateException("cannot register the stand-in server", e);
        }
    }

    private void unregister() {
        if (registeredName != null) {
            try {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(registeredName);
            } catch (javax.management.JMException e) {
                // gone already
            }
            registeredName = null;
            if (shared == this) {
                shared = null;
            }
        }
    }

    /**
     * Standalone: {@code main [port] [data folder]} (defaults: the port of bearing.server, else
     * 8089; stubs/server/data). Runs on a plain JVM with android-all's org.json on the class path;
     * there Android's SQLite does not run, so the event database download and the delta sync
     * answer 503.
     */
    public static void main(String[] args) throws IOException {
        int port = 8089;
        String url = System.getProperty(SERVER_PROPERTY);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (url != null && URI.create(url).getPort() > 0) {
            port = URI.create(url).getPort();
        }
        File data = new File(args.length > 1 ? args[1] : System.getProperty(DATA_PROPERTY, DEFAULT_DATA_DIR));
        StandInServer server = new StandInServer();
        server.start(port, data);
        System.out.println("stand-in server on http://localhost:" + server.port() + " serving " + data.getAbsolutePath());
        // The server's threads are daemons: this thread keeps the JVM running.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    //endregion

    //region dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        try {
            synchronized (this) {
                Store current = store;
                boolean handled = false;
                if (current != null) {
                    for (Area area : areas) {
                        if (area.handle(call, current)) {
                            handled = true;
                            break;
                        }
                    }
                    if (!handled && call.startsWith("files") && call.path.size() > 1) {
                        handled = true;
                        file(call, current);
                    }
                }
                if (!handled) {
                    call.error(404, "not_found", "No such resource: " + call.method + " /" + call.host + "/" + join(call));
                }
            }
        } catch (Exception e) {
            if (!call.answered) {
                call.error(500, "server_error", e.toString());
            }
        } finally {
            exchange.close();
        }
    }

    private static String join(Call call) {
        StringBuilder text = new StringBuilder();
        for (String segment : call.path) {
            text.append(text.length() > 0 ? "/" : "").append(segment);
        }
        return text.toString();
    }

    /** The event with the oid, or null after answering 404. */
    static Store.EventData event(Call call, Store store, String oid) throws IOException {
        Store.EventData event = oid != null ? store.events.get(oid) : null;
        if (event == null) {
            call.error(404, "not_found", "No event " + oid + ".");
        }
        return event;
    }

    /**
     * The event's database, made on first use; null after answering 404 (no database.sql) or 503
     * (no Android SQLite in this JVM).
     */
    EventDatabase database(Call call, Store.EventData event) throws IOException {
        if (event.database == null) {
            File sql = new File(event.folder, "database.sql");
            if (!sql.isFile()) {
                call.error(404, "not_found", "The event has no database.");
                return null;
            }
            String snapshotAt = EventCenterArea.snapshotAt(event);
            try {
                event.database = EventDatabase.build(event.oid, sql, snapshotAt,
                        Store.restDate(Store.parseDate(snapshotAt)), event.server.optString("schema_version", "1"), call.serverPrefix());
            } catch (LinkageError | RuntimeException e) {
                call.error(503, "no_sqlite", "The event database needs Android's SQLite: run the stand-in inside "
                        + "the Robolectric JVM. (" + e + ")");
                return null;
            }
        }
        return event.database;
    }

    /** GET files/&lt;path&gt;: a file the app uploaded, else one of the data folder's files/. */
    private void file(Call call, Store store) throws IOException {
        String relative = join(call).substring("files/".length());
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) {
            call.error(405, "method_not_allowed", "Files are read only.");
            return;
        }
        byte[] bytes = store.uploads.get(relative);
        File file = new File(new File(store.dir, "files"), relative);
        if (bytes == null && !relative.contains("..") && file.isFile()) {
            bytes = java.nio.file.Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            call.error(404, "not_found", "No file " + relative + ".");
            return;
        }
        String name = relative.toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".json") ? "application/json"
                : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        call.send(200, type, bytes);
    }

    //endregion
}
