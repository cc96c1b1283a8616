/*
 * Builds the detail screen for a single Activity, on top of SchedulableLayoutBuilder.
 * initModelObject (or readFromParcel) sets _dataObject, and every later step reads it.
 * loadRelatedObjects stores presenters, and subsessions when that feature is on, in the shared
 * related-objects map. onPostRelatedObjectFetch then fills the related sections from that map,
 * while onPostObjectFetch and loadCard fill the buttons and the header card. Photos come either
 * from the cached photoAssets list or, for signed-in users, from an ActivityUserPhotosFetcher that
 * reports back through the UserPhotosWatcher callbacks until onStop removes this builder as a
 * watcher.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.detail.net.ActivityUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.survey.SurveyStub;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for loading the DetailView for an Activity.
 * @see DetailLayoutBuilder
 *
 */
public class ActivityLayoutBuilder extends SchedulableLayoutBuilder implements UserPhotosWatcher, SocialSharingListener{

    /**
     * Class.toString gives "class " followed by the full class name, so log lines carry that
     * longer form rather than the simple name.
     */
    private static final String TAG = ActivityLayoutBuilder.class.toString();
	
	/**
	 * Null until initModelObject or readFromParcel sets it; getModelObject, the card, the title
	 * and the photo fetch all read this field.
	 */
	Activity _dataObject;
    /**
     * Only created in loadPhotos for authenticated users, so it stays null for signed-out users
     * and onStop has to check it.
     */
    ActivityUserPhotosFetcher photosFetcher;

    /**
     * Parcelable needs this creator to rebuild builders; both methods just delegate to the Parcel
     * constructor or allocate an empty array.
     */
    public static final Parcelable.Creator<ActivityLayoutBuilder> CREATOR = new Parcelable.Creator<ActivityLayoutBuilder>() {
        public ActivityLayoutBuilder createFromParcel(Parcel in) {
            return new ActivityLayoutBuilder(in);
        }

        public ActivityLayoutBuilder[] newArray(int size) {
            return new ActivityLayoutBuilder[size];
        }
    };
	
    public ActivityLayoutBuilder(){
        super();
    }
    
    public ActivityLayoutBuilder(Parcel in){
        super(in);
    }


	
	/**
	 * A format string with one %s slot after tag_oid= that the superclass fills in.
	 */
	@Override String getTagDetailBaseUrl() {
		return "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20";
	}
	
	/**
	 * Loads surveys, speakers, subsessions, activities and tags
	 */
	@Override
	protected void onPostRelatedObjectFetch(){
		// The superclass's related items load first, then this class's sections in a fixed order:
		// polling surveys, speakers, subsessions, standard surveys, related activities, tags.
		super.onPostRelatedObjectFetch();
		
		loadRelatedSurveysWithType(Survey.SurveyType.POLLING);
    	loadRelatedSpeakers();
		// Reads the "subsessions" entry that loadRelatedObjects stores; if that entry is missing,
		// the subsession section is hidden.
		loadSubsessions();
		loadRelatedSurveysWithType(Survey.SurveyType.STANDARD);
    	loadRelatedActivities();
		loadRelatedTags();
	}
	
	/**
	 * Loads presenters and subsessions
	 */
	@Override
	protected void loadRelatedObjects() {
		super.loadRelatedObjects();
    	Activity activity = (Activity)getModelObject();
    	// Presenters are ordered by sort_order_key and stored under "presenters" for the speaker
    	// section.
    	final List<Presenter> presenters = activity.getRelatedObjectsForTable("presenters", Presenter.class, "sort_order_key");
    	getRelatedObjects().put("presenters", presenters);
    	
    	// With the feature off, no "subsessions" key is stored, so in a non-empty map
    	// loadSubsessions gets null and hides its section.
    	if(ApplicationSettings.isFeatureEnabled("subsessions")){
    		final List<Activity> subsessions = activity.getSubsessions();
    		getRelatedObjects().put("subsessions", subsessions);
    	}
	}
	
	/**
	 * Sets up schedulable and remindable buttons and items.
	 */
	@Override
	protected void onPostObjectFetch(SyncObject obj){
		super.onPostObjectFetch(obj);
        // A null obj means the lookup failed, so no buttons or survey are set up. If the fragment
        // can't be reached, the InstantiationException is swallowed and the buttons are left as
        // they were.
        if(obj != null){
            try {
                final OnBuildCallback listener = getDetailFragmentSafely();
                listener.setupSchedulableButton();
                // Passes the cached _dataObject, not obj; the two refer to the same record only if
                // initModelObject loaded it.
                listener.setupRemindableButton(_dataObject);

                loadSurveyStub();
            } catch (InstantiationException ex) {
                //Do nothing.
            }
        }
	}

	@Override
	public SyncObject getModelObject() {
		return _dataObject;
	}

	@Override
    public int getLayoutID() {
    	return R.layout.view_detail_activity;
    }

	@Override public SyncObject initModelObject(String oid) {
		// The lookup result is kept in _dataObject as well as returned, so later steps don't
		// repeat the query.
		_dataObject = SyncObject.findFirstByOid(Activity.class, oid);
		return _dataObject;
	}

	/**
	 * Loads the top level elements (location, rating, activity code, notes, bookmarks)
	 */
	@Override
	protected void loadCard() {
        try {
        	final TextView title = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_title);
        	title.setText(getCardTitle());
            TextView parentSession = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_subtitle);
            // The parent line is filled in only when the feature is enabled, this activity has a
            // non-empty parent oid and that parent can be found; otherwise the subtitle keeps its
            // layout default.
            if (ApplicationSettings.isFeatureEnabled("subsessions") && !TextUtils.isEmpty(_dataObject.getParentActivityOid())) {
                Activity parentActivity = SyncObject.findFirstByOid(Activity.class, _dataObject.getParentActivityOid());
                if (parentActivity != null) {
                    String subsessionPrefix = parentSession.getResources().getString(com.pelnenix.bearing.R.string.cc_subsession_prefix);
                    // The HTML font tag colours the parent's name blue after the prefix text;
                    // Html.fromHtml turns it into a styled Spanned.
                    Spanned spanned = Html.fromHtml(String.format("%s <font color=\"#0000ff\">%s", subsessionPrefix, parentActivity.getName()));
                    parentSession.setText(spanned);
                    parentSession.setVisibility(View.VISIBLE);
                        
                    // The detail URL is stored as the view's tag next to the fragment's shared
                    // click listener, the same pairing used for subsession cards.
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", _dataObject.getParentActivityOid());
                    parentSession.setTag(url);
                    parentSession.setOnClickListener(getDetailFragmentSafely().getSharedClickListener());
                }         
            }
            final TextView activityCodeLabel = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_activity_code);
            final String activityCode = _dataObject.getActivityCode();
            // A null or empty code hides the label entirely instead of showing a blank line.
            if (!StringUtility.isNullOrEmpty(activityCode)) {
            	activityCodeLabel.setText(activityCode);
            } else {
            	activityCodeLabel.setVisibility(View.GONE);
            }

            final TextView locationLabel = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_location_text);
            locationLabel.setText(_dataObject.getLocationName());

            Asset mainAsset = _dataObject.imageMainAsset();
            addMainAsset(mainAsset);

            final TextView date = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_compass_list_date);

            date.setText(DateUtility.formatDisplayableStartAndEndDate(_dataObject.getStartDatetime(), _dataObject.getEndDatetime(),
                    Event.getSelectedEventTimeZone()));

            // Stays null when there is no location oid, so setupLocation gets no map URL.
            String locationUrl = null;
            if(!StringUtility.isNullOrEmpty(_dataObject.getLocationOid())){
                locationUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(null,_dataObject.getLocationOid());
            }
            getDetailFragmentSafely().setupLocation(locationUrl);
            getDetailFragmentSafely().setupLocationLabel(_dataObject.getLocationOid(), _dataObject.getLocationName());
            getDetailFragmentSafely().setupRatings();
            getDetailFragmentSafely().setupNotes();
            getDetailFragmentSafely().setupBookmarks();
            getDetailFragmentSafely().setupAttendeeCount();

        } catch(InstantiationException ex) {
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", ex.getMessage()));
        }
	}
	
	@Override
	public String getDetailTextForModelObject() {
		// Returns null when no object is loaded, but an empty string when the activity simply has
		// no description.
		if (_dataObject == null) return null;
		
		StringBuilder toReturn = new StringBuilder();
		if(!StringUtility.isNullOrEmpty(_dataObject.getActivityDescription()))
            toReturn.append(_dataObject.getActivityDescription());
        return toReturn.toString();
	}
	
	@Override
	public String getCardTitle() {
		String toReturn = null;
		if (_dataObject != null) {
			toReturn = _dataObject.getName();
		}
		return toReturn;
	}

	@Override
	protected boolean supportsRatings() {
		return true;
	}

	@Override
	public boolean supportsCheckins() {
		return true;
	}



    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The activity goes after the superclass state, so readFromParcel must read in the same
        // order: super first, then this object.
        out.writeParcelable(_dataObject, flags);
    }

    @Override
    void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Uses Activity's class loader so the parcelled model class can be resolved.
        _dataObject = in.readParcelable(Activity.class.getClassLoader());
    }


	private void loadSurveyStub() {
		try{
			// If the view can't be reached, findViewByIdSafely throws and the whole survey step is
			// skipped with a warning.
			final View button = findViewByIdSafely(R.id.cc_event_guide_detail_survey_button);
			if(SurveyStub.shouldShowSurvey()){
				button.setVisibility(View.VISIBLE);

				final WebView wv = (WebView)getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_survey_hidden_web_view);

				// One SurveyStub per load, bound to this activity's oid and captured by the click
				// listener below.
				final SurveyStub survey = new SurveyStub(_dataObject.getOid());

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Network is checked at click time, not at setup, so the button stays
						// visible offline and shows a short toast instead.
						if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                            survey.postWithWebView(wv);
                        } else {
                            Toast.makeText(view.getContext(), com.pelnenix.bearing.R.string.cc_no_network_connection_message, Toast.LENGTH_SHORT).show();
                        }
					}
				});
			} else{
				button.setVisibility(View.GONE);
			}
		}catch (InstantiationException e){
            CCLogger.warn(TAG, "loadSurvey", String.format("Unable to load survey: %s", e.getMessage()));
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        
        // stop receiving photo callbacks once stopped
        if(photosFetcher != null){
            // Stops a fetch that finishes later from calling back into a stopped screen.
            photosFetcher.removeWatcher(this);
        }
    }

    @Override
    protected void loadPhotos(){
        // A non-empty cache is shown as is with no new request; clearing photoAssets (as
        // onPhotoShareFinished does) forces a refetch.
        if(photoAssets != null && photoAssets.size() > 0){
            loadPhotos(photoAssets);
        } else{
            // The spinner goes on before either path; both the superclass load and the async fetch
            // start from here.
            showProgress(true);

            boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
            if(!isAuthenticated){
                super.loadPhotos();
            } else{
                // signed-in users also get their own photos for this activity
                photosFetcher = new ActivityUserPhotosFetcher();
                photosFetcher.addWatcher(this);
                // The result arrives later through photosFinishedDownloading or
                // photosFinishedDownloadingWithError.
                photosFetcher.fetchPhotosFor(_dataObject.getOid());
            }
        }
    }

    @Override
    public void photosFinishedDownloading(List<Asset> assets) {
        if(DebugConstants.DEBUG) CCLogger.log(TAG, "photosFinishedDownloading", String.format("Finished downloading %d photos", assets.size()));

        // Preloaded assets are appended first, then the downloaded ones, so the user's own photos
        // follow the bundled ones in the list passed on.
        if(photoAssets == null){
            photoAssets = new ArrayList<Asset>();
        }

        List<Asset> preloadedAssets = getPreloadedAssets();
        photoAssets.addAll(preloadedAssets);
        photoAssets.addAll(assets);

        loadPhotos(photoAssets);
    }

    @Override
    public void photosFinishedDownloadingWithError(String error) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", error);
        try {
            Context context = getDetailViewSafely().getContext();
            // The flag is static on DetailLayoutBuilder, so while it is set no other builder shows
            // this dialog either; choosing retry clears it and calls loadPhotos again.
            if(!hasShownFailedToLoadPhotoDialog){
                DetailLayoutBuilder.hasShownFailedToLoadPhotoDialog = true;
                SimpleAlertDialogBuilder.showFailedToLoadPhotosDialog(context, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DetailLayoutBuilder.hasShownFailedToLoadPhotoDialog = false;
                        loadPhotos();
                    }
                });
            }

            // Runs whether or not the dialog was shown, so the superclass photo load still happens
            // after a fetch error.
            super.loadPhotos();
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "photosFinishedDownloadingWithError", String.format("Unable to finish loading photos: %s", ex.getMessage()));
        }
    }

    @Override
    public void onPhotoShareStarted() {
        showProgress(true);
    }

    @Override
    public void onPhotoShareFinished() {
        showProgress(false);
        // Emptying the cache makes the size check in loadPhotos fail, so a signed-in user's
        // photos, including a newly shared one, are fetched again.
        if (photoAssets != null)
            photoAssets.clear();
        loadPhotos();
    }
    
    
    //==============================================================
    //BEGIN SUPPORT FOR ACTIVITY RELATED ITEMS
    //==============================================================
    /**
     * Renders each of the subsessions of this model object
     * by showing the title, first speaker, start and end time, and image.
     */
    protected void loadSubsessions() {
		try {
			// Without an inflater no cards can be built, so the section is left untouched.
			if (getLayoutInflater() == null) return;
			List<? extends SyncObject> activities = new ArrayList<Activity>();

			// Starts from an empty list and reads the map only when it has entries, so an empty
			// map takes the hidden-section path.
			if (!getRelatedObjects().isEmpty()) {
				activities = (List<? extends SyncObject>) getRelatedObjects().get("subsessions");
			}

			final ViewGroup activityContainer = (ViewGroup) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_subsession);
			boolean needsDivider = false;
			// Clearing first lets this method run more than once without duplicating cards.
			activityContainer.removeAllViews();
			if (activities == null || activities.isEmpty()) {
				if (DebugConstants.DEBUG) {
					CCLogger.log(TAG, "loadRelatedActivities", String.format("no activities for class %s", getModelObject().getClass().getSimpleName()));
				}
				getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_subsession_header).setVisibility(View.GONE);
				activityContainer.setVisibility(View.GONE);
			} else {
				activityContainer.setVisibility(View.VISIBLE);
				getDetailFragmentSafely().getView().findViewById(R.id.cc_event_guide_detail_subsession_header).setVisibility(View.VISIBLE);
				for (SyncObject activityObject : activities) {
					// Puts a divider before every card except the first; needsDivider only turns
					// true after a card is added, so a null inflation adds no divider.
					if (needsDivider) {
						getLayoutInflater().inflate(R.layout.element_detail_divider_bar, activityContainer);
					}
					Activity theActivity = (Activity) activityObject;
					// Inflated without attaching, so the card can be filled in and then added
					// explicitly at the end.
					ViewGroup subsessionCard = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_left_image, activityContainer, false);
					if (subsessionCard != null) {
						TextView title = (TextView) subsessionCard.findViewById(R.id.list_item_title);
						TextView firstSpeaker = (TextView) subsessionCard.findViewById(R.id.list_item_subtitle);
						TextView startAndEndTime = (TextView) subsessionCard.findViewById(R.id.list_item_role);
						ImageView imageView = (ImageView) subsessionCard.findViewById(R.id.list_item_async_image);

						title.setText(theActivity.getName());
						// The subtitle comes from first presenter, then Person, then display name;
						// if any step is missing or the name is empty, the subtitle is hidden.
						Presenter presenter = Presenter.getFirstPresenterByActivity(theActivity.getOid());
						String name = null;
						if (presenter != null) {
							Person person = Person.findFirstByOid(Person.class, presenter.getPersonOid());
							if (person != null) {
								name = person.displayName();
							}
						}
						if (!StringUtility.isNullOrEmpty(name)) {
							firstSpeaker.setText(name);
						} else {
							firstSpeaker.setVisibility(View.GONE);
						}
						// Shows only the times, as "start - end", in the selected event's time
						// zone.
						String str = DateUtility.formatTimeOnly(theActivity.getStartDatetime(), Event.getSelectedEventTimeZone());
						str += " - " + DateUtility.formatTimeOnly(theActivity.getEndDatetime(), Event.getSelectedEventTimeZone());

						startAndEndTime.setText(str);
						startAndEndTime.setVisibility(View.VISIBLE);

						Asset imageAsset = theActivity.imageMainAsset();
						if (imageAsset != null) {
							ILoadable loadable = imageAsset.getLoadable(true);
							// The bitmap handler's returned drawable is set on the image at once;
							// a subsession with no main asset hides the image view instead.
							final Drawable drawable = getDetailFragmentSafely().getBitmapHandler().load(loadable, imageView, null);
							imageView.setImageDrawable(drawable);
						} else {
							imageView.setVisibility(View.GONE);
						}

						String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", theActivity.getOid());
						subsessionCard.setTag(url);
						subsessionCard.setOnClickListener(getDetailFragmentSafely().getSharedClickListener());

						activityContainer.addView(subsessionCard);
						needsDivider = true;
					}
				}
			}
		} catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadSubsessions", String.format("Unable to subsessions: %s", ex.getMessage()));
		}
	}
    
    //==============================================================
    //END SUPPORT FOR ACTIVITY RELATED ITEMS
    //==============================================================

    @Override
    protected void setTitleBarText() {
        // With entity_nicknames on, the activity's own name goes straight into the title bar; if
        // no activity is loaded, the title is left alone.
        if(!ApplicationSettings.isFeatureEnabled("entity_nicknames")){
            super.setTitleBarText();
        } else{
            if(_dataObject != null){
                String title = _dataObject.getName();
                try {
                    getDetailFragmentSafely().initTitleBar(title);
                } catch (InstantiationException ex) {
                    CCLogger.warn(TAG, "setTitleBarText", String.format("Unable to set title bar text: %s", ex.getMessage()));
                }
            }
        }
    }
}
