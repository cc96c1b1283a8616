package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.Bundle;

import com.pelnenix.bearing.client.global.controller.AExternalWebPageFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class CompassWebPageFragment extends AExternalWebPageFragment {
	protected final static String TAG = CompassWebPageFragment.class.getSimpleName();

	@Override
	protected String getWebPageUrl(String urlCommand) {
		Bundle args = getArguments();
		String redirectUrl = null;
		if (args != null) {
			redirectUrl = args.getString("redirect");
		}

		// The account page is the default, so any command other than "compass_profile" gets it;
		// urlCommand must be non-null because equals is called on it.
		CompassUriBuilder uriBuilder = new CompassUriBuilder(
				CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
		if (urlCommand.equals("compass_account")) {
			uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
		} else if (urlCommand.equals("compass_profile")) {
			uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_PROFILE_URL);
		}

		uriBuilder.appendQueryParameter("app_view", Boolean.toString(true));
		uriBuilder.appendAccessToken();

		if (redirectUrl != null) {
			uriBuilder.appendQueryParameter("redirect", redirectUrl);
		} else {
			// Without a "redirect" argument, the page redirects back to the event directory.
			CompassUriBuilder eventDirUri = new CompassUriBuilder();
			eventDirUri.encodedPath("nx://eventDirectory");
			uriBuilder.appendQueryParameter("redirect", eventDirUri.build().toString());
		}

		if (DebugConstants.DEBUG) {
			CCLogger.log(String.format("CompassWebPageFragment.getWebPageUrl : Base URL : %s",
					uriBuilder.toString()));
		}

		return uriBuilder.toString();
	}

	@Override
	protected void navigateOnError() {
		CCLogger.error(TAG, "navigateOnError", "Error navigating to the page");
	}

	@Override
	protected void actionOnSuccess() {
		PreferencesHelper.setIsFirstLoad(false);
	}
}
