/*
 * Supplies the slider's pages to a pager, creating a new item fragment for each requested index
 * with the card width given at construction. The page count reads the static model held by
 * ActivityFeedFragment on every call, so it follows that model as it changes.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class SmartContentSliderAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = SmartContentSliderAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    int width;

    public SmartContentSliderAdapter(FragmentManager fm, int width) throws RuntimeException{
        super(fm);
        this.width = width;
    }

    private SmartContentSliderModel getModel() {
        return ActivityFeedFragment.sliderModel;
    }

    @Override
    public int getCount() {
        // Page 0 is the starting card, so a model with 3 items gives 4 pages and a missing model
        // gives only the starting card.
        return (getModel() == null) ? 1 : getModel().getCount() + 1;
    }

    @Override
    public Fragment getItem(int i) {
        if (DEBUG) CCLogger.log(TAG, "getItem", "Getting item at position " + i);
        return SmartContentSliderItemFragment.newInstance(i, width);
    }

    @Override
    public int getItemPosition(Object object) {
        // An item fragment reports its own stored index as its position; any other object gets the
        // superclass answer.
        return (object instanceof SmartContentSliderItemFragment) ? ((SmartContentSliderItemFragment)object).getPosition() : super.getItemPosition(object);
    }
}
