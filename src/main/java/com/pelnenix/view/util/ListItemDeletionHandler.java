/*
 * Abstract Parcelable base holding a set of Parcelable items queued for deletion, with a debug
 * flag read from DebugConstants.
 */
package com.pelnenix.view.util;

import android.os.Parcelable;

import com.pelnenix.util.DebugConstants;

import java.util.HashSet;

public abstract class ListItemDeletionHandler<E extends Parcelable> implements Parcelable {
    public static final String TAG = ListItemDeletionHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST_ITEM_DELETION;

    /**
     * A HashSet, so queuing an equal item twice keeps a single entry.
     */
    private final HashSet<E> _deletionQueue = new HashSet<E>();
}
