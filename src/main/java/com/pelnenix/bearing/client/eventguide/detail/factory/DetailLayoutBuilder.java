package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.LoadableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills a {@link DetailFragment} with one model object. {@link #build(DetailFragment, String)}
 * loads the object and its related objects off the main thread, then, on the main thread:
 * {@link #onPostObjectFetch(SyncObject)}, the title, {@link #loadCard()} (the top of the screen),
 * {@link #onPostRelatedObjectFetch()} (description and related sections) and the photos.
 * Subclasses say which object and layout they show and which sections they load.
 */
public abstract class DetailLayoutBuilder implements Parcelable {
    private static final String TAG = DetailLayoutBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /** True while the "failed to load photos" dialog is up, so it shows once across builders. */
    public static boolean hasShownFailedToLoadPhotoDialog = false;

    /** The photos shown in the photo section, organizer photos first; null until loaded. */
    protected List<Asset> photoAssets;

    private String oid;
    private WeakReference<DetailFragment> fragmentRef;
    private final Map<String, List<?>> relatedObjects = new HashMap<String, List<?>>();
    private final List<Asset> preloadedAssets = new ArrayList<Asset>();

    protected DetailLayoutBuilder() {
    }

    protected DetailLayoutBuilder(Parcel in) {
        readFromParcel(in);
    }

    //---------------------------------------------------------------------------------------------
    // What subclasses provide
    //---------------------------------------------------------------------------------------------

    /** @return the url of a tag's list, with %s for the tag oid; null where the entity shows no tags. */
    String getTagDetailBaseUrl() {
        return null;
    }

    /** @return the loaded model object, or null. */
    public abstract SyncObject getModelObject();

    /** @return the layout of the detail screen: the session detail's, unless a subclass has its own. */
    public int getLayoutID() {
        return R.layout.view_detail_activity;
    }

    /** Loads and keeps the model object; runs off the main thread. */
    public abstract SyncObject initModelObject(String oid);

    /** Fills the top of the screen (title, date, location, ...). */
    protected abstract void loadCard();

    /** @return the description, as HTML, or null (none by default). */
    public String getDetailTextForModelObject() {
        return null;
    }

    /** @return the title of the card. */
    public abstract String getCardTitle();

    /** Ratings and check-ins are off unless a subclass supports them. */
    protected boolean supportsRatings() {
        return false;
    }

    public boolean supportsCheckins() {
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Building
    //---------------------------------------------------------------------------------------------

    /**
     * Loads the object with the given oid and fills the fragment's view with it.
     */
    public void build(DetailFragment fragment, final String oid) {
        this.oid = oid;
        fragmentRef = new WeakReference<DetailFragment>(fragment);
        new AsyncTask<Void, Void, SyncObject>() {
            @Override
            protected SyncObject doInBackground(Void... params) {
                SyncObject object = initModelObject(oid);
                if (object != null) {
                    loadRelatedObjects();
                }
                return object;
            }

            @Override
            protected void onPostExecute(SyncObject object) {
                DetailFragment detailFragment = fragmentRef.get();
                if (detailFragment == null || detailFragment.getView() == null) {
                    return;
                }
                onPostObjectFetch(object);
                detailFragment.onModelObjectLoaded(object);
                if (object != null) {
                    setTitleBarText();
                    loadCard();
                    onPostRelatedObjectFetch();
                    loadPhotos();
                }
            }
        }.execute();
    }

    /**
     * Loads what is related to the model object (off the main thread): the related objects of the
     * entity metadata and the object's own images.
     */
    protected void loadRelatedObjects() {
        relatedObjects.clear();
        SyncObject object = getModelObject();
        Map<String, List<? extends SyncObject>> fetched = EntityMetadata.fetchRelatedObjects(object);
        if (fetched != null) {
            relatedObjects.putAll(fetched);
        }

        preloadedAssets.clear();
        if (object != null) {
            preloadedAssets.addAll(findImageAssets(object.getTableName(), object.getOid()));
        }
    }

    /**
     * @return the images kept with the event for the entity (its assets of an IMAGE type); the
     *         gallery shows the same when opened by its URL alone.
     */
    public static List<Asset> findImageAssets(String tableName, String oid) {
        List<Asset> images = new ArrayList<Asset>();
        List<Asset> assets = SyncObject.findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{tableName, oid});
        if (assets != null) {
            for (Asset asset : assets) {
                String type = asset.getAssetType();
                if (type != null && type.startsWith("IMAGE")) {
                    images.add(asset);
                }
            }
        }
        return images;
    }

    /**
     * Called with the fetched object, or null when it was not found.
     */
    protected void onPostObjectFetch(SyncObject obj) {
        if (obj == null) {
            CCLogger.warn(TAG, "onPostObjectFetch", "no object found for oid " + oid);
        }
    }

    /**
     * Shows the description; subclasses add their related sections after calling this.
     */
    protected void onPostRelatedObjectFetch() {
        try {
            View view = getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_text);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String detail = getDetailTextForModelObject();
                if (StringUtility.isNullOrEmpty(detail)) {
                    text.setVisibility(View.GONE);
                } else {
                    text.setText(Html.fromHtml(detail));
                    text.setMovementMethod(new SafeLinkMovementMethod());
                    text.setVisibility(View.VISIBLE);
                }
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "onPostRelatedObjectFetch", e.getMessage());
        }
    }

    /**
     * Sets the title bar to the kind of object shown, e.g. "Session".
     */
    protected void setTitleBarText() {
        SyncObject object = getModelObject();
        if (object == null) {
            return;
        }
        String title = EntityMetadata.singularDisplayNameForTableName(object.getTableName());
        if (StringUtility.isNullOrEmpty(title)) {
            title = getCardTitle();
        }
        try {
            getDetailFragmentSafely().initTitleBar(title);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "setTitleBarText", e.getMessage());
        }
    }

    /**
     * Fills a card of a title and a subtitle: the card title, then the non-empty parts joined by
     * ", " (the subtitle is hidden when there are none).
     */
    protected void loadTitleAndSubtitleCard(String... subtitleParts) {
        try {
            ((TextView) findViewByIdSafely(R.id.cc_event_compass_list_title)).setText(getCardTitle());
            List<String> parts = new ArrayList<String>();
            for (String part : subtitleParts) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            TextView subtitle = (TextView) findViewByIdSafely(R.id.cc_event_compass_list_subtitle);
            subtitle.setText(TextUtils.join(", ", parts));
            subtitle.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    /**
     * Called when the fragment stops.
     */
    public void onStop() {
    }

    //---------------------------------------------------------------------------------------------
    // Related sections
    //---------------------------------------------------------------------------------------------

    /**
     * Lists the related surveys of the given type; a tap opens the survey.
     */
    protected void loadRelatedSurveysWithType(Survey.SurveyType type) {
        int containerId = type == Survey.SurveyType.POLLING ? R.id.cc_event_guide_detail_polling_surveys : R.id.cc_event_guide_detail_surveys;
        List<SyncObject> surveys = new ArrayList<SyncObject>();
        for (Object related : relatedList("surveys")) {
            if (related instanceof Survey && type.name().equalsIgnoreCase(((Survey) related).getAsString("survey_type"))) {
                surveys.add((Survey) related);
            }
        }
        try {
            ViewGroup container = prepareSection(containerId, 0, surveys.isEmpty());
            if (container == null) {
                return;
            }
            for (final SyncObject survey : surveys) {
                View row = addSectionRow(container, survey.getAsString("name"), null, null);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.getInstance().openSurvey((Survey) survey, getModelObject(), v.getContext());
                    }
                });
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedSurveysWithType", e.getMessage());
        }
    }

    /**
     * Lists the people presenting the object (its "presenters"); a tap opens the person.
     */
    protected void loadRelatedSpeakers() {
        List<?> presenters = relatedList("presenters");
        try {
            ViewGroup container = prepareSection(R.id.cc_event_guide_detail_speakers, R.id.cc_event_guide_detail_speakers_header,
                    presenters.isEmpty());
            if (container == null) {
                return;
            }
            for (Object related : presenters) {
                if (!(related instanceof Presenter)) {
                    continue;
                }
                Person person = SyncObject.findFirstByOid(Person.class, ((Presenter) related).getPersonOid());
                if (person != null) {
                    addSectionRow(container, person.displayName(), person.getTitle(),
                            NavigatorUrl.detailUrlWithTableNameAndOid("people", person.getOid()));
                }
            }
            if (container.getChildCount() == 0) {
                prepareSection(R.id.cc_event_guide_detail_speakers, R.id.cc_event_guide_detail_speakers_header, true);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedSpeakers", e.getMessage());
        }
    }

    /**
     * Lists the related sessions with their times; a tap opens the session.
     */
    protected void loadRelatedActivities() {
        List<Activity> activities = new ArrayList<Activity>();
        SyncObject self = getModelObject();
        for (Object related : relatedList("related_activities", "activities")) {
            if (related instanceof Activity && (self == null || !((Activity) related).getOid().equals(self.getOid()))) {
                activities.add((Activity) related);
            }
        }
        try {
            ViewGroup container = prepareSection(R.id.cc_event_guide_detail_related_activities,
                    R.id.cc_event_guide_detail_related_activities_header, activities.isEmpty());
            if (container == null) {
                return;
            }
            for (Activity activity : activities) {
                String time = DateUtility.formatDisplayableStartAndEndDate(activity.getStartDatetime(), activity.getEndDatetime(),
                        Event.getSelectedEventTimeZone());
                addSectionRow(container, activity.getName(), time,
                        NavigatorUrl.detailUrlWithTableNameAndOid("activities", activity.getOid()));
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedActivities", e.getMessage());
        }
    }

    /**
     * Lists the object's tags; a tap opens the list of the tag.
     */
    protected void loadRelatedTags() {
        List<?> tags = relatedList("tags");
        try {
            ViewGroup container = prepareSection(R.id.cc_event_guide_detail_tags, R.id.cc_event_guide_detail_tags_header, tags.isEmpty());
            if (container == null) {
                return;
            }
            for (Object related : tags) {
                if (related instanceof Tag) {
                    Tag tag = (Tag) related;
                    addSectionRow(container, tag.getName(), null, String.format(getTagDetailBaseUrl(), tag.getOid()));
                }
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedTags", e.getMessage());
        }
    }

    /**
     * Lists the related rows of a table (people with their titles, or named rows such as
     * locations) in the given section; a tap opens the row.
     */
    protected void loadRelatedRows(String table, int containerId, int headerId) {
        List<?> rows = relatedList(table);
        try {
            ViewGroup container = prepareSection(containerId, headerId, rows.isEmpty());
            if (container == null) {
                return;
            }
            for (Object related : rows) {
                SyncObject row = (SyncObject) related;
                Person person = row instanceof Person ? (Person) row : null;
                addSectionRow(container, person != null ? person.displayName() : row.getAsString("name"),
                        person != null ? person.getTitle() : null, NavigatorUrl.detailUrlWithTableNameAndOid(table, row.getOid()));
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedRows", e.getMessage());
        }
    }

    /**
     * @return the related objects by table name, filled by {@link #loadRelatedObjects()}.
     */
    protected Map<String, List<?>> getRelatedObjects() {
        return relatedObjects;
    }

    private List<?> relatedList(String... tables) {
        for (String table : tables) {
            List<?> list = relatedObjects.get(table);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        return new ArrayList<Object>();
    }

    /**
     * Empties a section's container and shows it (and its header), or hides both when empty.
     *
     * @return the container, or null when it is hidden or not in the layout
     */
    protected ViewGroup prepareSection(int containerId, int headerId, boolean empty) throws InstantiationException {
        View root = getDetailViewSafely();
        View containerView = root.findViewById(containerId);
        View header = headerId != 0 ? root.findViewById(headerId) : null;
        if (header != null) {
            header.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (!(containerView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup container = (ViewGroup) containerView;
        container.removeAllViews();
        container.setVisibility(empty ? View.GONE : View.VISIBLE);
        return empty ? null : container;
    }

    /**
     * Adds a title/subtitle row; with a url, tapping the row opens it.
     */
    protected View addSectionRow(ViewGroup container, String title, String subtitle, String url) throws InstantiationException {
        LayoutInflater inflater = getLayoutInflater();
        if (container.getChildCount() > 0) {
            inflater.inflate(R.layout.element_detail_divider_bar, container);
        }
        View row = inflater.inflate(R.layout.list_item_left_image, container, false);
        setRowText(row, R.id.list_item_title, title);
        setRowText(row, R.id.list_item_subtitle, subtitle);
        setRowText(row, R.id.list_item_role, null);
        View image = row.findViewById(R.id.list_item_async_image);
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        if (url != null) {
            row.setTag(url);
            row.setOnClickListener(getDetailFragmentSafely().getSharedClickListener());
        }
        container.addView(row);
        return row;
    }

    private static void setRowText(View row, int id, String text) {
        View view = row.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Photos
    //---------------------------------------------------------------------------------------------

    /**
     * Shows the photos kept with the event (the object's images).
     */
    protected void loadPhotos() {
        loadPhotos(getPreloadedAssets());
    }

    /**
     * Shows the given photos as thumbnails; a tap opens them full screen.
     */
    protected void loadPhotos(List<Asset> assets) {
        showProgress(false);
        try {
            View gridView = getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_photos);
            if (!(gridView instanceof GridLayout)) {
                return;
            }
            GridLayout grid = (GridLayout) gridView;
            grid.removeAllViews();
            if (assets == null || assets.isEmpty()) {
                grid.setVisibility(View.GONE);
                return;
            }
            grid.setVisibility(View.VISIBLE);

            Context context = grid.getContext();
            SyncObject object = getModelObject();
            final FullScreenImageLoader loader = new FullScreenImageLoader(context,
                    object != null ? object.getTableName() : null, object != null ? object.getOid() : null);
            int size = context.getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
            for (Asset asset : assets) {
                loader.addAsset(asset);
                View thumb = getLayoutInflater().inflate(R.layout.view_gallery_thumb, grid, false);
                if (thumb instanceof LoadableImageView) {
                    LoadableImageView thumbView = (LoadableImageView) thumb;
                    thumbView.setBitmapHandler(getDetailFragmentSafely().getBitmapHandler());
                    thumbView.setLoadable(asset.getThumbnailLoadable(size, size));
                }
                thumb.setTag(asset);
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loader.show((Asset) v.getTag());
                    }
                });
                grid.addView(thumb);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadPhotos", e.getMessage());
        }
    }

    /**
     * Shows or hides the photo section's progress indicator.
     */
    protected void showProgress(boolean show) {
        try {
            View progress = getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_photos_progress);
            if (progress != null) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } catch (InstantiationException e) {
            // The screen is gone; nothing to show.
        }
    }

    /**
     * @return the photos kept with the event for the object, main image first.
     */
    protected List<Asset> getPreloadedAssets() {
        return new ArrayList<Asset>(preloadedAssets);
    }

    /**
     * Shows the object's main image at the top and puts it first among the photos.
     */
    protected void addMainAsset(Asset asset) {
        if (asset == null) {
            return;
        }
        preloadedAssets.remove(asset);
        preloadedAssets.add(0, asset);
        try {
            View view = getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_main_image);
            if (view instanceof LoadableImageView) {
                LoadableImageView image = (LoadableImageView) view;
                ILoadable loadable = asset.getLoadable(false);
                image.setBitmapHandler(getDetailFragmentSafely().getBitmapHandler());
                image.setLoadable(loadable);
                image.setVisibility(View.VISIBLE);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "addMainAsset", e.getMessage());
        }
    }

    //---------------------------------------------------------------------------------------------
    // Access to the screen
    //---------------------------------------------------------------------------------------------

    /**
     * @throws InstantiationException when the fragment is gone or detached
     */
    protected DetailFragment getDetailFragmentSafely() throws InstantiationException {
        DetailFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        if (fragment == null || !fragment.isAdded()) {
            throw new InstantiationException("The detail fragment is not available.");
        }
        return fragment;
    }

    /**
     * @throws InstantiationException when the fragment or its view is gone
     */
    protected View getDetailViewSafely() throws InstantiationException {
        View view = getDetailFragmentSafely().getView();
        if (view == null) {
            throw new InstantiationException("The detail view is not available.");
        }
        return view;
    }

    /**
     * @throws InstantiationException when the view is gone or has no view with the id
     */
    protected View findViewByIdSafely(int id) throws InstantiationException {
        View view = getDetailViewSafely().findViewById(id);
        if (view == null) {
            throw new InstantiationException("No view with id " + id + " in the detail view.");
        }
        return view;
    }

    /**
     * @return an inflater for the screen, or null when the fragment is gone.
     */
    protected LayoutInflater getLayoutInflater() {
        DetailFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
        return (fragment != null && fragment.getActivity() != null) ? LayoutInflater.from(fragment.getActivity()) : null;
    }

    //---------------------------------------------------------------------------------------------
    // Parcelable
    //---------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(oid);
        out.writeList(photoAssets);
    }

    void readFromParcel(Parcel in) {
        oid = in.readString();
        ArrayList<Asset> assets = new ArrayList<Asset>();
        in.readList(assets, Asset.class.getClassLoader());
        photoAssets = assets.isEmpty() ? null : assets;
    }
}
