package com.pelnenix.bearing.client.global.model.list;

/**
 * Contract for a list model that loads in pages and reports its load lifecycle to registered
 * IModelDelegate listeners.
 */
public interface IModel {
    /**
     * Set a delegate to be notified when this model is done loading.
     * @param delegate an instance of IModelDelegate.
     */
    public void addDelegate(IModelDelegate delegate);

    /**
     * Whether or not this model has more items. If true, be sure to call loadWithMore.
     * @return Whether or not this model has more items to download/process.
     */
    public boolean hasMore();

    /**
     * Whether or not this model is empty.
     * @return true if this model is empty.
     */
    public boolean isEmpty();

    /**
     * Load for this model, optionally loading the next page as well.
     * @param loadMore Whether or not to load the next page as well.
     */
    public void loadWithMore(boolean loadMore);
}
