package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a multi-level list's query, read from the event database a page at a time (the
 * list's queryPageSize). loadWithMore(false) starts again from the first page, loadWithMore(true)
 * appends the next one.
 */
public class JavaScriptListQueryCursorModel extends Model<List<ContentValues>> {
    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PAGINATION;

    private final String query;
    private final String[] queryArgs;
    private final int pageSize;
    private final List<ContentValues> rows = new ArrayList<ContentValues>();
    private boolean hasMore = true;

    /**
     * @param query the list's SELECT, with ? for its arguments
     * @param queryArgs the values of the query's arguments, or null
     * @param pageSize rows per page; 0 or less reads everything at once
     */
    public JavaScriptListQueryCursorModel(String query, String[] queryArgs, int pageSize) {
        this.query = query;
        this.queryArgs = queryArgs;
        this.pageSize = pageSize;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int index) {
        return (index >= 0 && index < rows.size()) ? rows.get(index) : null;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void loadWithMore(final boolean loadMore) {
        if (isLoading()) {
            return;
        }
        final int offset = loadMore ? rows.size() : 0;
        didStartLoad();
        new AsyncTask<Void, Void, List<ContentValues>>() {
            @Override
            protected List<ContentValues> doInBackground(Void... params) {
                return readPage(offset);
            }

            @Override
            protected void onPostExecute(List<ContentValues> page) {
                if (!loadMore) {
                    rows.clear();
                }
                rows.addAll(page);
                hasMore = pageSize > 0 && page.size() == pageSize;
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", String.format("offset = %s, read %s rows", offset, page.size()));
                didFinishLoad();
            }
        }.execute();
    }

    List<ContentValues> readPage(int offset) {
        String sql = pageSize > 0
                ? String.format("SELECT * FROM (%s) LIMIT %d OFFSET %d", query.trim().replaceAll(";+$", ""), pageSize, offset)
                : query;
        List<ContentValues> page = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql, queryArgs);
        return page != null ? page : new ArrayList<ContentValues>();
    }
}
