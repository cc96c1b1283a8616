package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * One row of the presenters table: links a person to an activity they present, ordered within the
 * activity by sort_order_key.
 */
@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject implements IContact {

    public static final String  ACTIVITY_OID = "activity_oid",
                                PERSON_OID = "person_oid",
                                SORT_ORDER_KEY = "sort_order_key";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ACTIVITY_OID, String.class);
        toReturn.put(PERSON_OID, String.class);
        toReturn.put(SORT_ORDER_KEY, String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getActivityOid() { return getAsString(ACTIVITY_OID); }
    public void setActivityOid(String activityOid) { put(ACTIVITY_OID, activityOid); }

    public String getPersonOid() { return getAsString(PERSON_OID); }
    public void setPersonOid(String personOid) { put(PERSON_OID, personOid); }

    public String getSortOrderKey() { return getAsString(SORT_ORDER_KEY); }
    public void setSortOrderKey(String sortOrderKey) { put(SORT_ORDER_KEY, sortOrderKey); }

    /**
     * The activity's first presenter in sort_order_key order, or null when it has none.
     */
    public static Presenter getFirstPresenterByActivity(String activityOid) {
        List<Presenter> presenters = findByCriteria(Presenter.class, ACTIVITY_OID + " = ?", new String[]{activityOid},
                SORT_ORDER_KEY + " ASC");
        return (presenters == null || presenters.isEmpty()) ? null : presenters.get(0);
    }

    /**
     * Presenters are published by the event, so sharing one never needs their consent.
     */
    @Override
    public IContact.ProfileVisibility getProfileVisibility() {
        return IContact.ProfileVisibility.PUBLIC;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ACTIVITY_OID, PERSON_OID);
    }
}
