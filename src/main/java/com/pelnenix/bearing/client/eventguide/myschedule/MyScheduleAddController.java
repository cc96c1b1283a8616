/*
 * Builds the appointment form in code and keeps start and end in two calendars set to the event's
 * time zone. On save it writes the item through MyScheduleHandler on a background thread.
 * Invitations live in the inherited invitations map, keyed by attendee oid: invite adds a pending
 * one, showInvitees redraws them, and sendInvitations posts those without an oid once the item is
 * saved. The attendee search runs through invitationListModel, whose finished loads reach
 * showMatches via matchesDelegate. Times, texts and invitations survive recreation through the
 * saved instance state.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an appointment to My Schedule, or edits one passed as the "schedule_item" extra. The
 * "startDateTime" extra (millis) gives the start of a new appointment, which lasts an hour unless
 * changed. Where the event has attendee appointments, attendees found by a search of the attendee
 * list are invited to it, and the invitations are listed with their state. Also offers the static
 * add and delete of a session used by the schedule list.
 */
public class MyScheduleAddController extends MyScheduleBaseController {
    private static final String TAG = MyScheduleAddController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_APPOINTMENTS;

    private static final String STATE_START = "start";
    private static final String STATE_END = "end";
    private static final String STATE_NAME = "name";
    private static final String STATE_LOCATION = "location";
    /**
     * Invitations are saved as two parallel lists, oids and JSON strings, which are matched by
     * index on restore.
     */
    private static final String STATE_INVITEE_KEYS = "invitee_keys";
    private static final String STATE_INVITEE_VALUES = "invitee_values";
    /**
     * One hour in milliseconds, the default length of an appointment.
     */
    private static final long ONE_HOUR = 60L * 60L * 1000L;

    /**
     * The item being edited, or null when adding; save and onCreate branch on this.
     */
    private ScheduleItem scheduleItem;
    private EditText nameField;
    private EditText locationField;
    private Button startButton;
    private Button endButton;
    /**
     * Both calendars get the event's zone in onCreate, so the pickers and buttons work in
     * event-local time.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private LinearLayout inviteesView;
    private EditText inviteField;
    private LinearLayout matchesView;
    private final InvitationListModel invitationListModel = new InvitationListModel();
    /** The search the last attendee load ran, or null. */
    private String loadedQuery;
    /** Held here: the model keeps its delegates weakly. */
    private final IModelDelegate matchesDelegate = new IModelDelegate() {
        @Override
        public void modelDidChange(IModel model) {
        }

        @Override
        public void modelDidStartLoad(IModel model) {
        }

        @Override
        public void modelDidFinishLoad(IModel model) {
            // Only a finished load matters. showMatches either draws the result or reruns the
            // search if the text changed meanwhile.
            showMatches();
        }

        @Override
        public void modelDidFailLoadWithError(IModel model, String error) {
        }

        @Override
        public void modelDidCancelLoad(IModel model) {
        }

        @Override
        public IModel getModel() {
            return invitationListModel;
        }
    };

    /**
     * Adds the session with the given activity oid to My Schedule. Does database and network work,
     * so call it off the main thread.
     */
    public static void addMyScheduleItem(String oid) {
        if (DEBUG) CCLogger.log(TAG, "addMyScheduleItem", "oid = " + oid);
        // My Schedule is flagged as updated only when the add returns a non-null result.
        if (MyScheduleHandler.addToSchedule("activities", oid) != null) {
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    /**
     * Removes the session with the given activity oid from My Schedule. Does database and network
     * work, so call it off the main thread.
     */
    public static void deleteMyScheduleItem(String oid) {
        if (DEBUG) CCLogger.log(TAG, "deleteMyScheduleItem", "oid = " + oid);
        // Flags the update only when the removal reports success.
        if (MyScheduleHandler.removeFromSchedule("activities", oid)) {
            MyScheduleUpdateStatus.getInstance().setUpdated(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();

        // Set before any field is read or formatted, so pickers and buttons see the event's local
        // time.
        TimeZone timeZone = getEventTimeZone();
        start.setTimeZone(timeZone);
        end.setTimeZone(timeZone);

        Bundle extras = getIntent().getExtras();
        // A parcelled item means edit mode; without one the screen adds a new appointment.
        scheduleItem = extras != null ? (ScheduleItem) extras.getParcelable("schedule_item") : null;
        if (scheduleItem != null) {
            initInviteesList();
        }

        // Saved state takes precedence over the item and the extras, so edits made before
        // recreation are kept.
        if (savedInstanceState != null) {
            start.setTimeInMillis(savedInstanceState.getLong(STATE_START));
            end.setTimeInMillis(savedInstanceState.getLong(STATE_END));
            ArrayList<String> keys = savedInstanceState.getStringArrayList(STATE_INVITEE_KEYS);
            ArrayList<String> values = savedInstanceState.getStringArrayList(STATE_INVITEE_VALUES);
            if (keys != null && values != null) {
                // Pairs keys and values by index up to the shorter list. A value that no longer
                // parses is logged and skipped instead of ending the restore.
                for (int i = 0; i < keys.size() && i < values.size(); i++) {
                    try {
                        invitations.put(keys.get(i), new JSONObject(values.get(i)));
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "onCreate", "could not restore " + keys.get(i), e);
                    }
                }
            }
        } else if (scheduleItem != null) {
            Date itemStart = scheduleItem.getDate("start_datetime", timeZone);
            Date itemEnd = scheduleItem.getDate("end_datetime", timeZone);
            // A missing start falls back to now, and a missing end to one hour after the start;
            // e.g. a start of 09:00 with no end gives 10:00.
            start.setTime(itemStart != null ? itemStart : new Date());
            end.setTimeInMillis(itemEnd != null ? itemEnd.getTime() : start.getTimeInMillis() + ONE_HOUR);
        } else {
            // A new appointment starts at the startDateTime extra, or now if absent, and ends one
            // hour later.
            long startMillis = extras != null ? extras.getLong("startDateTime", System.currentTimeMillis()) : System.currentTimeMillis();
            start.setTimeInMillis(startMillis);
            end.setTimeInMillis(startMillis + ONE_HOUR);
        }

        // buildForm fills name and location from the item. The restored text must be set after it
        // so that the user's edits replace those values.
        buildForm();
        if (savedInstanceState != null) {
            nameField.setText(savedInstanceState.getString(STATE_NAME));
            locationField.setText(savedInstanceState.getString(STATE_LOCATION));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_START, start.getTimeInMillis());
        outState.putLong(STATE_END, end.getTimeInMillis());
        outState.putString(STATE_NAME, nameField.getText().toString());
        outState.putString(STATE_LOCATION, locationField.getText().toString());
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        // A Bundle cannot hold a JSONObject, so each invitation is stored as its JSON string
        // beside its oid.
        for (Map.Entry<String, JSONObject> invitation : invitations.entrySet()) {
            keys.add(invitation.getKey());
            values.add(invitation.getValue().toString());
        }
        outState.putStringArrayList(STATE_INVITEE_KEYS, keys);
        outState.putStringArrayList(STATE_INVITEE_VALUES, values);
    }

    private void buildForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_standard);
        form.setPadding(padding, padding, padding, padding);

        nameField = new EditText(this);
        nameField.setHint(com.pelnenix.bearing.R.string.appointment_name_hint);
        form.addView(nameField);

        locationField = new EditText(this);
        locationField.setHint(com.pelnenix.bearing.R.string.appointment_location_hint);
        form.addView(locationField);

        // The invitee section exists only when the event has attendee appointments; otherwise
        // inviteesView, inviteField and matchesView stay null.
        if (event != null && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            buildInvitees(form);
        }

        if (scheduleItem != null) {
            nameField.setText(scheduleItem.getAsString("name"));
            locationField.setText(scheduleItem.getAsString("location"));
        }

        startButton = new Button(this);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(start, true);
            }
        });
        form.addView(startButton);

        endButton = new Button(this);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDateTime(end, false);
            }
        });
        form.addView(endButton);

        Button saveButton = new Button(this);
        saveButton.setText(com.pelnenix.bearing.R.string.appointment_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        form.addView(saveButton);

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        if (container != null) {
            // The form goes inside the layout's container when one exists; otherwise it becomes
            // the whole content view.
            container.addView(form);
        } else {
            setContentView(form);
        }
        // Needs both time buttons in place, so it runs after they are added.
        updateTimeButtons();
    }

    private void buildInvitees(LinearLayout form) {
        inviteesView = new LinearLayout(this);
        inviteesView.setOrientation(LinearLayout.VERTICAL);
        form.addView(inviteesView);
        // Shows invitations that were restored or loaded before the form was built.
        showInvitees();

        inviteField = new EditText(this);
        inviteField.setHint(com.pelnenix.bearing.R.string.appointment_invite_hint);
        inviteField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the search, including the clear done by invite, which empties
                // the matches.
                searchAttendees();
            }
        });
        form.addView(inviteField);

        matchesView = new LinearLayout(this);
        matchesView.setOrientation(LinearLayout.VERTICAL);
        form.addView(matchesView);
        // Registered after matchesView exists, since showMatches writes into it.
        invitationListModel.addDelegate(matchesDelegate);
    }

    /**
     * Looks up the attendees matching the invite field, leaving out those already invited. A
     * search typed while one loads runs when that one is done.
     */
    private void searchAttendees() {
        String query = inviteField.getText().toString().trim();
        // An empty query clears the matches and forgets loadedQuery. A load that finishes later
        // then leads showMatches back here instead of drawing it.
        if (query.length() == 0) {
            loadedQuery = null;
            matchesView.removeAllViews();
        } else if (!invitationListModel.isLoading()) {
            loadedQuery = query;
            invitationListModel.setQuery(query);
            // Attendees invited so far are left out of the results, taken from the map at search
            // time.
            invitationListModel.setExclusions(new ArrayList<String>(invitations.keySet()));
            invitationListModel.loadWithMore(false);
        }
    }

    private void showMatches() {
        // A result for text that no longer matches the field is not drawn; a search for the
        // current text starts instead.
        if (loadedQuery == null || !loadedQuery.equals(inviteField.getText().toString().trim())) {
            searchAttendees();
            return;
        }
        matchesView.removeAllViews();
        for (int i = 0; i < invitationListModel.getCount(); i++) {
            Object match = invitationListModel.getItem(i);
            if (match instanceof JSONObject) {
                // Only JSON rows become matches, and tapping one invites that attendee's oid.
                final String attendeeOid = ((JSONObject) match).optString("oid");
                TextView row = new TextView(this);
                row.setText(((JSONObject) match).optString("ordered_display_name"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite(attendeeOid);
                    }
                });
                matchesView.addView(row);
            }
        }
    }

    private void invite(String attendeeOid) {
        JSONObject invitation = new JSONObject();
        try {
            invitation.put(ScheduleItemInvitee.ATTENDEE_OID, attendeeOid);
            // New invitations start pending and carry no oid; sendInvitations relies on the
            // missing oid to pick them out.
            invitation.put(ScheduleItemInvitee.STATE, ScheduleItemInvitee.State.PENDING.getValue());
        } catch (JSONException e) {
            CCLogger.error(TAG, "invite", "could not invite " + attendeeOid, e);
            return;
        }
        // Keyed by oid, so inviting the same attendee again replaces the entry rather than adding
        // a second one.
        invitations.put(attendeeOid, invitation);
        // Clearing the field fires the watcher, which empties the match list.
        inviteField.setText("");
        showInvitees();
    }

    /**
     * One row per invitation: the attendee's name and the invitation's state.
     */
    private void showInvitees() {
        inviteesView.removeAllViews();
        for (Map.Entry<String, JSONObject> invitation : invitations.entrySet()) {
            // Falls back to the raw oid as the label when the attendee is not found.
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, invitation.getKey());
            TextView row = new TextView(this);
            row.setText(getString(com.pelnenix.bearing.R.string.appointment_invitee,
                    attendee != null ? attendee.displayName() : invitation.getKey(),
                    invitation.getValue().optString(ScheduleItemInvitee.STATE)));
            inviteesView.addView(row);
        }
    }

    /**
     * Sends the invitations made on this screen (those without an oid yet) for the saved item;
     * My Schedule then reloads, as after a sync, to show the item with its invitations.
     */
    private void sendInvitations(ScheduleItem item, List<JSONObject> toSend) {
        MyScheduleHandler handler = new MyScheduleHandler();
        boolean sent = false;
        for (JSONObject invitation : toSend) {
            // Invitations that already have an oid are skipped.
            if (!invitation.has("oid")) {
                ScheduleItemInvitee invitee = new ScheduleItemInvitee();
                invitee.setScheduleItemOID(item.getOid());
                invitee.setAttendeeOid(invitation.optString(ScheduleItemInvitee.ATTENDEE_OID));
                handler.addInvitee(invitee);
                sent = true;
            }
        }
        // Notifying the my-schedule list URI lets its observers reload. This is skipped when
        // nothing was sent or there is no event.
        if (sent && event != null) {
            getApplicationContext().getContentResolver().notifyChange(
                    EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }
    }

    /**
     * Asks for a date, then a time, and stores both in the given calendar. Moving the start keeps
     * the length of the appointment.
     */
    private void pickDateTime(final Calendar target, final boolean isStart) {
        // The length is taken before the dialogs open so moving the start keeps it: 09:00–10:00
        // with the start moved to 14:30 ends at 15:30.
        final long length = end.getTimeInMillis() - start.getTimeInMillis();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                new TimePickerDialog(MyScheduleAddController.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        target.set(year, month, dayOfMonth);
                        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        target.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed so times fall on whole minutes.
                        target.set(Calendar.SECOND, 0);
                        target.set(Calendar.MILLISECOND, 0);
                        if (isStart) {
                            // A negative length (end before start) is clamped to zero, making the
                            // end equal the start. Picking the end never moves the start.
                            end.setTimeInMillis(start.getTimeInMillis() + Math.max(length, 0));
                        }
                        updateTimeButtons();
                    }
                }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(MyScheduleAddController.this)).show();
            }
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateTimeButtons() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        // Formats in the calendars' zone so the labels match what the pickers show.
        format.setTimeZone(start.getTimeZone());
        startButton.setText(getString(com.pelnenix.bearing.R.string.appointment_starts, format.format(start.getTime())));
        endButton.setText(getString(com.pelnenix.bearing.R.string.appointment_ends, format.format(end.getTime())));
    }

    private void save() {
        final String name = nameField.getText().toString().trim();
        // A blank name stops the save and marks the field; nothing is written.
        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(com.pelnenix.bearing.R.string.appointment_name_required));
            return;
        }
        // An end before the start is pulled up to the start, giving a zero-length appointment.
        if (end.before(start)) {
            end.setTimeInMillis(start.getTimeInMillis());
        }
        final String location = locationField.getText().toString().trim();
        final ScheduleItem item = scheduleItem != null ? scheduleItem : new ScheduleItem();
        final boolean isNew = scheduleItem == null;
        // Copied on the main thread so the background task works on a snapshot of the invitations.
        final List<JSONObject> toInvite = new ArrayList<JSONObject>(invitations.values());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                item.setName(name);
                item.setLocation(location);
                item.setStartDatetime(start.getTime());
                item.setEndDatetime(end.getTime());

                MyScheduleHandler handler = new MyScheduleHandler();
                if (isNew) {
                    // Invitations are sent from both callback outcomes, once the create has been
                    // made or queued.
                    handler.addToSchedule(item, new HttpClientResultCallback() {
                        @Override
                        public void didStartRequest() {
                        }

                        @Override
                        public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                            if (DEBUG) CCLogger.log(TAG, "save", "appointment sent to the hub. status = " + statusCode);
                            // The hub takes invitations of an item it holds.
                            sendInvitations(item, toInvite);
                        }

                        @Override
                        public void didFinishWithError(HubError error) {
                            CCLogger.warn(TAG, "save", "appointment not sent yet, queued for up-sync.");
                            sendInvitations(item, toInvite);
                        }
                    });
                } else {
                    // An existing item is updated, then its new invitations are sent right after.
                    handler.updateScheduleItem(item);
                    sendInvitations(item, toInvite);
                }
                // Set once the writes have been started, without waiting for the create callback.
                MyScheduleUpdateStatus.getInstance().setUpdated(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skipped if the screen is already finishing, so no toast or result is given after
                // it closes.
                if (!isFinishing()) {
                    if (isNew) {
                        Toast.makeText(MyScheduleAddController.this, com.pelnenix.bearing.R.string.cc_added_to_schedule, Toast.LENGTH_SHORT).show();
                    }
                    setResult(android.app.Activity.RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    private TimeZone getEventTimeZone() {
        // Falls back to the device's zone when there is no event or the event has no zone.
        if (event != null && event.getTimeZone() != null) {
            return TimeZone.getTimeZone(event.getTimeZone());
        }
        return TimeZone.getDefault();
    }
}
