package com.pelnenix.bearing.client.global.model.list;

/**
 * Listener for an IModel's load lifecycle. Model holds delegates only through weak references, so
 * a delegate must be kept reachable elsewhere or it silently stops receiving callbacks.
 */
public interface IModelDelegate {
    /**
     * Notification that the data in the model that this delegate is listening to has changed.
     * @param model The model in question.
     */
    public void modelDidChange(IModel model);

    /**
     * This notifies the delegate that the model in question began loading.
     * @param model The model in question.
     */
    public void modelDidStartLoad(IModel model);

    /**
     * This notifies the delegate that the model in question finished loading.
     * @param model The model in question.
     */
    public void modelDidFinishLoad(IModel model);

    /**
     * This notifies the delegate that the model in question has failed with an error.
     * @param model The model in question.
     * @param error A string version of the error.
     */
    public void modelDidFailLoadWithError(IModel model, String error);

    /**
     * This notifies the delegate that the model in question was forced to stop loading by external forces.
     * @param model The model in question.
     */
    public void modelDidCancelLoad(IModel model);

    /**
     * Returns the model object associated with this object.
     * @return IModel
     */
    public IModel getModel();
}
