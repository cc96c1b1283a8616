/*
 * Loads the user's notes on a background thread and pairs each note with the display name of the
 * item it was taken on. loadWithMore runs loadNotes off the main thread unless a load is already
 * running. It then replaces the held list on the main thread and reports the finish to the
 * delegates. The query returns notes with the newest change first, and the list keeps that order;
 * there is never a further page.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notes of the event (compass items of the note share type), most recently changed
 * first, each with the name of the item the note was taken on.
 */
public class MyNotesModel extends Model<List<MyNotesModel.MyNote>> {
    private static final String TAG = MyNotesModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    /**
     * The loaded notes in query order; replaced on each finished load.
     */
    private final List<MyNote> notes = new ArrayList<MyNote>();

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int index) {
        // An out-of-range index gives null rather than throwing.
        return (index >= 0 && index < notes.size()) ? notes.get(index) : null;
    }

    @Override
    public boolean isEmpty() {
        return notes.isEmpty();
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public void loadWithMore(boolean loadMore) {
        // Dropped while a load is running, so only one task at a time fills notes.
        if (isLoading()) {
            return;
        }
        didStartLoad();
        new AsyncTask<Void, Void, List<MyNote>>() {
            @Override
            protected List<MyNote> doInBackground(Void... params) {
                return loadNotes();
            }

            @Override
            protected void onPostExecute(List<MyNote> result) {
                notes.clear();
                notes.addAll(result);
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", "loaded " + notes.size() + " notes");
                didFinishLoad();
            }
        }.execute();
    }

    /**
     * Filtering by the note share type and sorting by updated_at descending both happen in the
     * query. A null result from the lookup yields an empty list, so onPostExecute can add the
     * result directly.
     */
    static List<MyNote> loadNotes() {
        List<MyNote> result = new ArrayList<MyNote>();
        List<CompassItem> items = SyncObject.findByCriteria(CompassItem.class, "share_type = ?",
                new String[]{String.valueOf(CompassItem.ShareType.NOTE)}, "updated_at DESC");
        if (items != null) {
            for (CompassItem item : items) {
                // One name lookup per note, from the entity table and record oid that the note
                // points at.
                String name = SocialSharingHandler.getSharedItemName(item.getEntityTableName(), item.getEntityRecordOid());
                result.add(new MyNote(item, name));
            }
        }
        return result;
    }

    /**
     * A note and the name of the item it belongs to.
     */
    public static class MyNote {
        /**
         * The note itself; the name is kept alongside it so a row can show both.
         */
        private final CompassItem compassItem;
        private final String name;

        public MyNote(CompassItem compassItem, String name) {
            this.compassItem = compassItem;
            this.name = name;
        }

        public CompassItem getCompassItem() {
            return compassItem;
        }

        public String getName() {
            return name;
        }
    }
}
