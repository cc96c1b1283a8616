package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will asynchronously fetch extras for the given Activity OIDs. It will then parse the results into 
 * JSONObjects, and pass those to the delegate's finishedFetchingExtras() method.
 */
public class ActivityExtrasFetcher
{
    /**
     * Tag passed to CCLogger for every message this fetcher logs.
     */
    private final String TAG = "ActivityExtrasFetcher";

    private WeakReference<IUpdatesActivityExtras> _delegateRef;

    private IUpdatesActivityExtras getDelegate()
    {
        return _delegateRef == null ? null : _delegateRef.get();
    }

    
    public ActivityExtrasFetcher(IUpdatesActivityExtras delegate)
    {
        // Held weakly, so the delegate can be garbage collected while a request is in flight;
        // after that, results and errors are dropped without a callback.
        _delegateRef = new WeakReference<IUpdatesActivityExtras>(delegate);
    }


    public void fetchExtrasForOid(String oid)
    {
        if (oid != null) {
            // Wraps the single OID in a one-element list so both entry points share one request
            // path; a null OID sends nothing.
            ArrayList<String> toFetch = new ArrayList<>(1);
            toFetch.add(oid);
            fetchExtrasForOids(toFetch);
        }
    }

    public void fetchExtrasForOids(List<String> oids)
    {
        // A null or empty list sends no request, and the delegate is never called.
        if ( (oids == null) || (oids.size() == 0) )
            return;

        final ActivityExtrasFetcher fetcher = this; // just so the inner class can refer to it...

        // define the callback for this http fetch operation
        CompassHttpClient.getInstance().get(getUrlForOids(oids), new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {}

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, String.format("Error fetching activity extras JSON: %s", hubError.getMessage()));

                if (fetcher.getDelegate() != null) {
                    fetcher.getDelegate().finishedFetchingExtras(true, null); // report an error without results
                }
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                if ( (result != null) && (result instanceof JSONArray) ) {

                    fetcher.parseResults( (JSONArray)result );
                } else if (fetcher.getDelegate() != null) {
                    fetcher.getDelegate().finishedFetchingExtras(true, null); // report an error without results
                }
            }
        });
    }

    protected String getUrlForOids(List<String> oids)
    {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ACTIVITIY_FETCH_EXTRAS);

        String aos = StringUtility.componentsJoinedByString(oids,"'"); // joined by single quotes!

        // For OIDs a1 and b2 the parameter value is a1'b2.
        compassUriBuilder.appendQueryParameter("activity_oids", aos);

        return compassUriBuilder.build().toString();
    }

    /**
     * This helper will parse all results in the given JSONArray into individual JSONObjects in an ArrayList, then 
     * call the delegate's finishedFetchingExtras() method with this ArrayList.
     * 
     * @param results array of fetched results, each wrapping an "activity" object
     */
    protected void parseResults(JSONArray results)
    {
        // The capacity is only an upper bound, since unparseable entries are skipped.
        ArrayList<JSONObject> parsedResults = new ArrayList<>(results.length());
        for (int i = 0; i < results.length(); i++) {

            JSONObject resultObject = null;
            try {
                JSONObject activityResult = results.getJSONObject(i);

                // getJSONObject throws when "activity" is missing or not an object, so such an
                // entry lands in the catch and is left out of the results.
                if ( (activityResult != null) && (activityResult.getJSONObject("activity") != null) ) {
                    resultObject = activityResult.getJSONObject("activity");
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "parseResults", "failed to get JSONObject", e);
                resultObject = null;
            }

            if (resultObject != null)
                parsedResults.add(resultObject);
        }

        if (getDelegate() != null) {
            // The error flag is false even when entries were skipped, so the list can be shorter
            // than the array, or empty.
            getDelegate().finishedFetchingExtras(false, parsedResults); // no error, pass the parsed results
        }
    }

}
