/*
 * Pages a social feed from the server into an in-memory list of FeedItem, with a map from each
 * item to a ParsedEntity built from its target's object type and oid. loadWithMore(false) clears
 * the next-page URL, so fetchSocialFeed asks for the first page, whose URL comes from the selected
 * event's feeds JSON, and sends an If-Modified-Since header; later pages follow the "next" URL
 * from the previous response. A 200 response stores its Last-Modified value and parses the items,
 * and on the first page stored feed rows are replaced. A failed fetch falls back to cached items
 * and, on NOT_MODIFIED, to the stored second-page URL. FILTERED and UNFILTERED keep separate
 * setting names and tables, and the whole state is parceled in a fixed order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWallModel extends Model<List<FeedItem>> implements Parcelable {
    private static final String TAG = SocialWallModel.class.getSimpleName();
    public static final Parcelable.Creator<SocialWallModel> CREATOR = new Parcelable.Creator<SocialWallModel>() {
        @Override
        public SocialWallModel createFromParcel(Parcel in) {
            return new SocialWallModel(in);
        }

        @Override
        public SocialWallModel[] newArray(int size) {
            return new SocialWallModel[size];
        }
    };

    /**
     * Final and changed only in place (clear, add, remove), so lists returned by getData stay the
     * live list.
     */
    final List<FeedItem> data = new ArrayList<FeedItem>();
    /**
     * Filled as items are parsed or loaded from cache, and replaced as a whole by
     * refreshEntityMappings.
     */
    final Map<FeedItem, ParsedEntity> entityMapping = new HashMap<FeedItem, ParsedEntity>();
    /**
     * Null or empty means the next fetch is for the first page (see isFirstPage).
     */
    private String urlToNextPage;
    private boolean hasMore = true;
    /**
     * FILTERED unless the Type constructor or readFromParcel sets another value.
     */
    Type modelType = Type.FILTERED;

    public SocialWallModel(Parcel in) {
        readFromParcel(in);
    }

    public SocialWallModel(Type type) {
        modelType = type;
    }

    public List<FeedItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int position) {
        return getData().get(position);
    }

    @Override
    public void loadWithMore(boolean more) {
        // A fresh load drops the paging position, so the request goes to the first-page URL.
        if(!more){
            urlToNextPage = null;
        }
        fetchSocialFeed(more);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    public ParsedEntity getParsedEntity(int position) {
        FeedItem item = (FeedItem) getItem(position);
        return entityMapping.get(item);
    }

    private void fetchSocialFeed(boolean more) {
        String url = getFetchSocialFeedsUrl();
        // With no URL, no request is made, and neither didStartLoad nor didFinishLoad is called.
        if (!TextUtils.isEmpty(url)) {
            List<Header> headers = new ArrayList<Header>();


            // Check if we should send if modified since headers...
           if(!more)
            {
                String headerValue;

                switch (modelType) {
                    case UNFILTERED:
                        // These values for Last-Modified are different from the filtered Social Wall
                        headerValue = EventSetting.settingValueForName("unfilteredSocialWallLastModified");
                        break;
                    default:
                        headerValue = EventSetting.settingValueForName("Last-Modified");
                        break;
                }
                Header modifiedHeader = new BasicHeader("If-Modified-Since", headerValue);
                headers.add(modifiedHeader);
            }

            // The API version header is sent on every request, first page or not.
            Header versionHeader = new BasicHeader(ApplicationDelegate.getContext().getString(R.string.versioned_api_header), ApplicationDelegate.getContext().getString(R.string.cc_api_release));
            headers.add(versionHeader);

            CompassHttpClient compassClient = new CompassHttpClient(headers.toArray(new Header[]{}));
            compassClient.get(url, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                    SocialWallModel.this.didStartLoad();
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                    // Only a 200 response is parsed. Any other status that reaches this callback
                    // skips parsing but still ends the load.
                    if (200 == statusCode) {
                        for (Header header : headers) {
                            // The first header whose name matches "Last-Modified", ignoring case,
                            // is saved, and the break stops the search there.
                            if (header.getName().equalsIgnoreCase("Last-Modified")) {
                                switch (modelType) {
                                    case UNFILTERED:
                                        // These values for Last-Modified are different from the filtered Social Wall
                                        EventSetting.saveSettingValueForName(header.getValue(), "unfilteredSocialWallLastModified");
                                        break;
                                    default:
                                        EventSetting.saveSettingValueForName(header.getValue(), "Last-Modified");
                                        break;
                                }
                                break;
                            }
                        }
                        parseFeedsResult(result);
                    }
                    SocialWallModel.this.didFinishLoad();
                }

                @Override
                public void didFinishWithError(HubError error) {
                    // Cached items are loaded only when nothing is held in memory. That load runs
                    // in an AsyncTask, so its items can arrive after didFinishLoad below.
                    if (data.size() == 0) {
                        loadCachedSocialFeeds();
                    }

                    // Paging stops by default on error. The NOT_MODIFIED branch below, or the
                    // cache task's onPostExecute, can turn it back on.
                    setHasMore(false);

                    if (error != null) {
                        // NOT_MODIFIED restores the second-page URL saved by the last first-page
                        // parse. If that value is non-empty, isFirstPage turns false and paging
                        // resumes. If "" was saved because that page had no "next", hasMore stays
                        // false here.
                        if (HubError.HubErrorCode.NOT_MODIFIED == error.getStatusCode()) {
                            switch (modelType) {
                                case UNFILTERED:
                                    urlToNextPage = EventSetting.settingValueForName("unfilteredFeedsSecondPageUrl");
                                    break;
                                default:
                                    urlToNextPage = EventSetting.settingValueForName("secondPageUrl");
                                    break;
                            }
                            // If we are showing the first page then we don't need hasMore... but
                            // if we have a link to the next page, then we have more!
                            if (!isFirstPage()) {
                                setHasMore(true);
                            }
                        }

                        CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + error.getStatusCode() + "  hubError=" + error.getHubErrorMessage());
                    } else {
                        CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                    }

                    SocialWallModel.this.didFinishLoad();
                }
            });
        }
    }

    public void refreshEntityMappings() {
        // The copy lets the background thread iterate without touching the live list.
        // onPostExecute then swaps the whole map's contents in one step.
        final List<FeedItem> snapshot = new ArrayList<FeedItem>(data);
        AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>> task = new AsyncTask<Void,Void,Map<FeedItem,ParsedEntity>>(){
            @Override
            protected Map<FeedItem,ParsedEntity> doInBackground(Void... voids) {
                Map<FeedItem,ParsedEntity> map = new HashMap<FeedItem,ParsedEntity>();
                generateEntityMappings(snapshot, map);
                return map;
            }

            @Override
            protected void onPostExecute(Map<FeedItem,ParsedEntity> newMap) {
                entityMapping.clear();
                entityMapping.putAll(newMap);
            }
        };
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    private void loadCachedSocialFeeds() {
        AsyncTask<Void, Void, List<FeedItem>> task = new AsyncTask<Void, Void, List<FeedItem>>() {
            // Filled on the background thread and merged into entityMapping only in onPostExecute.
            private final Map<FeedItem, ParsedEntity> cachedMapping = new HashMap<FeedItem, ParsedEntity>();

            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                List<FeedItem> items = null;

                // No caching on unfiltered social wall
                switch (modelType) {
                    case UNFILTERED:
                        break;
                    default:
                        items = FeedItem.loadFeedItems();
                        break;
                }

                if (items != null) {
                    generateEntityMappings(items, cachedMapping);
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<FeedItem> items) {
                // Cached items replace the in-memory list, while their mappings are added to the
                // existing map without clearing it.
                if (items != null) {
                    data.clear();
                    data.addAll(items);
                    entityMapping.putAll(cachedMapping);
                }
                // We want the user to always have the ability to pull down ;-)
                setHasMore(true);
            }
        };
        AsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * Passing null writes straight into the live entityMapping.
     */
    final void generateEntityMappings(List<FeedItem> items, Map<FeedItem, ParsedEntity> map) {
        if(map == null)
            map = entityMapping;

        for (FeedItem item : items) {
            generateEntityMapping(item, map);
        }
    }

    private void generateEntityMapping(FeedItem item, Map<FeedItem, ParsedEntity> map) {
        FeedItem.Target target = item.getTarget();
        // Items with no target get no entry, so getParsedEntity and getEntityName return null for
        // them.
        if (target != null) {
            String objectType = target.getObjectType();
            String oid = target.getOid();
            ParsedEntity entity = new ParsedEntity(objectType, oid);
            map.put(item, entity);
        }
    }

    /**
     * The target's object type is capitalized into a class name, for example "session" becomes
     * "Session", and resolved to a table and model class. The result is true only when a stored
     * object of that class has the target's oid.
     */
    public boolean feedItemExists(FeedItem item) {
        boolean retVal = false;
        FeedItem.Target target = item.getTarget();
        if (target != null) {
            String objectType = target.getObjectType();
            String oid = target.getOid();
            String tableName = EntityMetadata.tableNameForClassName(StringUtils.capitalize(objectType));
            Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName);
            if (modelClass != null) {
                SyncObject object = SyncObject.findFirstByOid(modelClass, oid);
                if (object != null) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    protected String getEntityName(FeedItem item) {
        ParsedEntity entity = entityMapping.get(item);
        return entity != null ? entity.getName() : null;
    }

    private String getFetchSocialFeedsUrl() {
        String url = null;

        // Later pages use the stored "next" URL exactly as the server gave it.
        if (!isFirstPage()) {
            url = urlToNextPage;
        } else {
            Event selectedEvent = Event.getSelectedEvent();

            if (selectedEvent == null) {
                url = null;
            } else {
                String feeds = selectedEvent.getFeeds();

                if (feeds == null) {
                    url = null;
                } else {
                    try {
                        JSONObject jsonFeeds = JSONObjectInstrumentation.init(feeds);

                        // Signed-in users get the "user" URL template with ":user_oid" replaced by
                        // the current user's oid; others get the "common" URL. A missing key
                        // throws JSONException, which leaves the URL null so no request is made.
                        if (AuthenticationHelper.isAuthenticated()) {
                            String getSocialFeedsUrl = jsonFeeds.getString("user");
                            User user = User.getInstance();
                            url = getSocialFeedsUrl.replace(":user_oid", user.getOid());
                        } else {
                            url = jsonFeeds.getString("common");
                        }

                        // "/all" is added only to first-page URLs, because later pages come from
                        // the server's "next" value.
                        if(modelType == Type.UNFILTERED)
                            url += "/all";

                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "getFetchSocialFeedUrl", "Unable to parse feeds " + feeds);
                        url = null;
                    }

                }
            }
        }
        return url;
    }

    private void parseFeedsResult(Object result) {

        // Results that are not a JSONObject are ignored, leaving data and hasMore unchanged.
        if ((result != null) && (result instanceof JSONObject)) {
            JSONObject jsonResult = null;

            try {
                // On the first page, stored rows of this type are deleted and the in-memory list
                // is cleared before new items are added. If the delete throws DatabaseException,
                // the table is created instead and the list is not cleared, since the clear comes
                // after the delete inside the try.
                if (isFirstPage()) {
                    try {
                        switch (modelType) {
                            case UNFILTERED:
                                FeedItem.deleteAllUnfilteredFeeds();
                                break;
                            default:
                                FeedItem.deleteAllFilteredFeeds();
                                break;
                        }
                        getData().clear();
                    } catch (DatabaseException e) {
                        DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper();
                        databaseQueryHelper.createFeedItemTable(modelType == Type.UNFILTERED ? "unfiltered_feed_items" : "feed_items");
                    }
                }

                jsonResult = (JSONObject) result;
                JSONArray items = jsonResult.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    FeedItem item = new FeedItem(items.getJSONObject(i));
                    try {
                        // An item equal to one already held is removed and added again, so it
                        // moves to the end of the list instead of appearing twice.
                        if(getData().contains(item)){
                            data.remove(item);
                        }
                        data.add(item);
                        generateEntityMapping(item, entityMapping);
                        // Only first-page items are saved to the database. A failure on one item
                        // is logged, and the loop goes on to the next.
                        if (isFirstPage()) {
                            item.save(modelType);
                        }
                    } catch (Exception e) {
                        CCLogger.warn(TAG, "parseFeedsResult", "Unable to save feed item " + item);
                    }
                }

                // A missing or null "next" ends paging; the first page then stores "".
                boolean hasNext = !jsonResult.isNull("next");
                String next = hasNext ? jsonResult.optString("next") : "";

                // The first page saves its "next" value, or "", under this type's setting so the
                // NOT_MODIFIED path can restore it later.
                if (isFirstPage()) {
                    switch (modelType) {
                        case UNFILTERED:
                            EventSetting.saveSettingValueForName(next, "unfilteredFeedsSecondPageUrl");
                            break;
                        default:
                            EventSetting.saveSettingValueForName(next, "secondPageUrl");
                            break;
                    }
                }

                // Storing the "next" URL makes isFirstPage false, so the following
                // loadWithMore(true) fetches that page.
                if (hasNext) {
                    urlToNextPage = next;
                    setHasMore(true);
                } else {
                    // A response without a usable "next" ends paging.
                    setHasMore(false);
                }
            } catch (JSONException e) {
                // Items added before the parse error stay in data, and hasMore keeps its earlier
                // value.
                CCLogger.warn(TAG, "parseFeedsResult", "Unable to parse result " + result);
            }
        }
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * True for both null and empty, which covers the "" that a page without "next" saves.
     */
    private boolean isFirstPage() {
        return StringUtility.isNullOrEmpty(urlToNextPage);
    }

    public Type getModelType() {
        return modelType;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        in.readList(data, FeedItem.class.getClassLoader());
        setHasMore(in.readInt() == 1);
        urlToNextPage = in.readString();
        readEntityMapping(in);
        int feedType = in.readInt();
        modelType = Type.valueOf(feedType);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeList(data);
        out.writeInt(hasMore() ? 1 : 0);
        out.writeString(urlToNextPage);
        writeEntityMapping(out, flags);
        out.writeInt(modelType.value());
    }

    private void readEntityMapping(Parcel in) {
        // Cleared first, then rebuilt from a count followed by that many key and value pairs,
        // matching writeEntityMapping.
        entityMapping.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            FeedItem feedItem = in.readParcelable(FeedItem.class.getClassLoader());
            ParsedEntity parsedEntity = in.readParcelable(ParsedEntity.class.getClassLoader());
            entityMapping.put(feedItem, parsedEntity);
        }
    }

    private void writeEntityMapping(Parcel out, int flags) {
        // The count is written first so readEntityMapping knows how many key and value pairs
        // follow.
        out.writeInt(entityMapping.size());
        for (FeedItem key : entityMapping.keySet()) {
            out.writeParcelable(key, flags);
            out.writeParcelable(entityMapping.get(key), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Type Enum values for Social Wall variets.
     */
    public static enum Type {
        /**
         * These ints are what writeToParcel stores and valueOf(int) reads back.
         */
        FILTERED(0), UNFILTERED(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * 0 maps to FILTERED; every other value, including 1 or an unknown value such as 5, maps
         * to UNFILTERED.
         */
        public static Type valueOf(int value) {
            switch (value) {
                case 0:
                    return FILTERED;
                case 1:
                default:
                    return UNFILTERED;
            }
        }
    }
}
