package com.pelnenix.bearing.client.eventguide.detail;

/**
 * Runs after a session was removed from the schedule from its detail; does what
 * {@link ScheduleTask} does after an add.
 */
class UnscheduleTask extends ScheduleTask {

    UnscheduleTask(UnscheduleClickListener listener) {
        super(listener.fragment);
    }
}
