/*
 * Shows an event guide whose center fragment is built from the intent's load URL and, when banners
 * are on, a banner fragment in its own container. Banners are on for tablets or when the intent
 * sets the banners-enabled extra. The same check picks the layout, so the banner container is used
 * only with the banner layout.
 */
package com.pelnenix.bearing.widget;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.navigator.FragmentFactory;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * Activity that contains an event guide and a banner
 */
public class BannerActivity extends GuideActivity implements Navigator.NxUrlDefined{
	@Override
	protected void initBannerFragment(Bundle savedInstanceState){
		if (bannersEnabled()) {
			// On a fresh start the banner is built from saved state in the extra-data bundle;
			// after recreation the fragment manager restores it, so it is found by tag instead of
			// added again.
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getBundleExtra("com.pelnenix.extraData");
				Bundle bannerState = extras == null? null : (Bundle) extras.getBundle("com.pelnenix.banner.state");
				bannerFragment = BannerFragment.createWithAutoResume(true, bannerState);
				exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
			} else {
				bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Recreation keeps the restored center fragment.
		if (savedInstanceState == null) {
			String desiredAfterUrl = getIntent().getStringExtra("com.pelnenix.client.navigator.load_url");
			Fragment f = FragmentFactory.from(desiredAfterUrl, getIntent().getBundleExtra("com.pelnenix.extraData"));
			
			exchangeFragmentByTag(f, "centerFragment", R.id.container);
		}
	}
	
	@Override
	protected int specifyContentViewId(){
		return bannersEnabled() ? R.layout.view_expandable_event_guide : R.layout.view_expandable_event_guide_simple;
	};
	
	@Override
	public Uri getNxUrl() {
		String urlAfter = getIntent().getStringExtra("com.pelnenix.client.navigator.load_url");
		Uri uri = EventContentProvider.urlToUri(urlAfter, event);
		return uri;
	}
	
	private boolean bannersEnabled(){
		return isTablet() || getIntent().getBooleanExtra("com.pelnenix.client.banners_enabled", false);
	}
}
