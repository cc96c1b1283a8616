/*
 * Binds note rows for a list whose model items are MyNotesModel.MyNote entries and links them to a
 * shared multi-select handler of CompassItems. getView reuses row views through a holder kept in
 * the view tag. It fills in each note's text, elapsed time and context name, and marks the card
 * container selected when the handler holds the note's CompassItem. Two listener classes handle
 * taps. While nothing is selected, a tap opens a URL for the note or for its linked record;
 * otherwise a tap, or any long press, toggles the note through the adapter, which refreshes the
 * list and then runs the handler's callback.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledTextView;

public class NotesDataSourceAdapter extends ADataSourceAdapter
{
    /**
     * Static, so the static nested listener classes can read it directly; each constructor call
     * replaces it for every adapter instance.
     */
    private static ListItemSelectionHandler<CompassItem> handler;

    public NotesDataSourceAdapter(ListItemSelectionHandler<CompassItem> handler) {
        this.handler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast assumes every item in the inherited model is a MyNote.
        MyNotesModel.MyNote note = (MyNotesModel.MyNote) getModel().getItem(position);

        MyNotesListItemView itemView;
        // A holder is built only for a new row; a recycled row gets its holder back from the tag,
        // so its child views are not looked up again.
        if (convertView == null) {
            itemView = new MyNotesListItemView(this);
            convertView = itemView.initView(parent);
            convertView.setTag(itemView);
        } else {
            itemView = (MyNotesListItemView)convertView.getTag();
        }

        // Rebinding runs on every call because a recycled row may have shown another note; fresh
        // listeners capture this note.
        itemView.setupView(note);

        // The selected flag is set both ways because a recycled row keeps the state of whichever
        // note it showed before; layouts without the container are left alone.
        if (convertView.findViewById(R.id.cc_my_notes_card_container) != null) {
            if (handler != null && !handler.isEmpty() && handler.containsItem(note.getCompassItem())) {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(true);
            } else {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * Needs a handler; unlike getView this path does not check for null.
     */
    public void toggleSelection(MyNotesModel.MyNote note) {
        handler.toggleSelection(note.getCompassItem());
        notifyDataSetChanged();
    }

    /**
     * Every refresh, including the one from toggleSelection, is followed by the handler's
     * callback.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        handler.notifyCallback();
    }

    public static class MyNotesListItemView {

        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_notes;
        private View noteView;

        private StyledTextView noteText;
        private StyledTextView notificationTimeElapsed;
        private StyledTextView noteContext;

        private NotesDataSourceAdapter adapter;

        public MyNotesListItemView(NotesDataSourceAdapter adapter) {
            this.adapter = adapter;
        }

        public View initView(ViewGroup parent) {
            Context context = parent.getContext();
            // Inflated without attaching to the parent; the list attaches the returned view
            // itself.
            noteView = LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, null);

            noteText = (StyledTextView)noteView.findViewById(R.id.cc_my_notes_text);
            notificationTimeElapsed = (StyledTextView)noteView.findViewById(R.id.cc_my_notes_time_elapsed);
            noteContext = (StyledTextView)noteView.findViewById(R.id.cc_my_notes_context);

            return noteView;
        }

        public void setupView(MyNotesModel.MyNote note) {

            CompassItem compassItem = note.getCompassItem();

            noteText.setText(compassItem.getMessage());
            noteText.setTag(compassItem);
            // The note text and the elapsed time share one listener, so tapping either one behaves
            // the same.
            MyNotesClick clickListener = new MyNotesClick(adapter, note);
            noteText.setOnClickListener(clickListener);
            noteText.setOnLongClickListener(clickListener);

            notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            notificationTimeElapsed.setOnClickListener(clickListener);
            notificationTimeElapsed.setOnLongClickListener(clickListener);

            noteContext.setText(note.getName());
            // The context label gets its own listener, which opens the record the note is attached
            // to rather than the note.
            MyNotesContextClick contextClickListener = new MyNotesContextClick(adapter, note);
            noteContext.setOnClickListener(contextClickListener);
            noteContext.setOnLongClickListener(contextClickListener);

        }

    }

    /**
     * Handles taps on a note's context label, keyed by the record the note's CompassItem points
     * to.
     */
    public static class MyNotesContextClick implements View.OnClickListener, View.OnLongClickListener {

        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesContextClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote note) {
            this.note = note;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {

            CompassItem item = note.getCompassItem();

            String tableName = item.getEntityTableName();
            String oid = item.getEntityRecordOid();

            // Find the full object, if possible
            SyncObject targetDetailObject;
            // Attendee records are matched by contact_id only when the attendee directory feature
            // is on; every other table, and attendees with the feature off, are matched by oid in
            // the model class mapped from the table name.
            if ("attendees".equalsIgnoreCase(tableName) && ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                targetDetailObject = SyncObject.findFirstByField(Attendee.class, "contact_id", oid);
            } else {
                targetDetailObject = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(tableName), oid);
            }

            // If the record is not found locally, the tap does nothing, even while a selection is
            // active.
            if (targetDetailObject != null) {

                // An empty handler means no selection is active, so the tap navigates; otherwise
                // it adds or removes this note from the selection.
                if (handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForContext(tableName, oid);
                    if (nxUrl != null) {
                        Navigator.getInstance().openUrl(nxUrl, v.getContext());
                    }
                } else {
                    adapter.toggleSelection(note);
                }
            }

        }

        /**
         * A long press always toggles selection and returns true to consume the event, so no click
         * follows.
         */
        @Override
        public boolean onLongClick(View v) {
            adapter.toggleSelection(note);
            return true;
        }

    }

    /**
     * Handles taps on a note's text and elapsed time, keyed by the CompassItem's own oid.
     */
    public static class MyNotesClick implements View.OnClickListener, View.OnLongClickListener {

        MyNotesModel.MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesClick(NotesDataSourceAdapter adapter, MyNotesModel.MyNote note) {
            this.note = note;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {

            CompassItem item = note.getCompassItem();

            String compassItemOid = item.getOid();

            // A note with no oid ignores taps entirely, including in selection mode.
            if (compassItemOid != null) {

                if (handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForNote(compassItemOid);
                    if (nxUrl != null) {
                        Navigator.getInstance().openUrl(nxUrl, v.getContext());
                    }
                } else {
                    adapter.toggleSelection(note);
                }

            }

        }

        @Override
        public boolean onLongClick(View v) {
            adapter.toggleSelection(note);
            return true;
        }

    }

}
