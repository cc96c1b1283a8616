package com.pelnenix.bearing.client.eventguide.myschedule;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide flag telling the schedule screens that My Schedule changed and should be reloaded.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    private final AtomicBoolean updated = new AtomicBoolean(false);

    private MyScheduleUpdateStatus() {
    }

    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    public boolean isUpdated() {
        return updated.get();
    }

    public void setUpdated(boolean isUpdated) {
        updated.set(isUpdated);
    }
}
