package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the organizations table (exhibitors, sponsors). Its display name is the
 * organization_name column. An organization that gathers leads names the survey its staff fill in
 * for each scanned lead.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements IContact {

    public static final String  ORGANIZATION_NAME = "organization_name",
                                LEAD_RETRIEVAL_SURVEY_OID = "lead_retrieval_survey_oid";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(ORGANIZATION_NAME, String.class);
        toReturn.put(LEAD_RETRIEVAL_SURVEY_OID, String.class);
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

    public String getOrganizationName() { return getAsString(ORGANIZATION_NAME); }
    public void setOrganizationName(String name) { put(ORGANIZATION_NAME, name); }

    public String getLeadRetrievalSurveyOid() { return getAsString(LEAD_RETRIEVAL_SURVEY_OID); }
    public void setLeadRetrievalSurveyOid(String surveyOid) { put(LEAD_RETRIEVAL_SURVEY_OID, surveyOid); }

    /**
     * Organizations are published by the event, so sharing one never needs its consent.
     */
    @Override
    public IContact.ProfileVisibility getProfileVisibility() {
        return IContact.ProfileVisibility.PUBLIC;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", ORGANIZATION_NAME);
    }
}
