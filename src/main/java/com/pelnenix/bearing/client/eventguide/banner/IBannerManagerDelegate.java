/*
 * Callback a BannerManager calls on each timer tick.
 */
package com.pelnenix.bearing.client.eventguide.banner;

public interface IBannerManagerDelegate {
	void bannerTimerFired(BannerManager bannerManager);
}
