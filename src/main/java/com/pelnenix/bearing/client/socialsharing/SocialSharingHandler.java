package com.pelnenix.bearing.client.socialsharing;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

/**
 * Helpers for shared items on the social wall and in notes: whether the selected event allows
 * sharing, the nx urls that open a shared item, and the name a shared item is shown with.
 */
public final class SocialSharingHandler {

    private static final String TAG = SocialSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;

    private SocialSharingHandler() {
    }

    /**
     * True when the selected event allows neither sharing inside the event nor to outside
     * networks, or no event is selected.
     */
    public static boolean isSharingDisabled() {
        return !Event.isFeatureEnabled(Event.Feature.INTERNAL_SHARING)
                && !Event.isFeatureEnabled(Event.Feature.EXTERNAL_SHARING);
    }

    /**
     * The nx url of the detail page of a record, e.g. nx://detail?tableName=attendees&oid=1, or
     * null when the table or oid is missing.
     */
    public static String getNxUrlForContext(String tableName, String oid) {
        if (StringUtility.isNullOrEmpty(tableName) || StringUtility.isNullOrEmpty(oid)) {
            return null;
        }

        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", tableName);
        builder.appendQueryParameter("oid", oid);
        String url = builder.toString();

        if (DEBUG) {
            CCLogger.log(TAG, "getNxUrlForContext", String.format("url = %s", url));
        }
        return url;
    }

    /**
     * The nx url of a note, which is kept as a compass item.
     */
    public static String getNxUrlForNote(String compassItemOid) {
        return getNxUrlForContext("compass_items", compassItemOid);
    }

    /**
     * The name a shared item is shown with. type is the item's model class name, e.g.
     * "Activity". Null when the type or the record is not known.
     */
    public static String getSharedItemName(String type, String oid) {
        String tableName = EntityMetadata.tableNameForClassName(type);
        Class<? extends SyncObject> clazz = (tableName != null) ? EntityMetadata.modelClassForTableName(tableName) : null;
        if (clazz == null) {
            return null;
        }

        SyncObject item = SyncObject.findFirstByOid(clazz, oid);
        String name = null;
        if (item instanceof Organization) {
            name = ((Organization) item).getOrganizationName();
        } else if (item instanceof Person) {
            name = ((Person) item).displayName();
        } else if (item instanceof ContactablePerson) {
            name = ((ContactablePerson) item).displayName();
        } else if (item != null) {
            name = item.getAsString("name");
        }

        if (DEBUG) {
            CCLogger.log(TAG, "getSharedItemName", String.format("type = %s, oid = %s, name = %s", type, oid, name));
        }
        return name;
    }
}
