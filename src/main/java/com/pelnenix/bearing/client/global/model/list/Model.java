package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Base model that tracks a load state and fans notifications out to delegates. Each did* method
 * sets the state before notifying, so a delegate calling getState() inside its callback sees the
 * new value.
 */
public abstract class Model<T> implements IModel {
    /**
     * An enum representing each of the states this model could be reporting.
     */
    public enum ModelState {
        /**
         * These names are stored as strings by stateToString and read back by restoreState, so
         * renaming or adding a constant needs both methods updated.
         */
        empty, needsReload, loading, loaded, error
    }

    /**
     * Vector of delegates' weak references. We use a vector since it is synchronized.
     */
    private final Vector<WeakReference<IModelDelegate>> delegateRefs = new Vector<WeakReference<IModelDelegate>>();

    /**
     * The state of this model, initialized to needsReload.
     */
    private ModelState _state = ModelState.needsReload;

    /**
     * Gets the current state of this model.
     * @return an enum of ModelState.
     */
    public ModelState getState() {
        return _state;
    }

    /**
     * Sets the state of this model.
     * @param state an enum of ModelState
     */
    protected void setState(ModelState state) {
        _state = state;
    }

    /**
     * Called by subclasses to tell the delegates this model will tell them a message
     */
    public void didStartLoad() {
        _state = ModelState.loading;

        // References whose delegate has been garbage collected return null and are skipped, but
        // they stay in the vector.
        for (WeakReference<IModelDelegate> delegateRef: new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidStartLoad(this);
            }
        }
    }

    /**
     * Called by subclasses to tell the delegates this model will tell them a message
     */
    public void didFinishLoad() {
        _state = ModelState.loaded;

        for (WeakReference<IModelDelegate> delegateRef : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidFinishLoad(this);
            }
        }
    }

    /**
     * Called by subclasses to tell the delegates this model will tell them a message
     */
    public void didFailLoadWithError(String error) {
        _state = ModelState.error;

        for (WeakReference<IModelDelegate> delegateRef : new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidFailLoadWithError(this, error);
            }
        }
    }

    /**
     * Called by subclasses to tell the delegates this model will tell them a message
     */
    public void didCancelLoad() {
        // A cancelled load goes back to needsReload, the same state didChange sets, not to empty
        // or error.
        _state = ModelState.needsReload;

        for (WeakReference<IModelDelegate> delegateRef: new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidCancelLoad(this);
            }
        }
    }

    /**
     * Called by subclasses to tell the delegates this model will tell them a message
     */
    public void didChange() {
        _state = ModelState.needsReload;

        for (WeakReference<IModelDelegate> delegateRef: new Vector<WeakReference<IModelDelegate>>(delegateRefs)) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidChange(this);
            }
        }
    }

    /**
     * Gets the current delegates.
     * @return a vector of weak references to the delegates themselves.
     */
    protected Vector<WeakReference<IModelDelegate>> getDelegates() {
        return delegateRefs;
    }

    /**
     * {@inheritDoc}
     */
    public void addDelegate(IModelDelegate delegate) {
        // Null delegates and delegates already registered are ignored, so each delegate is
        // notified once per event.
        if (delegate != null && !isDelegate(delegate)) {
            getDelegates().add(new WeakReference<IModelDelegate>(delegate));
        }
    }

    /**
     * Determines if a given delegate is a delegate of this class.
     * @param delegate The delegate to check
     * @return true if it is found in the list of delegates.
     */
    protected boolean isDelegate(IModelDelegate delegate) {
        Vector<WeakReference<IModelDelegate>> delegates = getDelegates();
        for (WeakReference<IModelDelegate> delegateRef: delegates) {
            IModelDelegate aDelegate = delegateRef.get();
            // Matching is by reference, not equals(); entries whose delegate was collected never
            // match.
            if (delegate != null && aDelegate == delegate) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes a delegate to be notified when this model is done loading.
     * @param delegate an instance of IModelDelegate.
     */
    public void removeDelegate(IModelDelegate delegate) {
        // Only the first match is removed. The break also stops iteration right after the vector
        // is modified, which the for-each iterator would otherwise reject. A null argument matches
        // the first entry whose delegate was collected.
        for (WeakReference<IModelDelegate> aDelegate: getDelegates()) {
            if (aDelegate.get() == delegate) {
                getDelegates().remove(aDelegate);
                break;
            }
        }
    }

    /**
     * Returns the count of items in the model.
     * @return int
     */
    public abstract int getCount();

    /**
     * Returns the item at the given index.
     * @param index position of item to return
     * @return Object
     */
    public abstract Object getItem(int index);

    /**
     * Cancels all data downloads on the model.
     * This method will call didCancelLoad if the model is loading.
     */
    public void cancel() {
        // Outside the loading state this does nothing and no delegate is told.
        if (ModelState.loading == getState()) {
            didCancelLoad();
        }
    }

    public boolean isLoaded() {
        return _state == ModelState.loaded;
    }

    public boolean isLoading() {
        return _state == ModelState.loading;
    }

    /**
     * This should return Model's LoadWithMore status. If the model has more data, return true.
     * This is not required for models that do not support loadWithMore
     */
    public boolean hasMore() {
        // Defaults to true for every subclass that does not override it.
        return true;
    }

    /**
     * Restores some simple app state string between app kills.
     * @param state Assumed to be a match to stateToString.
     */
    protected void restoreState(String state) {
        // Comparing from the literal keeps a null state from throwing; null or unknown strings
        // leave the current state unchanged.
        if ("error".equals(state)) {
            setState(ModelState.error);
        } else if ("loaded".equals(state)) {
            setState(ModelState.loaded);
        } else if ("empty".equals(state)) {
            setState(ModelState.empty);
        } else if ("loading".equals(state)) {
            setState(ModelState.loading);
        } else if ("needsReload".equals(state)) {
            setState(ModelState.needsReload);
        }
    }

    /**
     * Reads the data from the given parcel.
     * @param in A parcel to read from.
     */
    protected void readFromParcel(Parcel in) {
        // Reads exactly one string, matching the single string written by writeToParcel;
        // subclasses adding fields must read them in the order they are written.
        String state = in.readString();
        restoreState(state);
    }

    /**
     * Writes this object's private fields to the parcel.
     * @param parcel    Parcel object to write the private fields to.
     * @param flags     Flags for filtering what kinds of data to write to the parcel.
     *                  This is currently ignored.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(stateToString());
    }

    /**
     * Important for storing data between app kills.
     * @return non-null state of this model as a string.
     */
    protected String stateToString() {
        String toReturn;
        
        // Each state maps to its enum name, e.g. loading to "loading", which restoreState can read
        // back; the default keeps the result non-null.
        switch (getState()) {
            case loaded:
                toReturn = "loaded";
                break;
            case error:
                toReturn = "error";
                break;
            case empty:
                toReturn = "empty";
                break;
            case loading:
                toReturn = "loading";
                break;
            case needsReload:
                // fall through
            default:
                toReturn = "needsReload";
                break;
        }
        
        return toReturn;
    }
}
