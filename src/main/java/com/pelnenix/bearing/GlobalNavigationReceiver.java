package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.util.List;

public class GlobalNavigationReceiver extends BroadcastReceiver {
    private static final String TAG = GlobalNavigationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only VIEW intents with the cc scheme are handled; anything else is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "cc".equals(intent.getScheme())) {
            Log.i(TAG, "opening nx url " + intent.getDataString());
            Uri uri = Uri.parse(intent.getDataString());
            // Path is /<AppOid>/<EventOid>/<resource type>, as built by
            // generateGlobalNavigationUri.
            List<String> path = uri.getPathSegments();
            String appOid = path.get(0);
            // Links carrying another app's oid are dropped here.
            if (context.getString(R.string.cc_application_oid).equals(appOid)) {
                String eventOid = path.get(1);
                String nxUrl = globalUrlToNxUrl(uri);
                Navigator.getInstance().openEventUrl(eventOid, nxUrl, ApplicationDelegate.getContext());
            }
        }
    }

    private String globalUrlToNxUrl(final Uri uri) {
        String s = null;
        List<String> pathSegments = uri.getPathSegments();
        // Without a resource type segment there is no nx url, so null is returned and passed on to
        // openEventUrl.
        if (pathSegments.size() < 3) {
            return s;
        }

        Uri.Builder nxUri = new Uri.Builder();
        nxUri.scheme("nx");
        nxUri.authority(uri.getLastPathSegment());
        // Only the first value of a repeated query parameter is copied.
        for (String paramName : uri.getQueryParameterNames()) {
            nxUri.appendQueryParameter(paramName, uri.getQueryParameter(paramName));
        }
        s = nxUri.build().toString();
        return s;
    }

    /**
     * Generate a uri for global navigation. This is in effect a global (between events) link to an nx url.
     *
     * @param nxUrl   - the url, generally of the form nx://<resourcetype>?<param1>=<value1>&<param2>=<value2>
     * @param eventId the event id we want the url to open in
     * @return a new Uri carrying the nxUrl's resource type and query parameters
     */
    public static Uri generateGlobalNavigationUri(final Uri nxUrl, final String eventId) {
        // Format is cc://<online event guide host>/<AppOid>/<EventOid>/<nxresourcetype>?<paramname>=<paramvalue>
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("cc")
               .authority(ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide))
               .appendPath(ApplicationDelegate.getContext().getString(R.string.cc_application_oid))
               .appendPath(eventId);

        // With a null nxUrl the uri ends at the event segment, which globalUrlToNxUrl turns back
        // into a null nx url.
        if (nxUrl != null) {
            builder.appendPath(nxUrl.getAuthority());

            for (String paramName : nxUrl.getQueryParameterNames()) {
                builder.appendQueryParameter(paramName, nxUrl.getQueryParameter(paramName));
            }
        }

        return builder.build();
    }
}
