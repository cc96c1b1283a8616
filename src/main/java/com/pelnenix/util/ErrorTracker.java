/*
 * Wraps the NewRelic agent for crash reporting, handled-exception events, custom attributes and
 * interactions. initTracker must run first: it reads the build version from a raw resource, starts
 * the agent and sets the static initialized flag. The reporting methods check that flag and do
 * nothing while it is false. Attributes set in initExtras are sent again on each event selection,
 * together with the selected event's oid and schema. openTracker and closeTracker bracket an
 * interaction named by the Context's toString().
 */
package com.pelnenix.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.newrelic.agent.android.NewRelic;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public abstract class ErrorTracker {

    private static final String TAG = ErrorTracker.class.getSimpleName();

    /**
     * Set only by initTracker: true after the agent starts, false if start threw
     * IllegalArgumentException. It stays false until initTracker is called.
     */
    private static boolean initialized;
    /**
     * Cache for getBuildVersion. It stays null until a read of the raw resource finds a BUILD
     * line.
     */
    private static String buildVersion;

    /**
     * Only a non-null result is cached. A missing file, or one with no BUILD line, is therefore
     * read again on every call.
     */
    private static String getBuildVersion(Context context) {
        if(buildVersion == null) {
            buildVersion = loadBuildVersionFromBundle(context);
        }

        return buildVersion;
    }

    /**
     * String concatenation turns a null version into the text null after the build_version label.
     */
    public static Toast getBuildVersionToast(Context context) {
        return Toast.makeText(context, context.getString(R.string.build_version) +
                getBuildVersion(context), Toast.LENGTH_LONG);
    }

    public static void initTracker(Context context) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "initTracker for context=" + context);
        }

        try {
            // The build identifier comes from getBuildVersion, so the first start also triggers
            // the raw resource read.
            NewRelic.withApplicationToken("YOUR_NEW_RELIC_APPLICATION_TOKEN")
                    .withCrashReportingEnabled(true)
                    .withBuildIdentifier(getBuildVersion(context))
                    .start(context.getApplicationContext());
            initialized = true;
        } catch (IllegalArgumentException e) {
            // if this runs to early, it may lead to arg exceptions, which will be handled here in order to prevent
            // a crash
            CCLogger.error(TAG, "initTracker", String.format("Error! Error message = %s", e.getLocalizedMessage()), e);
            initialized = false;
            return;
        }

        // Reached only after a successful start; the early return above skips the extras when
        // start failed.
        initExtras(context);
    }

    private static void initExtras(Context context) {
        NewRelic.setAttribute("build_version", getBuildVersion(context));
        NewRelic.setAttribute("application_oid", context.getString(R.string.cc_application_oid));
        NewRelic.setAttribute("environment", context.getString(R.string.cc_environment));
    }

    /**
     * Re-sends the base attributes, then tags the selected event. The schema setting is looked up
     * only when hasLoaded is true. If hasLoaded is false, or the lookup returns null, the schema
     * is reported as unknown. With no selected event, both event attributes are N/A.
     */
    public static void onEventSelected(boolean hasLoaded) {
        if(initialized) {
            final Context context = ApplicationDelegate.getContext();

            initExtras(context);

            final Event currentEvent = Event.getSelectedEvent();
            if (currentEvent != null) {
                NewRelic.setAttribute("event_oid", Event.getSelectedEventOid());

                String schemaVersion = null;
                if (hasLoaded) {
                    schemaVersion = EventSetting.settingValueForName("schemaVersion");
                }

                if (schemaVersion == null) {
                    schemaVersion = "unknown";
                }

                NewRelic.setAttribute("event_schema", schemaVersion);
            } else {
                NewRelic.setAttribute("event_oid", "N/A");
                NewRelic.setAttribute("event_schema", "N/A");
            }
        }
    }

    public static void closeTracker(Context context) {
        if(initialized) {
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "closeTracker: for context=" + context);
            }

            // The interaction name is context.toString(), the same name openTracker passes to
            // startInteraction. The two calls should get the same Context for the names to match.
            NewRelic.endInteraction(context.toString());
        }
    }

    public static void logSilentException(Class<?> clazz, Throwable t) {
        // The tag becomes Class.toString(), which is the word class followed by the fully
        // qualified name.
        logSilentException(clazz, clazz.toString(), t);
    }

    public static void logSilentException(Class<?> clazz, String tag, Throwable t) {
        if(initialized) {
            // A fresh map is built per call. class always holds the simple name, and tag is added
            // only when it is non-null.
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("class", clazz.getSimpleName());
            if(tag != null) {
                attributes.put("tag", tag);
            }

            // The event name is HandledException's toString():
            // "com.pelnenix.util.ErrorTracker$HandledException: " followed by t's message. If
            // t has no message, it is the bare class name.
            NewRelic.recordEvent(new HandledException(t).toString(), attributes);
        }
    }

    public static String loadBuildVersionFromBundle(Context context){
        // The value starts one character past the length of BUILD, so a line BUILD=42 yields 42
        // (substring from index 6). Only the first line containing BUILD counts, and the index is
        // measured from the line start, not from where BUILD appears.
        final int buildLineTokenLength = "BUILD".length();
        String buildVersion = null;

        // read the build version line from the buildversion file in the raw resources.
        BufferedReader br = null;
        InputStream raw = null;
        try {
            raw = context.getResources().openRawResource(com.pelnenix.appDgLV2WgRoq.R.raw.buildversion);
            if(raw != null) {
                br = new BufferedReader(new InputStreamReader(raw));
                String line;
                while((line = br.readLine()) != null) {
                    if(line.contains("BUILD")) {
                        buildVersion = line.substring(buildLineTokenLength + 1);
                        break;
                    }
                }
            }
        } catch(FileNotFoundException fnfe) {
            CCLogger.warn(TAG, "loadBuildVersionFromBundle: ", "build version file could not be found.");
        } catch (IOException ioe) {
            CCLogger.warn(TAG, "loadBuildVersionFromBundle: ", "encountered IOException while trying to read " +
                    "the buildversion file.");
        } finally {
            // Closes the reader, which wraps raw, and then raw itself. Any close failure is
            // ignored, so the version already read is still returned.
            try{
                if(br != null) {
                    br.close();
                }

                if(raw != null) {
                    raw.close();
                }
            } catch (IOException ioe) {
                // nothing to do here
            }
        }

        return buildVersion;
    }

    /**
     * Preserve the url for any live debugging.
     */
    public static void leaveUrlBreadcrumb(String urlWithParams) {
        if(initialized) {
            NewRelic.recordMetric("breadcrumb", generateBreadcrumb(urlWithParams));
        }
    }

    /**
     * Generate the String to be used as the crumb.  Only include necessary meta info, not the entire string.
     */
    protected static String generateBreadcrumb(String urlWithParams) {
        // Keeps only the scheme, host and encoded query, dropping path and fragment. A missing
        // part is appended as null, so a URL without a query ends with parameters=null.
        final Uri tempUri = Uri.parse(urlWithParams);
        final StringBuilder buff = new StringBuilder();
        buff.append("scheme=");
        buff.append(tempUri.getScheme());
        buff.append(" host=");
        buff.append(tempUri.getHost());
        buff.append(" parameters=");
        buff.append(tempUri.getEncodedQuery());

        return buff.toString();
    }

    /**
     * Informational string to help with debugging.
     */
    public static void leaveBreadcrumb(String breadcrumbString) {
        if(initialized) {
            // Use leaveUrlBreadcrumb if URL instead.
        }
    }

    public static void openTracker(Context context) {
        if(initialized) {
            NewRelic.startInteraction(context.toString());
        }
    }

    public static void setUserIdentifier(String userLoginName) {
        NewRelic.setAttribute("user_identifier", userLoginName);
    }

    private static class HandledException extends Exception {
        public HandledException(Throwable t) {
            // Copies t's message and keeps t as the cause, so toString shows t's message under
            // this nested class's name.
            super(t.getMessage(), t);
        }
    }

}
