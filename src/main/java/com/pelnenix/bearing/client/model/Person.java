package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the people table: a speaker or other person the event publishes. Presenters link
 * people to activities. The organization is either named directly or referenced by oid.
 */
@DatabaseTable(tableName = "people")
public class Person extends SyncObject implements IContact {

    public static final String  DISPLAY_NAME = "display_name",
                                FIRST_NAME = "first_name",
                                LAST_NAME = "last_name",
                                SUFFIX = "suffix",
                                TITLE = "title",
                                ORGANIZATION_NAME = "organization_name",
                                ORGANIZATION_OID = "organization_oid";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(DISPLAY_NAME, String.class);
        toReturn.put(FIRST_NAME, String.class);
        toReturn.put(LAST_NAME, String.class);
        toReturn.put(SUFFIX, String.class);
        toReturn.put(TITLE, String.class);
        toReturn.put(ORGANIZATION_NAME, String.class);
        toReturn.put(ORGANIZATION_OID, String.class);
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

    public String getDisplayName() { return getAsString(DISPLAY_NAME); }
    public void setDisplayName(String displayName) { put(DISPLAY_NAME, displayName); }

    public String getFirstName() { return getAsString(FIRST_NAME); }
    public void setFirstName(String firstName) { put(FIRST_NAME, firstName); }

    public String getLastName() { return getAsString(LAST_NAME); }
    public void setLastName(String lastName) { put(LAST_NAME, lastName); }

    public String getSuffix() { return getAsString(SUFFIX); }
    public void setSuffix(String suffix) { put(SUFFIX, suffix); }

    public String getTitle() { return getAsString(TITLE); }
    public void setTitle(String title) { put(TITLE, title); }

    public String getOrganizationName() { return getAsString(ORGANIZATION_NAME); }
    public void setOrganizationName(String organizationName) { put(ORGANIZATION_NAME, organizationName); }

    public String getOrganizationOid() { return getAsString(ORGANIZATION_OID); }
    public void setOrganizationOid(String organizationOid) { put(ORGANIZATION_OID, organizationOid); }

    /**
     * The name shown for the person, built by the same rules as for contacts: a stored display
     * name that differs from "First Last" wins, otherwise "First Last", otherwise whichever part
     * exists.
     */
    public String displayName() {
        return ContactablePerson.generateDisplayName(getFirstName(), getLastName(), getDisplayName());
    }

    /**
     * People are published by the event, so sharing one never needs their consent.
     */
    @Override
    public IContact.ProfileVisibility getProfileVisibility() {
        return IContact.ProfileVisibility.PUBLIC;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", DISPLAY_NAME, FIRST_NAME, LAST_NAME);
    }
}
