/*
 * Lets the user pick a schedule filter through two levels in one ListView. The first level lists
 * the categories. The second lists the tracks, tags or speakers of one category, loaded on a
 * background thread. The openCategory field tells the click handler, back handling and saved state
 * which level is showing. Picking Full schedule, Bookmarks or an item finishes with RESULT_OK and
 * a ScheduleFilterObject. A missing event extra ends the activity at once as cancelled. The
 * incoming filter decides which row starts checked. After recreation the open category is
 * restored, but its items are queried again.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesFilteredSchema;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick how the sessions list is filtered: the full schedule, bookmarked sessions,
 * or one track, tag or speaker. The choice is returned as the "scheduleFilterObject" extra of the
 * result. Tracks, tags and speakers are listed with the queries of
 * {@link VActivitiesFilteredSchema#QUERY_MAP}.
 */
public class ScheduleFilterActivity extends BaseToolbarActivity {
    private static final String TAG = ScheduleFilterActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    // Extras, shared with ScheduleFragment.
    private static final String EXTRA_EVENT = "filter_event";
    /**
     * The same key carries the current filter in and the chosen filter back out.
     */
    private static final String EXTRA_FILTER_OBJECT = "scheduleFilterObject";

    private static final String STATE_CATEGORY = "category";

    // Categories; the names double as the QUERY_MAP keys.
    static final String CATEGORY_BOOKMARKS = "Bookmarks";
    static final String CATEGORY_TRACKS = "Tracks";
    static final String CATEGORY_TAGS = "Tags";
    static final String CATEGORY_SPEAKERS = "Speakers";

    /**
     * Order matters: a row's position on the category level indexes this array directly, and
     * labels and the checked row are built in this order.
     */
    private static final String[] CATEGORIES = {
            ScheduleFilterObject.CATEGORY_FULL_SCHEDULE, CATEGORY_BOOKMARKS, CATEGORY_TRACKS, CATEGORY_TAGS, CATEGORY_SPEAKERS
    };

    private ListView listView;
    private ScheduleFilterObject currentFilter;
    /** The category whose items are listed, or null while the categories are listed. */
    private String openCategory;
    /**
     * Backs the item level; row positions match indexes here because both are filled from the same
     * result list.
     */
    private final List<FilterItem> items = new ArrayList<FilterItem>();
    /**
     * Kept so a running load can be cancelled when leaving the item level or the activity.
     */
    private AsyncTask<String, Void, List<FilterItem>> itemsTask;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        setTitle(getString(com.pelnenix.bearing.R.string.action_schedule_filter));

        Event event = getIntent().getParcelableExtra(EXTRA_EVENT);
        if (event == null) {
            CCLogger.warn(TAG, "onCreate", "no event given, nothing to filter.");
            // This happens before any view is set up, so nothing else in onCreate runs.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        currentFilter = getIntent().getParcelableExtra(EXTRA_FILTER_OBJECT);
        if (currentFilter == null) {
            // No incoming filter is treated as no filter, which checks Full schedule.
            currentFilter = ScheduleFilterObject.Builder.buildWithNoFilter();
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (openCategory == null) {
                    // A null openCategory means the category level is showing, so the position
                    // indexes CATEGORIES.
                    onCategoryClicked(CATEGORIES[position]);
                } else if (position < items.size()) {
                    // Positions outside items are ignored, for example while a load is still
                    // running and the list is empty.
                    FilterItem item = items.get(position);
                    returnFilter(ScheduleFilterObject.Builder.buildWithFilter(openCategory,
                            columnForCategory(openCategory), item.oid, item.name));
                }
            }
        });
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        // The list goes into the toolbar layout's container when there is one; otherwise it
        // replaces the whole content view.
        if (container != null) {
            container.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            setContentView(listView);
        }

        // Only the category name is restored; its items are loaded again.
        String category = savedInstanceState != null ? savedInstanceState.getString(STATE_CATEGORY) : null;
        if (category != null) {
            showItems(category);
        } else {
            showCategories();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is saved on the category level, which restores to the categories.
        outState.putString(STATE_CATEGORY, openCategory);
    }

    @Override
    protected void onDestroy() {
        if (itemsTask != null) {
            // cancel(true) also interrupts the worker; a cancelled task never delivers its result.
            itemsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from a category's items returns to the categories.
        if (openCategory != null) {
            showCategories();
        } else {
            super.onBackPressed();
        }
    }

    private void onCategoryClicked(String category) {
        // Full schedule and Bookmarks finish at once. Bookmarks carries a null item oid because it
        // has no item level; any other category opens its items.
        if (ScheduleFilterObject.CATEGORY_FULL_SCHEDULE.equals(category)) {
            returnFilter(ScheduleFilterObject.Builder.buildWithNoFilter());
        } else if (CATEGORY_BOOKMARKS.equals(category)) {
            returnFilter(ScheduleFilterObject.Builder.buildWithFilter(CATEGORY_BOOKMARKS,
                    columnForCategory(CATEGORY_BOOKMARKS), null, labelForCategory(CATEGORY_BOOKMARKS)));
        } else {
            showItems(category);
        }
    }

    private void returnFilter(ScheduleFilterObject filterObject) {
        if (DEBUG) CCLogger.log(TAG, "returnFilter", String.valueOf(filterObject));
        Intent data = new Intent();
        data.putExtra(EXTRA_FILTER_OBJECT, filterObject);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void showCategories() {
        openCategory = null;
        // Cancelling stops a pending item load from delivering its result after going back to the
        // categories.
        if (itemsTask != null) {
            itemsTask.cancel(true);
            itemsTask = null;
        }
        List<String> labels = new ArrayList<String>();
        // Stays 0 (Full schedule) when the current filter's category matches none of the list, for
        // example no filter.
        int checked = 0;
        for (int i = 0; i < CATEGORIES.length; i++) {
            labels.add(labelForCategory(CATEGORIES[i]));
            if (CATEGORIES[i].equals(currentFilter.getFilterCategory())) {
                checked = i;
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        listView.setItemChecked(checked, true);
    }

    private void showItems(final String category) {
        openCategory = category;
        items.clear();
        // The empty adapter clears the previous rows while loading, so stale rows can't be
        // clicked.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>()));

        itemsTask = new AsyncTask<String, Void, List<FilterItem>>() {
            @Override
            protected List<FilterItem> doInBackground(String... categories) {
                return loadItems(categories[0]);
            }

            @Override
            protected void onPostExecute(List<FilterItem> result) {
                // The user may have gone back to the categories meanwhile.
                if (isFinishing() || !category.equals(openCategory)) {
                    // Results are also dropped when a different category was opened since; a
                    // cancelled task never gets here, because AsyncTask calls onCancelled instead.
                    return;
                }
                items.clear();
                items.addAll(result);
                List<String> names = new ArrayList<String>();
                // Stays -1, so no row is checked, unless the current filter is on this category
                // and its oid matches a loaded item.
                int checked = -1;
                for (int i = 0; i < items.size(); i++) {
                    names.add(items.get(i).name);
                    if (category.equals(currentFilter.getFilterCategory())
                            && items.get(i).oid != null && items.get(i).oid.equals(currentFilter.getFilterItemOid())) {
                        checked = i;
                    }
                }
                listView.setAdapter(new ArrayAdapter<String>(ScheduleFilterActivity.this,
                        android.R.layout.simple_list_item_single_choice, names));
                if (checked >= 0) {
                    listView.setItemChecked(checked, true);
                    listView.setSelection(checked);
                }
            }
        };
        // Runs on the thread pool so the load is not queued behind other AsyncTasks on the serial
        // executor.
        itemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category);
    }

    /**
     * Runs the category's query and turns each row into an item with an oid and a display name.
     */
    static List<FilterItem> loadItems(String category) {
        List<FilterItem> result = new ArrayList<FilterItem>();
        String sql = VActivitiesFilteredSchema.QUERY_MAP.get(category);
        if (sql == null) {
            // A category without a query yields an empty list rather than an error.
            return result;
        }
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql);
        if (rows == null) {
            return result;
        }
        for (ContentValues row : rows) {
            String oid = row.getAsString("oid");
            String name = row.getAsString("name");
            // Speakers without a display name are shown as "first last".
            if (TextUtils.isEmpty(name) && CATEGORY_SPEAKERS.equals(category)) {
                String first = row.getAsString("firstName");
                String last = row.getAsString("lastName");
                // For example first "Ada" and last null give "Ada " and then "Ada" after trimming;
                // both null give "".
                name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
            }
            // Rows without an oid are dropped because there would be nothing to filter on; a null
            // name becomes "" so the adapter always gets a string.
            if (oid != null) {
                result.add(new FilterItem(oid, name != null ? name : ""));
            }
        }
        return result;
    }

    /**
     * The column of the schedule view ("activity-tracks") that a category filters on.
     */
    static String columnForCategory(String category) {
        // Null for Full schedule and any category not listed below.
        String column = null;
        if (CATEGORY_BOOKMARKS.equals(category)) {
            column = "bookmark_oid";
        } else if (CATEGORY_TRACKS.equals(category)) {
            column = "track_oid";
        } else if (CATEGORY_TAGS.equals(category)) {
            column = "tag_oid";
        } else if (CATEGORY_SPEAKERS.equals(category)) {
            column = "person_oid";
        }
        return column;
    }

    private String labelForCategory(String category) {
        int resId;
        if (CATEGORY_BOOKMARKS.equals(category)) {
            resId = com.pelnenix.bearing.R.string.schedule_filter_bookmarks;
        } else if (CATEGORY_TRACKS.equals(category)) {
            resId = com.pelnenix.bearing.R.string.schedule_filter_tracks;
        } else if (CATEGORY_TAGS.equals(category)) {
            resId = com.pelnenix.bearing.R.string.schedule_filter_tags;
        } else if (CATEGORY_SPEAKERS.equals(category)) {
            resId = com.pelnenix.bearing.R.string.schedule_filter_speakers;
        } else {
            // Full schedule and any unknown category share this label.
            resId = com.pelnenix.bearing.R.string.schedule_filter_full_schedule;
        }
        return getString(resId);
    }

    /**
     * One selectable track, tag or speaker.
     */
    static class FilterItem {
        /**
         * Built only by loadItems, which never passes a null oid or a null name.
         */
        final String oid;
        final String name;

        FilterItem(String oid, String name) {
            this.oid = oid;
            this.name = name;
        }
    }
}
