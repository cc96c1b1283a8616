package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One row of the surveys table. A survey is either a live poll or a standard questionnaire
 * (survey_type holds the SurveyType name) and is known to the survey service by its external_id.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    public static final String  NAME = "name",
                                SURVEY_TYPE = "survey_type",
                                EXTERNAL_ID = "external_id";

    /**
     * Values of the survey_type column, stored as the constant name.
     */
    public enum SurveyType {
        POLLING,
        STANDARD
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put(NAME, String.class);
        toReturn.put(SURVEY_TYPE, String.class);
        toReturn.put(EXTERNAL_ID, String.class);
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

    public String getName() { return getAsString(NAME); }
    public void setName(String name) { put(NAME, name); }

    public String getSurveyType() { return getAsString(SURVEY_TYPE); }
    public void setSurveyType(SurveyType surveyType) { put(SURVEY_TYPE, surveyType == null ? null : surveyType.name()); }

    public String getExternalId() { return getAsString(EXTERNAL_ID); }
    public void setExternalId(String externalId) { put(EXTERNAL_ID, externalId); }

    @Override
    public String toString() {
        return getFormattedValues("oid", NAME, SURVEY_TYPE, EXTERNAL_ID);
    }
}
