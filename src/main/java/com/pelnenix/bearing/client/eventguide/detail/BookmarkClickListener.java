/*
 * Click handler for the bookmark button of a DetailFragment. Unless the fragment redirects the
 * BOOKMARK action, a subsession item opens a choice dialog. The dialog's first runnable bookmarks
 * or unbookmarks the whole group, and its second toggles only this item through
 * fragment.toggleBookmark. Any other item flips the button's selected state and then runs a
 * BookmarkTask in the background.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

class BookmarkClickListener implements View.OnClickListener {

    final DetailFragment fragment;

    BookmarkClickListener(DetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {

        if (!fragment.actionRedirected(SyncableAction.BOOKMARK, v)) {
            if (SubsessionHelper.isSubsession(fragment.builder.getModelObject())) {
                // The dialog is passed 2 when the button is currently selected and 0 when it is
                // not.
                int flag = v.isSelected() ? 2 : 0;
                SubsessionHelper.showSubsessionDialog(flag, fragment.getActivity(), new Runnable() {

                    @Override
                    public void run() {
                        if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "all bookmarks");
                        // The button's current state decides the direction for the whole group,
                        // and the state is flipped only afterwards.
                        if (v.isSelected()) {
                            SubsessionHelper.unBookmarkGroup(fragment.builder.getModelObject());
                        } else {
                            SubsessionHelper.bookmarkGroup(fragment.builder.getModelObject());
                        }
                        v.setSelected(!v.isSelected());
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        if (DetailFragment.DEBUG) CCLogger.verbose(DetailFragment.TAG, "run: ", "single bookmark");
                        fragment.toggleBookmark(v);
                    }
                });
            } else {
                // The selected state flips immediately, before BookmarkTask is created with this
                // view and started.
                v.setSelected(!v.isSelected());
                BookmarkTask bookmarkTask = new BookmarkTask(this, v);
                Void[] params = new Void[0];
                if (!(bookmarkTask instanceof AsyncTask)) {
                    bookmarkTask.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) bookmarkTask, params);
                }
            }
        }

    }

}
