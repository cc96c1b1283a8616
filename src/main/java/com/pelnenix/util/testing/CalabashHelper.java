package com.pelnenix.util.testing;

import android.net.Uri;

/**
 * Integration-test seam: sends the app's server requests to one local stand-in server.
 *
 * One setting turns it on: the Java system property {@code bearing.server}, the stand-in's base
 * URL, e.g. {@code -Dbearing.server=http://localhost:8089}. When it is set, every server
 * authority (any host name with a dot, e.g. the hub, accounts, event-center, attendee-directory,
 * chat and survey hosts) maps to {@code <server>/<authority>/<path>}, so the stand-in tells the
 * hosts apart by the first path segment. In-app schemes (nx..., cc...) and dot-less
 * authorities are left alone. When the property is unset nothing is mapped.
 *
 * TESTING_INTEGRATION is read from the property once, when this class is loaded. Nothing loads
 * it before the app builds its first server URL (CompassUriBuilder's URL map), so a test or a
 * start script must set the property before the app starts; changing it afterwards has no
 * effect.
 */
public abstract class CalabashHelper {

    /** Name of the system property holding the stand-in server's base URL. */
    public static final String SERVER_PROPERTY = "bearing.server";

    private static final String SERVER = System.getProperty(SERVER_PROPERTY);

    public static final boolean TESTING_INTEGRATION = SERVER != null && SERVER.length() > 0;

    /**
     * True for authorities that belong to a server, i.e. contain a dot, while the setting is on.
     */
    public static boolean isProxied(String authority) {
        return TESTING_INTEGRATION && authority != null && authority.contains(".");
    }

    /**
     * {@code <server>/<authority>/<path>} for http and https URLs of a proxied authority, e.g.
     * ("https", "hub.example.com", "client/v3/events") gives
     * "http://localhost:8089/hub.example.com/client/v3/events". The path is taken unencoded, as
     * Uri.Builder.path takes it. Anything else gives null, meaning "not mapped".
     */
    public static String mapUrl(String scheme, String authority, String path) {
        if (!isProxied(authority) || !("http".equals(scheme) || "https".equals(scheme))) {
            return null;
        }
        String base = SERVER.endsWith("/") ? SERVER.substring(0, SERVER.length() - 1) : SERVER;
        String relative = path == null ? "" : path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return base + "/" + authority + "/" + Uri.encode(relative, "/");
    }
}
