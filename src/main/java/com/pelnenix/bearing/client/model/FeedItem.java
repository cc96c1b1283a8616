package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the event's social wall, as the feed service sends it (an activity stream entry):
 * <pre>
 * {"oid": "...", "published": "2015-07-14T09:30:00Z",
 *  "actor":  {"oid", "ident", "displayName", "image": {"url"}},
 *  "object": {"objectType": "tweet"|"instagram"|"flickr"|"note"|"photo", "content",
 *             "image": {"url"}, "likes": {"url", "totalItems", "includesYou"}},
 *  "target": {"objectType": "activity"|"event"|..., "oid"}}
 * </pre>
 * Tweets, Instagram and Flickr posts are social wall items; notes and photos attendees share in the
 * event are event posts, which can be liked through the likes url.
 *
 * The first page of each wall is cached in the event database, one row per item (oid, published,
 * updated_at, item_json): the filtered wall in feed_items, the unfiltered one in
 * unfiltered_feed_items. A like that could not be sent is queued for up-sync by table and oid.
 */
public class FeedItem implements Parcelable, IUpSyncable {
    private static final String TAG = FeedItem.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_QUICK_COMPASS;

    public static final String  FILTERED_TABLE = "feed_items",
                                UNFILTERED_TABLE = "unfiltered_feed_items";

    private static final String COL_OID = "oid",
                                COL_PUBLISHED = "published",
                                COL_UPDATED_AT = "updated_at",
                                COL_ITEM_JSON = "item_json";

    /**
     * The kinds of object a feed item carries; the JSON holds the lower-case name.
     */
    public enum ObjectType {
        TWEET,
        INSTAGRAM,
        FLICKR,
        NOTE,
        PHOTO;

        /**
         * The type named by the JSON objectType, ignoring case; null for any other.
         */
        static ObjectType fromString(String objectType) {
            for (ObjectType type : values()) {
                if (type.name().equalsIgnoreCase(objectType)) {
                    return type;
                }
            }
            return null;
        }
    }

    private JSONObject item;
    private Date updatedAt;

    public FeedItem(JSONObject item) {
        this.item = (item != null) ? item : new JSONObject();
    }

    public FeedItem(Parcel in) {
        this(parseJson(in.readString()));
        long updated = in.readLong();
        updatedAt = (updated >= 0) ? new Date(updated) : null;
    }

    private static JSONObject parseJson(String json) {
        JSONObject parsed = null;
        if (json != null) {
            try {
                parsed = new JSONObject(json);
            } catch (JSONException e) {
                CCLogger.error(TAG, "parseJson", "feed item does not parse: " + json);
            }
        }
        return parsed;
    }

    //region Item

    public String getOid() {
        String oid = item.optString("oid", null);
        return !StringUtility.isNullOrEmpty(oid) ? oid : null;
    }

    /**
     * When the item was posted, or null when it carries no readable date.
     */
    public Date getPublished() {
        return DateUtility.stringToDate(item.optString("published", null));
    }

    public Actor getActor() {
        JSONObject actor = item.optJSONObject("actor");
        return actor != null ? new Actor(actor) : null;
    }

    public FeedItemObject getObject() {
        JSONObject object = item.optJSONObject("object");
        return object != null ? new FeedItemObject(object) : null;
    }

    public Target getTarget() {
        JSONObject target = item.optJSONObject("target");
        return target != null ? new Target(target) : null;
    }

    /**
     * A post from an outside network (Twitter, Instagram, Flickr).
     */
    public boolean isSocialWallItem() {
        FeedItemObject object = getObject();
        ObjectType type = object != null ? object.getObjectType() : null;
        return type == ObjectType.TWEET || type == ObjectType.INSTAGRAM || type == ObjectType.FLICKR;
    }

    /**
     * A note or photo an attendee shared in the event.
     */
    public boolean isEventPostItem() {
        FeedItemObject object = getObject();
        ObjectType type = object != null ? object.getObjectType() : null;
        return type == ObjectType.NOTE || type == ObjectType.PHOTO;
    }

    /**
     * Replaces the object's likes with the ones the likes service returned: either the likes
     * object itself or {"likes": {...}}.
     */
    public void setLikes(JSONObject likes) {
        if (likes == null) {
            return;
        }
        JSONObject newLikes = likes.optJSONObject("likes") != null ? likes.optJSONObject("likes") : likes;
        JSONObject object = item.optJSONObject("object");
        if (object != null) {
            try {
                JSONObject oldLikes = object.optJSONObject("likes");
                // The service may leave out the likes url; the known one is kept.
                if (oldLikes != null && !newLikes.has("url") && oldLikes.has("url")) {
                    newLikes.put("url", oldLikes.optString("url"));
                }
                object.put("likes", newLikes);
            } catch (JSONException e) {
                CCLogger.error(TAG, "setLikes", "could not set likes of " + getOid(), e);
            }
        }
    }

    public void setLikesCount(int count) {
        putLikesValue("totalItems", Math.max(count, 0));
    }

    public void setLikesIncludesYou(boolean includesYou) {
        putLikesValue("includesYou", includesYou);
    }

    private void putLikesValue(String key, Object value) {
        JSONObject object = item.optJSONObject("object");
        if (object != null) {
            try {
                JSONObject likes = object.optJSONObject("likes");
                if (likes == null) {
                    likes = new JSONObject();
                    object.put("likes", likes);
                }
                likes.put(key, value);
            } catch (JSONException e) {
                CCLogger.error(TAG, "putLikesValue", String.format("could not set %s of %s", key, getOid()), e);
            }
        }
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    //endregion

    //region Storage

    public static String tableNameForType(SocialWallModel.Type type) {
        return (type == SocialWallModel.Type.UNFILTERED) ? UNFILTERED_TABLE : FILTERED_TABLE;
    }

    public long save(SocialWallModel.Type type) {
        return save(tableNameForType(type));
    }

    /**
     * Stores the item in the given feed table, replacing the row with the same oid.
     *
     * @return the row id, or -1 when the item has no oid or could not be stored.
     */
    public long save(String tableName) {
        long toReturn = -1;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null || getOid() == null) {
            CCLogger.warn(TAG, "save", String.format("cannot save %s in %s", getOid(), tableName));
            return toReturn;
        }

        ContentValues values = new ContentValues();
        values.put(COL_OID, getOid());
        values.put(COL_PUBLISHED, SyncDateHelper.formatForDb(getPublished(), TimeZone.getTimeZone("UTC")));
        values.put(COL_UPDATED_AT, SyncDateHelper.formatForDb(updatedAt, TimeZone.getTimeZone("UTC")));
        values.put(COL_ITEM_JSON, item.toString());
        try {
            toReturn = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            CCLogger.error(TAG, "save", String.format("could not save %s in %s", getOid(), tableName), e);
        }
        return toReturn;
    }

    /**
     * The stored item of the given feed table, or null.
     */
    public static FeedItem findFirstByOid(String oid, String tableName) {
        List<FeedItem> found = query(tableName, COL_OID + " = ?", new String[]{oid});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The cached filtered wall, newest first; null when it cannot be read.
     */
    public static List<FeedItem> loadFeedItems() {
        try {
            return queryOrThrow(FILTERED_TABLE, null, null);
        } catch (DatabaseException e) {
            CCLogger.warn(TAG, "loadFeedItems", e.getMessage());
            return null;
        }
    }

    /**
     * @throws DatabaseException when the table cannot be cleared (e.g. it does not exist yet).
     */
    public static void deleteAllFilteredFeeds() throws DatabaseException {
        deleteOrThrow(FILTERED_TABLE, null, null);
    }

    /**
     * @throws DatabaseException when the table cannot be cleared (e.g. it does not exist yet).
     */
    public static void deleteAllUnfilteredFeeds() throws DatabaseException {
        deleteOrThrow(UNFILTERED_TABLE, null, null);
    }

    /**
     * On sign-out: removes the event posts (which belong to the signed-in user's wall) from the
     * cached filtered wall.
     */
    public static void deleteAllEventShareInFilteredFeeds() {
        for (FeedItem feedItem : query(FILTERED_TABLE, null, null)) {
            if (feedItem.isEventPostItem()) {
                try {
                    deleteOrThrow(FILTERED_TABLE, COL_OID + " = ?", new String[]{feedItem.getOid()});
                } catch (DatabaseException e) {
                    CCLogger.error(TAG, "deleteAllEventShareInFilteredFeeds", e.getMessage());
                }
            }
        }
    }

    /**
     * On sign-out: no cached item of the unfiltered wall is liked by "you" any more.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        for (FeedItem feedItem : query(UNFILTERED_TABLE, null, null)) {
            FeedItemObject object = feedItem.getObject();
            if (object != null && object.getLikesIncludesYou()) {
                feedItem.setLikesIncludesYou(false);
                feedItem.save(UNFILTERED_TABLE);
            }
        }
    }

    private static List<FeedItem> query(String tableName, String where, String[] args) {
        try {
            return queryOrThrow(tableName, where, args);
        } catch (DatabaseException e) {
            if (DEBUG) {
                CCLogger.log(TAG, "query", e.getMessage());
            }
            return new ArrayList<FeedItem>();
        }
    }

    private static List<FeedItem> queryOrThrow(String tableName, String where, String[] args) throws DatabaseException {
        List<FeedItem> toReturn = new ArrayList<FeedItem>();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            throw new DatabaseException("no event database for " + tableName);
        }
        Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[]{COL_ITEM_JSON, COL_UPDATED_AT}, where, args, null, null,
                    COL_PUBLISHED + " DESC", null);
            while (cursor.moveToNext()) {
                JSONObject json = parseJson(cursor.getString(0));
                if (json != null) {
                    FeedItem feedItem = new FeedItem(json);
                    feedItem.setUpdatedAt(SyncDateHelper.getDate(cursor.getString(1), TimeZone.getTimeZone("UTC")));
                    toReturn.add(feedItem);
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("could not read " + tableName, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return toReturn;
    }

    private static void deleteOrThrow(String tableName, String where, String[] args) throws DatabaseException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        if (db == null) {
            throw new DatabaseException("no event database for " + tableName);
        }
        try {
            db.delete(tableName, where, args);
        } catch (SQLException e) {
            throw new DatabaseException("could not delete from " + tableName, e);
        }
    }

    //endregion

    //region IUpSyncable

    /**
     * A like or unlike carries no data besides the access token, which the sender adds.
     */
    @Override
    public JSONObject getSyncable() {
        return new JSONObject();
    }

    /**
     * Takes the likes the service returned.
     */
    @Override
    public void onSyncSuccess(Object response) {
        if (response instanceof JSONObject) {
            setLikes((JSONObject) response);
        }
    }

    //endregion

    //region Nested views of the item JSON

    /**
     * Who posted the item.
     */
    public static class Actor {
        private final JSONObject json;

        Actor(JSONObject json) {
            this.json = json;
        }

        public String getOid() { return json.optString("oid", null); }

        public String getIdent() { return json.optString("ident", null); }

        public String getDisplayName() { return json.optString("displayName", null); }

        /**
         * The avatar url, or null.
         */
        public String getRemoteImage() {
            JSONObject image = json.optJSONObject("image");
            return image != null ? image.optString("url", null) : null;
        }
    }

    /**
     * What was posted.
     */
    public static class FeedItemObject {
        private final JSONObject json;

        FeedItemObject(JSONObject json) {
            this.json = json;
        }

        public ObjectType getObjectType() {
            return ObjectType.fromString(json.optString("objectType", null));
        }

        public String getContent() { return json.optString("content", null); }

        /**
         * The picture url, or null.
         */
        public String getRemoteImage() {
            JSONObject image = json.optJSONObject("image");
            return image != null ? image.optString("url", null) : null;
        }

        public boolean imageExist() {
            return !StringUtility.isNullOrEmpty(getRemoteImage());
        }

        /**
         * The url to post (like) or delete (unlike) a like at; null when the object cannot be liked.
         */
        public String getLikesUrl() {
            JSONObject likes = json.optJSONObject("likes");
            return likes != null ? likes.optString("url", null) : null;
        }

        public boolean getLikesIncludesYou() {
            JSONObject likes = json.optJSONObject("likes");
            return likes != null && likes.optBoolean("includesYou");
        }

        public int getLikesTotalCount() {
            JSONObject likes = json.optJSONObject("likes");
            return likes != null ? likes.optInt("totalItems") : 0;
        }
    }

    /**
     * Where the item was posted: an entity of the event, named by its model name and oid.
     */
    public static class Target {
        private final JSONObject json;

        Target(JSONObject json) {
            this.json = json;
        }

        public String getObjectType() { return json.optString("objectType", null); }

        public String getOid() { return json.optString("oid", null); }
    }

    //endregion

    /**
     * Two items are equal when they have the same oid.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FeedItem)) {
            return false;
        }
        String oid = getOid();
        return oid != null && oid.equals(((FeedItem) object).getOid());
    }

    @Override
    public int hashCode() {
        String oid = getOid();
        return oid != null ? oid.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "FeedItem oid=" + getOid();
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item.toString());
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1);
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    //endregion
}
