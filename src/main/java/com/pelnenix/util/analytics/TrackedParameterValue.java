package com.pelnenix.util.analytics;

/**
 * Fixed parameter values of tracked actions. toString gives the value sent.
 */
public enum TrackedParameterValue {
    AUTH_ACTION_IGNORE("ignore"),
    AUTH_ACTION_SIGN_UP("sign_up"),
    EVENT_SCHEDULE_ITEM_ACTION_CREATED("created"),
    EVENT_SCHEDULE_ITEM_ACTION_CANCELED("canceled"),
    EVENT_SCHEDULE_ITEM_TYPE_ENTITY("entity");

    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
