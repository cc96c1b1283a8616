package com.pelnenix.util.analytics;

/**
 * What a tracked analytics event records. toString gives the name sent with the event.
 */
public enum TrackedActionType {
    APP_PAGE_VIEWED("app_page_viewed"),
    EVENT_PAGE_VIEWED("event_page_viewed"),
    EVENT_DOWNLOADED("event_downloaded"),
    EVENT_BOOKMARK_CREATED("event_bookmark_created"),
    EVENT_BEACON_TRIGGERED("event_beacon_triggered"),
    EVENT_CONTACT_ACCEPTED("event_contact_accepted"),
    EVENT_CONTACT_IGNORED("event_contact_ignored"),
    EVENT_CONTACT_SHARED("event_contact_shared");

    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
