package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;

import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Builder for objects the user can put on their schedule, such as sessions. Tells the detail
 * screen which schedule action (add, remove, check in, ...) the user can take next.
 */
public abstract class SchedulableLayoutBuilder extends DetailLayoutBuilder {

    protected SchedulableLayoutBuilder() {
        super();
    }

    protected SchedulableLayoutBuilder(Parcel in) {
        super(in);
    }

    /**
     * @return the next schedule action for the loaded object; reads the database.
     */
    public AvailableAction getNextAvailableAction() {
        SyncObject object = getModelObject();
        if (object == null) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        return new MyScheduleHandler().getNextAvailableUserAction(object.getTableName(), object.getOid());
    }
}
