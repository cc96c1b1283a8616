package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

/**
 * Base class for adapters that interface with a model. It's abstract,
 * so at least the getView() method needs to be implemented or overridden in subclasses.
 */
abstract public class ADataSourceAdapter extends BaseAdapter implements IAttachable, IModelDelegate
{
    private final static String TAG = ADataSourceAdapter.class.getSimpleName();

    protected Model<?> _model;
    /**
     * The fragment is held weakly so this adapter does not keep it in memory.
     */
    private WeakReference<ABaseListViewFragment> _delegate;

    /**
     * @see IAttachable#onAttach()
     */
    @Override
    public void onAttach()
    {
    }

    /**
     * @see IAttachable#onDetach()
     */
    @Override
    public void onDetach()
    {
    }

     /**
     * Returns this adapter's {@link Model}.
     *
     * @return the model
     */
    @Override
    public Model<?> getModel()
    {
        return _model;
    }

    /**
     * Unregisters from the old model before switching, so it stops calling this adapter back. A
     * null model leaves the list empty. The notify runs in every case so the list redraws with the
     * new count.
     */
    public void setModel(Model<?> model)
    {
        if (_model != null)
        {
            _model.removeDelegate(this);
        }
        _model = model;
        if (model != null)
        {
            model.addDelegate(this);
        }

        notifyDataSetChanged();
    }

    public ABaseListViewFragment getDelegate()
    {
        // The fragment is held weakly and may already be collected, so this can return null even
        // after setDelegate.
        return (_delegate == null ? null : _delegate.get());
    }

    public void setDelegate(ABaseListViewFragment delegate)
    {
        _delegate = new WeakReference<ABaseListViewFragment>(delegate);
    }

    @Override
    public int getCount()
    {
        // With no model the adapter reports zero rows rather than failing.
        return (_model == null ? 0 : _model.getCount());
    }

    @Override
    public Object getItem(int position)
    {
        return (_model != null ? _model.getItem(position) : null);
    }

    /**
     * Returns the position as the item id.
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so an id does not stay with its item when rows are inserted or
        // removed.
        return position;
    }

    /**
     * Marks the model as changed without forcing a load.
     */
    public void reload()
    {
        reload(false);
    }

    /**
     * Marks the model as changed and optionally forces it to load more.
     *
     * @param force
     *            true to also call {@link Model#loadWithMore(boolean)} on the model.
     */
    public void reload(boolean force)
    {

        if (_model != null)
        {
            // Only marks the model changed. A forced reload also requests the next page through
            // loadWithMore(true).
            _model.didChange();

            if (force)
            {
                _model.loadWithMore(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void modelDidStartLoad(IModel model)
    {
        // Only a concrete Model exposes a state. Any other IModel is logged as "unknown".
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidStartLoad ", String.format("model = %s, state = %s", model.getClass().getSimpleName(),
                    (model instanceof Model ? ((Model) model).getState() : "unknown")));
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overridden so we know when to update the ListView.
     */
    @Override
    public void modelDidFinishLoad(IModel model)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidFinishLoad ", String.format("model = %s, state = %s", model.getClass().getSimpleName(),
                    (model instanceof Model ? ((Model) model).getState() : "unknown")));

        // Redraws first, then swaps in the no-data view if the finished load left the model empty.
        notifyDataSetChanged();
        //If we load an empty page, we need to set the NoData view.
        if(model!=null && model instanceof Model && model.isEmpty() && getDelegate()!=null)
            getDelegate().setNoDataResourceForModel(model);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overridden so we know when to update the ListView.
     */
    @Override
    public void modelDidFailLoadWithError(IModel model, String error)
    {
        CCLogger.warn(TAG, "modelDidFailLoadWithError ", String.format("model = %s, state = %s, error = %s", model.getClass().getSimpleName(),
                (model instanceof Model) ? ((Model)model).getState() : "unknown", error));
        // On failure the no-data view is set before the redraw, so an empty failed model shows it
        // straight away.
        if(model instanceof Model && model.isEmpty() && getDelegate()!=null)
            getDelegate().setNoDataResourceForModel(model);

        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overridden so we know when to update the ListView.
     */
    @Override
    public void modelDidCancelLoad(IModel model)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidCancelLoad ", String.format("model = %s, state = %s", model.getClass().getSimpleName(),
                    (model instanceof Model ? ((Model) model).getState() : "unknown")));

        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel model)
    {
        if (DebugConstants.DEBUG)
            CCLogger.log(TAG, "modelDidChange ", String.format("model = %s, state = %s", model.getClass().getSimpleName(),
                    (model instanceof Model ? ((Model) model).getState() : "unknown")));


        // Reacts to a change by reloading without asking for more pages. The model must be
        // non-null, since it is dereferenced for logging first.
        model.loadWithMore(false);
    }
}
