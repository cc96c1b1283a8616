package com.pelnenix.util.analytics;

/**
 * Names of the parameters sent with a tracked action. toString gives the parameter name.
 */
public enum TrackedParameterType {
    VIEW_TITLE("view_title"),
    VIEW_TYPE_LIST("list"),
    TYPE("type"),
    ENTITY_RECORD_OID("entity_record_oid");

    private final String value;

    TrackedParameterType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
