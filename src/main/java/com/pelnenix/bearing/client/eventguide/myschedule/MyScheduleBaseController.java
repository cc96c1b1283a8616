/*
 * Base activity for the schedule screens that keeps the active event across restarts and holds the
 * invitations being edited. onCreate passes the saved state and the launching intent to
 * ActiveEventHelper, with this activity as the context, and onSaveInstanceState passes the
 * outgoing bundle back. The event field is therefore set and read through the getter and setter at
 * the bottom. Subclasses call initInviteesList to fill the invitation map from the "schedule_item"
 * extra, and removeInvitation drops entries by oid.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MyScheduleBaseController extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext,
                                                                                      InvitationListContainer {
    protected Event event;
    /**
     * getInvitations returns this same instance, so callers read and change the live map. Its keys
     * are the oids that removeInvitation deletes by.
     */
    protected Map<String, JSONObject> invitations = new HashMap<String, JSONObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. savedInstanceState is null on a first launch, which leaves
        // the intent as the other source handed to the helper.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mirrors initActiveEvent in onCreate, so a recreated activity can get the same event back
        // from the bundle.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Map<String, JSONObject> getInvitations() {
        return invitations;
    }

    @Override
    public void removeInvitation(String oid) {
        invitations.remove(oid);
    }

    /**
     * putAll replaces any entry whose key already exists, so calling this twice does not duplicate
     * invitees. Nothing is added when the extra holds no item. MyScheduleItemController calls this
     * from a background task.
     */
    protected void initInviteesList() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        ScheduleItem scheduleItem = extras.getParcelable("schedule_item");
        if (scheduleItem != null) {
            invitations.putAll(scheduleItem.getInvitees());
        }
    }

    //region interface implementation
    @Override
    public Event getActiveEvent() {
        return this.event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    //endregion
}
