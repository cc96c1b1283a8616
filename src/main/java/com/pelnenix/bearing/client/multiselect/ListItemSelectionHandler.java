package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A selection of list items to be deleted together.
 */
public class ListItemSelectionHandler<E> extends AListItemMultiSelectHandler<E> {

    public ListItemSelectionHandler() {
    }

    public ListItemSelectionHandler(Parcel in) {
        super(in);
    }

    /**
     * Hands the selected items to {@link #onDeleteQueue(Collection)}, then clears the selection.
     */
    public void deleteItemsInQueue() {
        onDeleteQueue(new ArrayList<E>(getSelectedItems()));
        clear();
    }

    /**
     * Deletes the items. By default the callback is asked to, as a confirmed selection, while the
     * items are still selected.
     */
    public void onDeleteQueue(Collection<E> deletionQueue) {
        confirmListSelection();
    }
}
