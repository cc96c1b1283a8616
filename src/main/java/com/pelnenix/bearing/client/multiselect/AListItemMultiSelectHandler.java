package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The items selected in a list, in the order they were selected, with a callback told about each
 * toggle and about the confirmation of the selection. The selection is saved with the screen's
 * state, so the items must be Parcelable or Serializable; the callback is not saved and has to be
 * set again after a restore.
 */
public abstract class AListItemMultiSelectHandler<E> implements Parcelable {
    private static final String TAG = AListItemMultiSelectHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST_ITEM_DELETION;

    public interface ListSelectionCallback {
        /**
         * The selection was confirmed.
         */
        void onConfirmAction(AListItemMultiSelectHandler<?> handler);

        /**
         * An item was selected or deselected.
         */
        void onToggleSelection(AListItemMultiSelectHandler<?> handler);
    }

    private final LinkedHashSet<E> selectedItems = new LinkedHashSet<E>();
    private WeakReference<ListSelectionCallback> callbackRef;

    protected AListItemMultiSelectHandler() {
    }

    @SuppressWarnings("unchecked")
    protected AListItemMultiSelectHandler(Parcel in) {
        List<Object> items = new ArrayList<Object>();
        in.readList(items, getClass().getClassLoader());
        for (Object item : items) {
            selectedItems.add((E) item);
        }
    }

    /**
     * Held weakly, so the handler does not keep a screen alive.
     */
    public void setCallback(ListSelectionCallback callback) {
        callbackRef = new WeakReference<ListSelectionCallback>(callback);
    }

    public ListSelectionCallback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }

    /**
     * Selects the item, or deselects it when it is selected, and tells the callback.
     */
    public void toggleSelection(E item) {
        if (!selectedItems.remove(item)) {
            selectedItems.add(item);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "toggleSelection", String.format("item = %s, selected = %s", item, selectedItems.size()));
        }
        notifyCallback();
    }

    /**
     * Tells the callback the selection changed.
     */
    public void notifyCallback() {
        ListSelectionCallback callback = getCallback();
        if (callback != null) {
            callback.onToggleSelection(this);
        }
    }

    /**
     * Tells the callback the selection is confirmed.
     */
    public void confirmListSelection() {
        ListSelectionCallback callback = getCallback();
        if (callback != null) {
            callback.onConfirmAction(this);
        }
    }

    public boolean containsItem(E item) {
        return selectedItems.contains(item);
    }

    public boolean isEmpty() {
        return selectedItems.isEmpty();
    }

    public int size() {
        return selectedItems.size();
    }

    /**
     * The selected items, in selection order; the collection cannot be changed.
     */
    public Collection<E> getSelectedItems() {
        return Collections.unmodifiableCollection(selectedItems);
    }

    /**
     * Deselects everything without telling the callback.
     */
    public void clear() {
        selectedItems.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(new ArrayList<E>(selectedItems));
    }
}
