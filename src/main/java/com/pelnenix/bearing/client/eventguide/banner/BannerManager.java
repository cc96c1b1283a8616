/*
 * Rotates through banners on a repeating six-second timer and tells a delegate at each tick.
 * startBannerEngine loads banners off the main thread with an AsyncTask and posts the timer task
 * to a Handler; each run calls the delegate and reposts itself until stopBannerEngine removes it.
 * nextBanner advances a wrapping index over the shared synchronized list and starts a reload when
 * the list is empty. The banner list and current index can be written to and restored from a
 * Parcel.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

public class BannerManager implements Parcelable{
    static final boolean DEBUG = DebugConstants.DEBUG_BANNERS;
	static final String TAG = BannerManager.class.getSimpleName();
	
	/**
	 * Rebuilds a manager through the Parcel constructor, which restores the banners and index but
	 * not the delegate or running flag.
	 */
	public static final Creator<BannerManager> CREATOR = 
	    new Creator<BannerManager>(){

            @Override
            public BannerManager createFromParcel(Parcel in) {
               return new BannerManager(in);
            }

            @Override
            public BannerManager[] newArray(int size) {
               return new BannerManager[size];
            }
	};
	
	
	private class BannerTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// The delegate is checked on each tick, and the repost below happens even without one,
			// so the timer keeps going until stopBannerEngine.
			if (bannerManagerDelegate != null) {
				bannerManagerDelegate.bannerTimerFired(BannerManager.this);
			}
			
			// Schedule the next tick
			handler.postDelayed(this, 6000);
		}	
	}
	
	protected Handler handler;
	private boolean running;
	protected IBannerManagerDelegate bannerManagerDelegate;
	final List<Banner> banners;
	private int currentBanner;
	protected BannerTimerTask task;
	
	public BannerManager() {
		super();
		// A no-argument Handler is bound to the constructing thread's looper, so the timer task
		// runs on that thread.
		handler = new Handler();
		bannerManagerDelegate = null;
		// Synchronized because the background reload passes this list to Banner.updateBanners
		// while the main thread reads it in nextBanner.
		banners = Collections.synchronizedList(new ArrayList<Banner>());
		task = new BannerTimerTask();
	}
	
	public BannerManager(Parcel in) {
	   this();
	   readFromParcel(in);
	}
	
	public void setDelegate(IBannerManagerDelegate delegate) {
		this.bannerManagerDelegate = delegate;
	}

	public boolean startBannerEngine(Runnable runOnFirstLoad) {
		if (DEBUG){
		    CCLogger.log(TAG, "startBannerEngine"); 
		}
		reloadBanners(runOnFirstLoad);
		// Removing first keeps a second start from scheduling a second copy of the task.
		handler.removeCallbacks(task);
		handler.postDelayed(task, 6000);
		running = true;
		return true;
	}
	
	public void reloadBanners(Runnable runOnFirstLoad) {
		// Captured before the load so the first banner is advanced to only when the list goes from
		// empty to non-empty.
		final boolean wereEmpty = banners.isEmpty();
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				// This local list shadows the field; both are handed to Banner.updateBanners on
				// the worker thread.
				List<Banner> banners = checkForBanners();
				Banner.updateBanners(BannerManager.this.banners, banners);
				return null;
			}
			
			@Override
				protected void onPostExecute(Void param) {
					if(wereEmpty && !banners.isEmpty()) {
						nextBanner();
					}
					// Runs after every reload finishes, even when nothing was loaded.
					if(runOnFirstLoad != null) {
						runOnFirstLoad.run();
					}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public List<Banner> checkForBanners() {
		final String rawQuery = GroupRestriction.getRawQueryForEntity("banners");
		return SyncObject.findByRawQuery(Banner.class, rawQuery);
	}

	public void stopBannerEngine() {
		if (DEBUG){
		    CCLogger.log(TAG, "stopBannerEngine", null);
		}
		handler.removeCallbacks(task);
		running = false;
	}

	public Banner nextBanner() {
		Banner banner = null;
		if(banners.isEmpty()) {
			// Returns null while an asynchronous reload is started; a later call can return a
			// banner.
			reloadBanners(null);
		} else {	
			// Wraps around the list, e.g. with 3 banners and currentBanner 2 the next index is 0.
			currentBanner = (currentBanner + 1) % banners.size();
			banner = banners.get(currentBanner);
		}
		return banner; 
	}
    
       @Override
       public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel: list first, then index.
        dest.writeList(banners);
        dest.writeInt(currentBanner);  
    }
    
    private void readFromParcel(Parcel from){
       from.readList(banners, this.getClass().getClassLoader());
       currentBanner = from.readInt();
}   
}
