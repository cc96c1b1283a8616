/*
 * Builds a ListView showing one SocialWallModel through an endless adapter, with a ViewPager of
 * cards backed by the static sliderModel laid over its top. onCreate creates the static model if
 * there is none and restores or creates the wall model. onCreateView lays out the two views and
 * onViewCreated wires their adapters. Between onStart and onStop the fragment is the slider
 * model's delegate and, when there is an active event, watches the event's compass URI to reload
 * the slider. The wall loads only when its model is not loaded yet, and its parcelled state
 * survives recreation.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.eventcompass.SmartContentSliderAdapter;
import com.pelnenix.bearing.client.eventguide.eventcompass.SmartContentSliderModel;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallAdapter;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The activity feed, the event compass's first tab: the "happening now / upcoming" slider of the
 * user's bookmarked, scheduled and reminded sessions above the event's social wall (the whole wall,
 * for the compass's social wall tab, with the argument "feedType" 1). The slider's model is
 * shared, through {@link #sliderModel}, with the slider pages; the event splash clears it for each
 * newly opened event.
 */
public class ActivityFeedFragment extends Fragment implements IModelDelegate {
    private static final String TAG = ActivityFeedFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    private static final String STATE_SOCIAL_WALL = "socialWallModel";
    /**
     * Height of the slider strip in dp, converted to pixels in onCreateView.
     */
    private static final int SLIDER_HEIGHT_DP = 140;
    /**
     * Each slider card takes 85% of the screen width; for example, on a 1080 px wide display a
     * card is 918 px.
     */
    private static final float CARD_WIDTH_SHARE = 0.85f;

    /** The slider's model, read by the slider adapter and its pages. */
    public static SmartContentSliderModel sliderModel;

    private SocialWallModel socialWallModel;
    private ViewPager slider;
    private SmartContentSliderAdapter sliderAdapter;
    private BitmapHandlerFactory bitmapHandlerFactory;
    private ContentObserver compassObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static model outlives the fragment, so it is created only when none exists, and
        // every instance of this fragment shares it.
        if (sliderModel == null) {
            sliderModel = new SmartContentSliderModel();
        }
        if (savedInstanceState != null) {
            // The saved wall model is a custom Parcelable, so the bundle needs a class loader that
            // knows its class before the model can be read.
            savedInstanceState.setClassLoader(SocialWallModel.class.getClassLoader());
            socialWallModel = savedInstanceState.getParcelable(STATE_SOCIAL_WALL);
        }
        // With no saved state, or nothing under the key, a fresh model is built from the
        // "feedType" argument. That argument defaults to 0 when there are no arguments, and
        // SocialWallModel.Type.valueOf maps the int to a feed type.
        if (socialWallModel == null) {
            int feedType = getArguments() != null ? getArguments().getInt("feedType") : 0;
            socialWallModel = new SocialWallModel(SocialWallModel.Type.valueOf(feedType));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());

        // The social wall's first row is padding, so the slider can sit over the top of the list.
        ListView wall = new ListView(inflater.getContext());
        wall.setId(android.R.id.list);
        root.addView(wall, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // For example, 140 dp becomes 280 px on a display with density 2.0.
        int sliderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SLIDER_HEIGHT_DP,
                getResources().getDisplayMetrics());
        slider = new ViewPager(inflater.getContext());
        slider.setId(R.id.smart_content_card);
        // Added after the list, so it draws above the list, pinned to the top at the computed
        // height.
        root.addView(slider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sliderHeight, Gravity.TOP));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int cardWidth = (int) (getResources().getDisplayMetrics().widthPixels * CARD_WIDTH_SHARE);
        // The adapter is given the child fragment manager, so any pages it creates belong to this
        // fragment.
        sliderAdapter = new SmartContentSliderAdapter(getChildFragmentManager(), cardWidth);
        slider.setAdapter(sliderAdapter);

        bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        SocialWallAdapter wallAdapter = new SocialWallAdapter(socialWallModel, getActivity());
        wallAdapter.setBitmapHandler(bitmapHandlerFactory.getListBitmapHandler());
        ListView wall = (ListView) view.findViewById(android.R.id.list);
        wall.setAdapter(new EndlessDataSourceAdapter(getActivity(), wallAdapter, R.layout.list_item_loading));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the load starts, so this fragment hears modelDidFinishLoad for that
        // load.
        sliderModel.addDelegate(this);
        loadSlider();
        // The wall keeps its loaded content across stops and restores; only a model that is not
        // loaded starts loading.
        if (!socialWallModel.isLoaded()) {
            socialWallModel.loadWithMore(false);
        }

        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            // The slider shows bookmarked and scheduled sessions, so it follows the sync's changes.
            compassObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    loadSlider();
                }
            };
            // true: changes to URIs below the compass URI notify the observer too.
            getActivity().getContentResolver().registerContentObserver(
                    EventContentProvider.buildListUri(event, "event-compass").build(), true, compassObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // sliderModel is static and can be set to null outside this fragment, hence the check.
        if (sliderModel != null) {
            sliderModel.removeDelegate(this);
        }
        if (compassObserver != null) {
            // Unregistered and set to null, so the next onStart registers a fresh observer and the
            // old one is not left attached.
            getActivity().getContentResolver().unregisterContentObserver(compassObserver);
            compassObserver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SOCIAL_WALL, socialWallModel);
    }

    private void loadSlider() {
        if (sliderModel != null) {
            // Marks the model as loading before asking for data; modelDidFinishLoad or
            // modelDidFailLoadWithError later marks it loaded.
            sliderModel.setLoading();
            sliderModel.loadWithMore(false);
        }
    }

    //---------------------------------------------------------------------------------------------
    // IModelDelegate, for the slider model
    //---------------------------------------------------------------------------------------------

    @Override
    public IModel getModel() {
        return sliderModel;
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        if (DEBUG) CCLogger.log(TAG, "modelDidFinishLoad", "slider items = " + (sliderModel != null ? sliderModel.getCount() : 0));
        // The adapter exists only after the view was created; a load that finishes earlier just
        // marks the model loaded.
        if (sliderAdapter != null) {
            sliderAdapter.notifyDataSetChanged();
        }
        if (sliderModel != null) {
            sliderModel.setLoaded();
        }
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        CCLogger.warn(TAG, "modelDidFailLoadWithError", error);
        if (sliderModel != null) {
            sliderModel.setLoaded();
        }
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }

    @Override
    public void modelDidChange(IModel model) {
    }
}
