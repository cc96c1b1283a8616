package com.pelnenix.bearing.client.util.db;

/**
 * A handle naming one particular database, for lookups that must not go to the database chosen
 * by a model's annotation (see client.annotation.DBContext for that choice).
 */
public abstract class DBContext {

    /**
     * The database of one event, whether or not it is the selected event.
     */
    public static class EventDb extends DBContext {
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        public String getEventOid() {
            return eventOid;
        }

        @Override
        public String toString() {
            return "EventDb " + eventOid;
        }
    }
}
