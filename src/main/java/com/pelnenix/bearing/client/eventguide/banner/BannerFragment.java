/*
 * Drives one image view from a BannerManager that onCreate restores or creates and makes this
 * fragment the delegate of. The manager's timer calls bannerTimerFired, and the runnables given to
 * startBannerEngine and reloadBanners run later; each of these hands nextBanner() to showBanner.
 * The manager is parcelled under its own key in saved state, and a bundle of the same shape is
 * accepted at creation, so one fragment can continue another's rotation. The engine starts in
 * onViewCreated or onResume, depending on autoResume, and is stopped in onPause (auto resume only)
 * and always in onDestroyView, after which showBanner does nothing until a new view exists.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.LoadableImageView;

/**
 * Shows the event's banners one after the other, as {@link BannerManager} rotates them; tapping a
 * banner opens its url. With auto resume the rotation runs only while the fragment is resumed and
 * picks up where the saved banner state left off; otherwise it runs while the view exists.
 */
public class BannerFragment extends Fragment implements IBannerManagerDelegate {
    static final String TAG = BannerFragment.class.getSimpleName();
    static final boolean DEBUG = BannerManager.DEBUG;

    /** The tag the banner is added under; the navigator saves its state through it. */
    public static final String BANNER_TAG = "bannerFragment" + (ApplicationDelegate.isTablet() ? "Tablet" : "Phone");

    private static final String ARG_AUTO_RESUME = "autoResume";
    private static final String ARG_BANNER_STATE = "bannerState";
    /**
     * Key of the parcelled BannerManager inside a banner state bundle, whether that bundle came
     * from onSaveInstanceState or from ARG_BANNER_STATE.
     */
    private static final String STATE_BANNER_MANAGER = "bannerManager";

    private BannerManager bannerManager;
    private LoadableImageView bannerView;
    private Banner currentBanner;
    private BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Read once in onCreate from the arguments; false when there are no arguments.
     */
    private boolean autoResume;

    /**
     * @param autoResume true to rotate only while resumed
     * @param bannerState state saved by another banner fragment, so the rotation continues, or null
     */
    public static BannerFragment createWithAutoResume(boolean autoResume, Bundle bannerState) {
        BannerFragment fragment = new BannerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_AUTO_RESUME, autoResume);
        // bannerState may be null, in which case onCreate falls back to a new BannerManager.
        args.putBundle(ARG_BANNER_STATE, bannerState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        autoResume = args != null && args.getBoolean(ARG_AUTO_RESUME);

        // A saved instance state wins over the state passed at creation, so after recreation the
        // fragment restores its own manager rather than the one it was created with.
        Bundle state = savedInstanceState;
        if (state == null && args != null) {
            state = args.getBundle(ARG_BANNER_STATE);
        }
        if (state != null) {
            // Set so the bundle can load the BannerManager class when it unparcels it.
            state.setClassLoader(BannerManager.class.getClassLoader());
            bannerManager = state.getParcelable(STATE_BANNER_MANAGER);
        }
        // Covers both no state at all and a state bundle that has no manager under the key.
        if (bannerManager == null) {
            bannerManager = new BannerManager();
        }
        // Done for restored managers too, so the timer callbacks reach this instance.
        bannerManager.setDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bannerView = new LoadableImageView(inflater.getContext());
        bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bannerView.setAdjustViewBounds(true);
        bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bannerView.setBitmapHandler(bitmapHandlerFactory.getBitmapHandler());
        // Hidden until showBanner has a banner for it; GONE takes no layout space, so an empty
        // banner slot is invisible.
        bannerView.setVisibility(View.GONE);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrentBanner();
            }
        });
        return bannerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!autoResume) {
            startRotation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoResume) {
            startRotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (autoResume) {
            bannerManager.stopBannerEngine();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopped whatever autoResume is; clearing bannerView and currentBanner turns later
        // callbacks into no-ops and lets refresh fill the slot once a new view exists.
        bannerManager.stopBannerEngine();
        bannerView = null;
        currentBanner = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so a recreated fragment gets this manager back
        // instead of a new one.
        outState.putParcelable(STATE_BANNER_MANAGER, bannerManager);
    }

    /**
     * Reloads the banners, e.g. after the event's data changed, and shows one if none is shown.
     */
    public void refresh() {
        if (DEBUG) CCLogger.log(TAG, "refresh");
        // The activity keeps a reference before the fragment is created.
        if (bannerManager == null) {
            return;
        }
        bannerManager.reloadBanners(new Runnable() {
            @Override
            public void run() {
                // Only fills an empty slot; a banner already showing stays until the next timer
                // tick.
                if (currentBanner == null) {
                    showBanner(bannerManager.nextBanner());
                }
            }
        });
    }

    @Override
    public void bannerTimerFired(BannerManager manager) {
        showBanner(manager.nextBanner());
    }

    private void startRotation() {
        bannerManager.startBannerEngine(new Runnable() {
            @Override
            public void run() {
                showBanner(bannerManager.nextBanner());
            }
        });
    }

    void showBanner(Banner banner) {
        if (bannerView == null || banner == null) {
            return;
        }
        // The image is loaded again only when Banner.equals says the banner changed, so the same
        // banner coming round again keeps its loaded image.
        if (!banner.equals(currentBanner)) {
            bannerView.setLoadable(banner.getLoadable(false));
        }
        currentBanner = banner;
        bannerView.setVisibility(View.VISIBLE);
    }

    void openCurrentBanner() {
        Banner banner = currentBanner;
        // getActivity() is null once the fragment is detached, so a tap then is ignored, as is a
        // banner without a url.
        if (banner != null && !TextUtils.isEmpty(banner.getUrl()) && getActivity() != null) {
            if (DEBUG) CCLogger.log(TAG, "openCurrentBanner", "opening " + banner.getUrl());
            Navigator.getInstance().openUrl(banner.getUrl(), getActivity());
        }
    }
}
