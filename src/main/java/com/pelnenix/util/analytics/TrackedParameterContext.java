package com.pelnenix.util.analytics;

/**
 * Where in the app a tracked action happened. toString gives the context name, which is also
 * the value of the "context" query parameter that CompassUriBuilder.addContext appends to URLs.
 */
public enum TrackedParameterContext {
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_LIST("list"),
    ACTION_CONTEXT_HOME("home"),
    ACTION_CONTEXT_EVENT_GUIDE("event_guide"),
    ACTION_CONTEXT_MY_CONTACTS("my_contacts");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
