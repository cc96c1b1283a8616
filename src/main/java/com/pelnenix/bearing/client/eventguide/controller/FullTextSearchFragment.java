/*
 * Runs a name search over four event tables on an AsyncTask and shows the hits in a two-line list
 * of name and kind. The query comes from setSearchQuery, the "search" argument or saved state.
 * Both setSearchQuery and setupDataSource go through search, which cancels any running task,
 * clears the list for an empty query, and otherwise hands the found rows to showResults if the
 * view still exists. findResults builds one limited SELECT per table, filters rows by group
 * visibility and keeps them in table order. results is the one list that both the adapter and the
 * click handler read.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the event's sessions, people, organizations and locations by name (nx://fullTextSearch)
 * and lists what matches, with the kind of each result; a tap opens the result's detail. Results
 * the user's groups may not see are left out. A list screen without ListFragment's Handler, as the
 * guide may make it on a worker thread.
 */
public class FullTextSearchFragment extends ABaseListViewFragment {
    private static final String TAG = FullTextSearchFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;
    private static final String STATE_QUERY = "searchQuery";
    /**
     * Cap per table, so the four tables give at most 200 results in total.
     */
    private static final int RESULTS_PER_KIND = 50;

    /** Per searched table: the column holding the name, and the columns searched. */
    private static final String[][] SEARCHES = {
            {"activities", "name", "name"},
            {"people", "coalesce(nullif(display_name, ''), trim(ifnull(first_name, '') || ' ' || ifnull(last_name, '')))",
                    "display_name", "(ifnull(first_name,'') || ' ' || ifnull(last_name,''))"},
            {"organizations", "organization_name", "organization_name"},
            {"locations", "name", "name"}
    };

    private String searchQuery;
    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private AsyncTask<String, Void, List<SearchResult>> searchTask;

    /**
     * Sets the text to search for; the search runs at once when the screen is showing, otherwise
     * once it is.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        // Before the view exists the query is only stored; the setup in onViewCreated runs the
        // search later.
        if (isAdded() && getView() != null) {
            search();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A query set through setSearchQuery before onCreate takes precedence over the saved one.
        if (savedInstanceState != null && searchQuery == null) {
            searchQuery = savedInstanceState.getString(STATE_QUERY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(com.pelnenix.bearing.R.string.full_text_search_no_results));
        setupDataSourceWithParameters();
    }

    /**
     * The results are the data source: search() sets them. A search from this screen opens it
     * again with the query in the "search" argument.
     */
    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The argument overrides any query set or restored earlier; without the argument, the
        // current query is searched.
        if (intentExtras != null && intentExtras.getString("search") != null) {
            searchQuery = intentExtras.getString("search");
        }
        search();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, searchQuery);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes, so AsyncTask skips onPostExecute for a search still
        // running.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes results directly, since the adapter shows that very list.
        if (position >= 0 && position < results.size()) {
            SearchResult result = results.get(position);
            Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid(result.tableName, result.oid), getActivity());
        }
    }

    private void search() {
        if (searchTask != null) {
            // A newer query replaces the old one; cancelling keeps an older, slower search from
            // overwriting the newer results.
            searchTask.cancel(true);
        }
        // For a null or empty query, the list is cleared without touching the database.
        if (TextUtils.isEmpty(searchQuery)) {
            showResults(new ArrayList<SearchResult>());
            return;
        }
        searchTask = new AsyncTask<String, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(String... query) {
                return findResults(query[0]);
            }

            @Override
            protected void onPostExecute(List<SearchResult> found) {
                // The view may have been destroyed while the search ran.
                if (getView() != null) {
                    showResults(found);
                }
            }
        };
        searchTask.execute(searchQuery);
    }

    private void showResults(List<SearchResult> found) {
        results.clear();
        results.addAll(found);
        // Each call builds a new adapter over the same results list. text1 is set to the name and
        // text2 to the kind, replacing the toString text the ArrayAdapter put in text1.
        setListAdapter(new ArrayAdapter<SearchResult>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(result.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(result.kind);
                return row;
            }
        });
    }

    /**
     * Runs the name search on every searched table of the event database.
     */
    static List<SearchResult> findResults(String query) {
        List<SearchResult> found = new ArrayList<SearchResult>();
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        for (String[] search : SEARCHES) {
            String table = search[0];
            StringBuilder where = new StringBuilder();
            // One bound argument per searched column: a SEARCHES row with n entries has n - 2 of
            // them, so people gets 2 and the other tables 1.
            String[] args = new String[search.length - 2];
            for (int i = 2; i < search.length; i++) {
                if (i > 2) {
                    where.append(" OR ");
                }
                where.append(search[i]).append(DatabaseQueryHelper.getBoundedLikeStatement());
                args[i - 2] = DatabaseQueryHelper.getBoundedLikeValue(query);
            }
            // For people this selects a name that falls back to the joined first and last name
            // when display_name is null or empty. A row matches when either display_name or the
            // joined names match, and rows sort case-insensitively by that name, at most 50 per
            // table.
            String sql = String.format("SELECT oid, %1$s AS name FROM %2$s WHERE %3$s ORDER BY %1$s COLLATE NOCASE ASC LIMIT %4$d",
                    search[1], table, where, RESULTS_PER_KIND);
            List<ContentValues> rows = helper.resultsForQuery(sql, args);
            // The same display kind labels every hit from this table.
            String kind = EntityMetadata.singularDisplayNameForTableName(table);
            for (ContentValues row : rows) {
                String oid = row.getAsString("oid");
                // Rows without an oid, or that the user's groups may not view, are dropped. This
                // filter runs after the LIMIT, so a table can give fewer than 50 hits even when
                // more rows match.
                if (oid != null && GroupRestriction.isUserAllowedToViewEntity(table, oid)) {
                    found.add(new SearchResult(table, oid, row.getAsString("name"), kind));
                }
            }
        }
        if (DEBUG) CCLogger.log(TAG, "findResults", String.format("%s results for %s", found.size(), query));
        return found;
    }

    /**
     * One matching row.
     */
    static class SearchResult {
        final String tableName;
        final String oid;
        final String name;
        final String kind;

        SearchResult(String tableName, String oid, String name, String kind) {
            this.tableName = tableName;
            this.oid = oid;
            this.name = name;
            this.kind = kind;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
