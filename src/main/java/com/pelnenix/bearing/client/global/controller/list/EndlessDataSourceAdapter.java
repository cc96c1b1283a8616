/*
 * Wraps a list adapter whose backing Model drives paging, and maps model events onto the appending
 * state of the EndlessAdapter base. At construction it registers itself as a delegate of the
 * wrapped adapter's model. cacheInBackground asks that model for the next page. The finish, fail
 * and change callbacks set appending from the model's hasMore and call onDataReady, while a cancel
 * only invalidates the data set. Attach and detach are forwarded to the wrapped adapter.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.PerformanceLogger;

/**
 * An adapter which wraps a {@link ListAdapter}.
 */
public class EndlessDataSourceAdapter extends EndlessAdapter implements IAttachable, IModelDelegate
{
    private static final String TAG = EndlessDataSourceAdapter.class.getSimpleName();

    public EndlessDataSourceAdapter(Context context, ListAdapter wrappedAdapter, int layoutResourceId)
    {
        super(context, wrappedAdapter, layoutResourceId);

        // Only a wrapped adapter that is a model delegate exposes a model, so any other adapter is
        // wrapped without this one registering for load events.
        if (wrappedAdapter instanceof IModelDelegate)
        {
            init((IModelDelegate)wrappedAdapter);
        }

        setRunInBackground(false);
    }

    private void init(IModelDelegate dataHolder)
    {
        if (dataHolder != null)
        {
            // The model is read from the wrapped adapter, because this class's own getModel
            // returns null.
            Model<?> model = (Model<?>)(dataHolder.getModel());
            model.addDelegate(this);

            // nothing more to append once the model is fully loaded, failed or empty
            if ((model.getState() == Model.ModelState.loaded && !model.hasMore()) ||
                model.getState() == Model.ModelState.error || model.getState() == Model.ModelState.empty)
            {
                setAppending(false);
            }
        }
    }

    @Override
    protected boolean cacheInBackground() throws Exception
    {
        boolean more = false;

        ListAdapter adapter = this.getWrappedAdapter();
        if ((adapter != null) && (adapter instanceof IModelDelegate))
        {
            Model<?> model = (Model<?>) ((IModelDelegate) adapter).getModel();
            if (model != null)
            {
                more = model.hasMore();

                // only request the next page if the model is not already loading
                if (model.getState() != Model.ModelState.loading)
                {
                    if (more)
                    {
                        // Passing true asks the model to load more, the same call
                        // ADataSourceAdapter.reload(true) makes.
                        model.loadWithMore(true);
                    }
                }

                // re-check after the load request
                more = model.hasMore();
            }
        }

        // The result is the model's hasMore after any request, and false when the wrapped adapter
        // is not a delegate or has no model.
        return more;
    }

    @Override
    protected void appendCachedData()
    {
    }

    @Override
    public boolean isEnabled(int position)
    {
        // The position just past the wrapped adapter's rows is the appended row; with 20 wrapped
        // rows, position 20 returns false.
        return (position == getWrappedAdapter().getCount() ? false : super.isEnabled(position));
    }

    /**
     * @see IModelDelegate#getModel()
     */
    @Override
    public IModel getModel()
    {
        // This adapter holds no model of its own; code that needs one goes through the wrapped
        // adapter, as init and cacheInBackground do.
        return null;
    }

    /**
     * @see IModelDelegate#modelDidFinishLoad(IModel)
     */
    @Override
    public void modelDidFinishLoad(IModel model)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidFinishLoad", String.format("model = %s", model.getClass().getSimpleName()));

        // Appending stays on only while the model reports more pages.
        this.setAppending(model.hasMore());
        onDataReady();

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.stopMethodTracing("endless_datasource_adapter");
        }
    }

    /**
     * @see IModelDelegate#modelDidStartLoad(IModel)
     */
    @Override
    public void modelDidStartLoad(IModel model)
    {
        if (DebugConstants.DEBUG_PERFORMANCE) {
            // Tracing starts here and is stopped by the finish, fail, cancel and change callbacks.
            PerformanceLogger.startMethodTracing("endless_datasource_adapter");
        }

        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidStartLoad", String.format("model = %s", model.getClass().getSimpleName()));

        // The appending flag is updated, but onDataReady is not called because no new data has
        // arrived yet.
        this.setAppending(model.hasMore());
    }

    /**
     * @see IModelDelegate#modelDidFailLoadWithError(IModel, String)
     */
    @Override
    public void modelDidFailLoadWithError(IModel model, String error)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidFailLoadWithError", String.format("model = %s, error = %s", model.getClass().getSimpleName(), error));

        // A failed load ends the same way as a finished one, so the list stops waiting even though
        // no rows were added.
        this.setAppending(model.hasMore());
        onDataReady();

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.stopMethodTracing("endless_datasource_adapter");
        }
    }

    /**
     * @see IModelDelegate#modelDidCancelLoad(IModel)
     */
    @Override
    public void modelDidCancelLoad(IModel model)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidCancelLoad", String.format("model = %s", model.getClass().getSimpleName()));

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.stopMethodTracing("endless_datasource_adapter");
        }

        // A cancel leaves the appending flag unchanged and only marks the list's data as no longer
        // valid.
        this.notifyDataSetInvalidated();
    }

    @Override
    public void modelDidChange(IModel model)
    {
        if (DebugConstants.DEBUG)
        {
            CCLogger.log(TAG, "modelDidChange", String.format("model = %s", model.getClass().getSimpleName()));
        }

        // Unlike ADataSourceAdapter, which requests a load on a change, this adapter only
        // refreshes its appending state.
        this.setAppending(model.hasMore());
        onDataReady();

        if (DebugConstants.DEBUG_PERFORMANCE) {
            PerformanceLogger.stopMethodTracing("endless_datasource_adapter");
        }
    }

    /**
     * @see IAttachable#onAttach()
     */
    @Override
    public void onAttach()
    {
        // The list only sees this wrapper, so forwarding is what lets the wrapped adapter react to
        // attach and detach.
        if (getWrappedAdapter() instanceof IAttachable)
            ((IAttachable)getWrappedAdapter()).onAttach();
    }

    /**
     * @see IAttachable#onDetach()
     */
    @Override
    public void onDetach()
    {
        if (getWrappedAdapter() instanceof IAttachable)
            ((IAttachable)getWrappedAdapter()).onDetach();
    }
}
