/*
 * Supplies the launch buttons for a screen. It loads the LaunchItem records once, ordered by
 * sequence number and filtered by the user's group restrictions, and caches that list until clear
 * is called. It then inflates one StyledLaunchButton view per item. getCount, getLaunchItem and
 * inflateItem all read the same cached list, so the first of them to run triggers the load. The
 * bitmap handler is held through a weak reference and is handed to each button only while it is
 * still reachable.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LaunchButtonDataSource
{
    private static final String TAG = LaunchButtonDataSource.class.getSimpleName();
    /**
     * Weak, so this data source does not keep the handler alive. It stays null when the
     * no-argument constructor is used.
     */
    WeakReference<ILoadableHandler> _handler;
    /**
     * Null means not loaded yet. getLaunchItems fills it on first use, and clear resets it so the
     * next call queries again.
     */
    List<?> _launchItems;

    public LaunchButtonDataSource()
    {
    }

    public LaunchButtonDataSource(Context theActivity, ILoadableHandler theHandler)
    {
        setBitmapHandler(theHandler);
    }

    private void setBitmapHandler(ILoadableHandler theHandler) {
        _handler = new WeakReference<ILoadableHandler>(theHandler);
    }

    private ILoadableHandler getBitmapHandler() {
        // Returns null when no handler was set and also when the handler has been
        // garbage-collected.
        return _handler == null ? null : _handler.get();
    }

    public void clear() {
        if (DebugConstants.DEBUG) CCLogger.log(TAG, "clear: ");
        this._launchItems = null;
    }

    public List<?> getLaunchItems()
    {
        if(this._launchItems == null)
        {
        	// Sorted by the sequence_number column ascending, so items with sequence numbers 3, 1,
        	// 2 come back as 1, 2, 3.
        	this._launchItems = (List<LaunchItem>) SyncObject.findByCriteria(LaunchItem.class, null, String.format("%s ASC", LaunchItem.SEQUENCE_NUMBER));

            if(this._launchItems == null)
            {
                this._launchItems = new ArrayList<LaunchItem>();
            }
            // drop items the current user's groups may not view
        	for (int i = _launchItems.size() - 1; i >=0; i--) {
        		// The loop walks from the end so that removing index i does not shift the
        		// positions still to be checked.
        		if (!GroupRestriction.isUserAllowedToViewEntity("launch_items", ((LaunchItem)_launchItems.get(i)).getOid())) {
        			_launchItems.remove(i);
        		}
        	}
        }
        return this._launchItems;
    }

    public LaunchItem getLaunchItem(int index)
    {
        // Yields null for an index at or past the end, for example index 3 when there are three
        // items.
        return index < this.getLaunchItems().size() && !this.getLaunchItems().isEmpty() ? (LaunchItem) this.getLaunchItems().get(index) : null;
    }

    public int getCount()
    {
        return this.getLaunchItems().size();
    }

    public View inflateItem(int index, ViewGroup theParent)
    {
        return this.inflateItem(this.getLaunchItem(index), theParent);
    }

    public View inflateItem(LaunchItem theLaunchItem, ViewGroup theParent)
    {
        View buttonLayout = null;
        if(theLaunchItem != null && theParent != null)
        {
            // attachToRoot is false, so the caller must add the returned view to the parent
            // itself.
            buttonLayout = LayoutInflater.from(theParent.getContext()).inflate(R.layout.view_launch_button, theParent, false);

            StyledLaunchButton launchButton = (StyledLaunchButton)buttonLayout.findViewById(R.id.cc_event_guide_launch_button);
            // The click listener is taken from the parent's context when that context implements
            // OnClickListener. Otherwise the button gets no listener and only a warning is logged.
            if(theParent.getContext() instanceof View.OnClickListener)
            {
                launchButton.setOnClickListener((View.OnClickListener) theParent.getContext());
            }
            else
            {
                String theClass = null;
                if (theParent.getContext() != null)
                    theClass = theParent.getContext().getClass().toString();
                CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + theClass);
            }

            if (getBitmapHandler() != null)
                launchButton.setBitmapHandler(this.getBitmapHandler());
            launchButton.setLaunchItem(theLaunchItem);
        }

        // Null when either the item or the parent is null, which includes getLaunchItem's
        // out-of-range case.
        return buttonLayout;
    }
}
