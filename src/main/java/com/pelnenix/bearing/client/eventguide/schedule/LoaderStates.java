package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * States of the background sectioning done by SimpleSectionedRecyclerViewAdapter. The adapter
 * starts at {@link #NONE}, and 3 is the value it stores when a running load is cancelled.
 */
public final class LoaderStates {
    /** Nothing has been loaded yet. */
    public static final int NONE = 0;
    /** The sectioning task has been started and has not finished. */
    public static final int LOADING = 1;
    /** The background part finished; the sections are not applied yet. */
    public static final int ASYNC_DONE = 2;
    /** A running load was cancelled; its result is thrown away. */
    public static final int CANCELLED = 3;
    /** The sections are applied to the adapter. */
    public static final int LOADED = 4;
    /** The cursor could not be sectioned. */
    public static final int DATA_ERROR = 5;

    private LoaderStates() {
    }

    /**
     * True when no usable sections exist, so the cursor has to be sectioned again.
     */
    public static boolean needsReload(int state) {
        return state == NONE || state == CANCELLED || state == DATA_ERROR;
    }

    /**
     * True while a sectioning task is running and can still be cancelled.
     */
    public static boolean isCancellable(int state) {
        return state == LOADING || state == ASYNC_DONE;
    }
}
