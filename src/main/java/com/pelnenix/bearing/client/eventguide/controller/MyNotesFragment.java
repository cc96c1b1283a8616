/*
 * Lists the user's notes and lets a multi-select action mode delete them. The fragment is the
 * selection handler's callback. The first toggle starts the action mode, later toggles update its
 * count title, and a toggle that empties the selection ends it. The action mode's delete item and
 * its teardown act on the same selection. onConfirmAction deletes each selected note through the
 * hub handler and then reloads the model, so the list shows what remains.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.controller.list.NotesDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.net.queue.CompassHubHandler;

/**
 * The user's notes of the event (nx://notes): a tap on a note opens it, a tap on what it is about
 * opens that; a long press selects notes, which the action mode deletes, here and on the hub.
 */
public class MyNotesFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {

    /**
     * The model and the selection are both handed to the adapter in setupDataSource. The adapter
     * reads the selection to draw the selected rows.
     */
    private final MyNotesModel model = new MyNotesModel();
    private final ListItemSelectionHandler<CompassItem> selection = new ListItemSelectionHandler<CompassItem>();
    /**
     * Non-null only while the contextual action bar is shown. onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The callback has to be set before the adapter receives the selection; otherwise row
        // toggles would never reach onToggleSelection.
        selection.setCallback(this);
        NotesDataSourceAdapter dataSource = new NotesDataSourceAdapter(selection);
        dataSource.setModel(model);
        dataSource.setDelegate(this);
        setListAdapter(dataSource);
        // Loads the first page without asking for more. The same call reloads the list after a
        // delete.
        model.loadWithMore(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing the mode on stop runs onDestroyActionMode, which clears any remaining
        // selection before the screen goes away.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // A toggle that arrives after the fragment has detached has no activity that could host an
        // action mode.
        if (getActivity() == null) {
            return;
        }
        // The mode is started only when none is shown and something is selected; later toggles
        // reuse the running mode.
        if (actionMode == null && !selection.isEmpty()) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        if (actionMode != null) {
            if (selection.isEmpty()) {
                actionMode.finish();
            } else {
                // For example, three selected notes fill the number_selected format with 3.
                actionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), selection.size()));
            }
        }
    }

    /**
     * Deletes the selected notes on the hub and here; while the hub cannot be reached the request
     * is queued and the note kept, as the up-sync deletes it once the hub confirms.
     */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        CompassHubHandler hubHandler = new CompassHubHandler();
        for (CompassItem note : selection.getSelectedItems()) {
            // Each note gets its own delete request built from its oid. note.delete() removes the
            // local copy only when doDelete returns true.
            if (hubHandler.doDelete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).appendPath(note.getOid()).toString(), note)) {
                note.delete();
            }
        }
        // Reloading the first page drops the deleted notes from the list.
        model.loadWithMore(false);
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem deleteAction = menu.add(0, R.id.action_delete, 0, com.pelnenix.bearing.R.string.delete_button);
            deleteAction.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(deleteAction, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode never changes, so there
            // is nothing to refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_delete) {
                // mode.finish() runs next and ends the mode. Its teardown then clears whatever is
                // still selected.
                selection.deleteItemsInQueue();
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Only when items are still selected, as after backing out of the mode, is the
            // selection cleared and the list redrawn, so rows lose their selected look.
            if (!selection.isEmpty()) {
                selection.clear();
                if (getListAdapter() != null) {
                    ((NotesDataSourceAdapter) getListAdapter()).notifyDataSetChanged();
                }
            }
        }
    };
}
