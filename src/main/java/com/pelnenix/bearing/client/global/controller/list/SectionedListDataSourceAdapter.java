/*
 * Wraps a list adapter so that a sectioned model can mix section header rows with the wrapped
 * adapter's own rows. The wrapped adapter is given the same model, and each position is classified
 * by its model item: a String item is a header, and anything else is an ordinary row. Headers are
 * drawn here from an inflated header layout whose title comes from the model, while ordinary rows
 * are delegated to the wrapped adapter. Headers get one extra view type numbered just past the
 * wrapped adapter's types, and they are never enabled. The adapter registers as the model's
 * delegate and refreshes the list on model events only when the notify flag is set; attach and
 * detach calls are passed through to the wrapped adapter.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;

public class SectionedListDataSourceAdapter extends AdapterWrapper
        implements IAttachable, IModelDelegate {

    // -----------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------
    private static final String TAG = SectionedListDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    // -----------------------------------------------------------------------------------------
    // Member Data
    // -----------------------------------------------------------------------------------------
    protected LayoutInflater _inflater;// Inflater for views

    /**
     * Held weakly, so the model can be collected while the adapter lives; getModel then yields
     * null and every item lookup returns null.
     */
    private WeakReference<ISectionedModel> _modelWrapper; // Weak reference to datasource

    /**
     * These defaults are replaced by the constructor arguments before any header view is built.
     */
    private int _headerResID = R.layout.list_header;  // sub layout res id to be used as the view for the section header
    private int _headerTitleID = R.id.list_header_title; // sub textview id of the section header

    /**
     * Set to the wrapped adapter's type count at construction. For example, if the wrapped types
     * are 0 and 1, headers get type 2 and getViewTypeCount reports 3.
     */
    protected int _sectionHeaderType; // ID for section header cells.
    /**
     * False by default, so model events do not refresh the list until
     * setNotifyDataSetChanged(true) is called.
     */
    private boolean notifyDataSetChanged;

    // -----------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------

    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerResID, int headerTitleID) {
        super(adapter);

        _headerResID = headerResID;
        _headerTitleID = headerTitleID;
        init(context, adapter, model);
    }

    /**
     * Registers this adapter as a delegate of a non-null model, so the model's load and change
     * events reach the callbacks below. The header view type is read from the wrapped adapter only
     * once, here.
     */
    private void init(Context context, ADataSourceAdapter adapter, ISectionedModel model) {
        // Set up the inflater
        _inflater = LayoutInflater.from(context);
        setSectionedModel(model);
        if (model != null)
        {
            model.addDelegate(this);
        }
        // The sectioned model must also be a Model, or this cast throws ClassCastException.
        adapter.setModel((Model) model);
        _sectionHeaderType = adapter.getViewTypeCount();
    }

    public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
    }

    // -----------------------------------------------------------------------------------------
    // Model Methods
    // -----------------------------------------------------------------------------------------

    /**
     * Sets the data source to some arbitrary object.
     *
     * @param model Object to be used as a data source.
     */
    public void setSectionedModel(ISectionedModel model)
    {
        // The wrapped adapter gets the same model, so a position means the same item in both
        // adapters.
        _modelWrapper = new WeakReference<ISectionedModel>(model);

        if(getWrappedAdapter() instanceof ADataSourceAdapter)
        {
            ((ADataSourceAdapter) getWrappedAdapter()).setModel((Model) model);
        }
        notifyDataSetChanged();
    }

    /**
     * Gets the underlying wrapped data source.
     *
     * @return Model
     */
    public ISectionedModel getModel()
    {
        return _modelWrapper == null ? null : _modelWrapper.get();
    }

    // -----------------------------------------------------------------------------------------
    // DataSourceAdapter Implementations
    // -----------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object getItem (int position) {

        // Positions index the model's items directly, headers included, because header rows are
        // String items in the same sequence.
        return getModel() != null ? ((Model)getModel()).getItem(position) : null;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        // The count comes only from the wrapped adapter, and no rows are added here for headers,
        // so header rows are part of that count.
        return getWrappedAdapter() != null ? getWrappedAdapter().getCount() :  0;
    }

    /**
     * {@inheritDoc}
     */
    public int getViewTypeCount() {
        return getWrappedAdapter() == null ? 0 : getWrappedAdapter().getViewTypeCount() + 1;
    }

    /**
     * {@inheritDoc}
     */
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // A null item, as when the model is gone, is not a String and falls through to the wrapped
        // adapter.
        return item instanceof String
                ? _sectionHeaderType
                : getWrappedAdapter().getItemViewType(position);
    }

    public boolean isEnabled(int position)
    {
        // Header rows can never be selected; other rows follow the superclass rule.
        return getItemViewType(position) != _sectionHeaderType && super.isEnabled(position);
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        if (getItemViewType(position) == _sectionHeaderType)
        {
            SectionHeaderViewHolder section;
            // A recycled view is reused only if it was built as a header and tagged with a holder;
            // otherwise a fresh header is inflated.
            if (convertView != null && convertView.getTag() instanceof SectionHeaderViewHolder)
            {
                section = (SectionHeaderViewHolder) convertView.getTag();
                // Makes a recycled styled title pick up current theme values rather than the ones
                // set when it was inflated.
                if(section.textView instanceof StyledTextView)
                {
                    ((StyledTextView)section.textView).refreshThemeValues();
                }
            }
            else
            {
                convertView = _inflater.inflate(_headerResID, parent, false);

                section = new SectionHeaderViewHolder();
                section.textView = (TextView) convertView.findViewById(_headerTitleID);

                convertView.setTag(section);
            }

            // The header text comes from the model, not from the String item; a null or empty
            // title is shown as empty text.
            String sectionString = ((ISectionedModel)getModel()).getHeaderStringForPosition(position);
            section.textView.setText(StringUtility.isNullOrEmpty(sectionString) ? "" : sectionString);

            v = convertView;
        }
        else
        {
            // Ordinary rows are drawn entirely by the wrapped adapter.
            v = getWrappedAdapter().getView(position, convertView, parent);
        }

        return v;
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId (int position) {

        // Ids are positions, so a given id does not follow an item when the data shifts.
        return position;
    }

    // -----------------------------------------------------------------------------------------
    // IModelDelegate Implementations
    // -----------------------------------------------------------------------------------------
    public void modelDidFinishLoad(IModel model)
    {
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public void modelDidStartLoad(IModel model)
    {
        if (DEBUG)
            CCLogger.log(TAG, "modelDidStartLoad");

        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public void modelDidFailLoadWithError(IModel model, String errorMessage)
    {
        // Override in subclasses
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike the other callbacks, a cancelled load never refreshes the list, even when the flag is
     * set.
     */
    public void modelDidCancelLoad(IModel model)
    {
        // Override in subclasses
    }

    @Override
    public void modelDidChange(IModel model)
    {
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public void onAttach()
    {
        // Attach and detach reach the wrapped adapter only when it implements IAttachable;
        // otherwise they do nothing.
        if(getWrappedAdapter() instanceof IAttachable)
        {
            ((IAttachable) getWrappedAdapter()).onAttach();
        }
    }

    public void onDetach()
    {
        if(getWrappedAdapter() instanceof IAttachable)
        {
            ((IAttachable) getWrappedAdapter()).onDetach();
        }
    }

    // Holds the title view of a recycled section header cell
    static class SectionHeaderViewHolder
    {
        /**
         * Looked up once at inflation by the header title id and kept in the view's tag for reuse.
         */
        public TextView textView;
    }
}
