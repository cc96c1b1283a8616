package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Toggles the bookmark of the detail's object off the main thread. The button may have been
 * flipped when it was tapped (BookmarkClickListener); it is set to the stored state once the toggle
 * is done.
 */
class BookmarkTask extends AsyncTask<Void, Void, Boolean> {

    private final DetailFragment fragment;
    private final View button;

    BookmarkTask(BookmarkClickListener listener, View button) {
        this(listener.fragment, button);
    }

    BookmarkTask(DetailFragment fragment, View button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SyncObject object = fragment.builder != null ? fragment.builder.getModelObject() : null;
        if (object == null) {
            return null;
        }
        String tableName = fragment.getTableName();
        boolean isBookmarked = Bookmark.toggleBookmark(tableName, object.getOid());
        BookmarkHelper.logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, object.getOid());
        if (DetailFragment.DEBUG) CCLogger.log(DetailFragment.TAG, "BookmarkTask", tableName + " " + object.getOid() + " bookmarked = " + isBookmarked);
        return isBookmarked;
    }

    @Override
    protected void onPostExecute(Boolean isBookmarked) {
        if (isBookmarked != null) {
            button.setSelected(isBookmarked);
        }
    }
}
