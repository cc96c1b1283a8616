package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * The sections of a sectioned list, kept across configuration changes. Each list position is
 * either a header or an item. For a header, {@code tracker.get(position)} is the key of its title
 * in {@code sections}; for an item it is the item's position in the wrapped adapter. For example,
 * titles A, A, B give header 0 (A), items 1 and 2 (0 and 1), header 3 (B) and item 4 (2).
 */
public class SectionParcelable implements Parcelable {

    /** Section titles keyed by the list position of their header. */
    public final SparseArray<String> sections = new SparseArray<String>();
    public final Tracker tracker = new Tracker();
    private int state;

    public SectionParcelable() {
    }

    protected SectionParcelable(Parcel in) {
        state = in.readInt();
        int sectionCount = in.readInt();
        for (int i = 0; i < sectionCount; i++) {
            int key = in.readInt();
            sections.put(key, in.readString());
        }
        int positions = in.readInt();
        for (int i = 0; i < positions; i++) {
            int position = in.readInt();
            int value = in.readInt();
            boolean header = in.readInt() != 0;
            tracker.put(position, value, header);
        }
    }

    /**
     * Adds a header at the list position.
     */
    public void addSection(int position, String title) {
        sections.put(position, title);
        tracker.put(position, position, true);
    }

    /**
     * Adds the next item of the wrapped adapter at the list position.
     */
    public void addItem(int position) {
        tracker.put(position, tracker.itemCount, false);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(sections.size());
        for (int i = 0; i < sections.size(); i++) {
            dest.writeInt(sections.keyAt(i));
            dest.writeString(sections.valueAt(i));
        }
        dest.writeInt(tracker.values.size());
        for (int i = 0; i < tracker.values.size(); i++) {
            int position = tracker.values.keyAt(i);
            dest.writeInt(position);
            dest.writeInt(tracker.values.valueAt(i));
            dest.writeInt(tracker.headers.get(position) ? 1 : 0);
        }
    }

    public static final Creator<SectionParcelable> CREATOR = new Creator<SectionParcelable>() {
        @Override
        public SectionParcelable createFromParcel(Parcel in) {
            return new SectionParcelable(in);
        }

        @Override
        public SectionParcelable[] newArray(int size) {
            return new SectionParcelable[size];
        }
    };

    /**
     * What each list position holds.
     */
    public static class Tracker {
        final SparseIntArray values = new SparseIntArray();
        final SparseBooleanArray headers = new SparseBooleanArray();
        int itemCount = 0;

        void put(int position, int value, boolean header) {
            values.put(position, value);
            headers.put(position, header);
            if (!header) {
                itemCount++;
            }
        }

        public boolean isEmpty() {
            return values.size() == 0;
        }

        /**
         * The number of list positions, headers included.
         */
        public int size() {
            return values.size();
        }

        /**
         * The title key of a header, or the wrapped adapter position of an item; -1 for a position
         * that is not tracked.
         */
        public int get(int position) {
            return values.get(position, -1);
        }

        public boolean isHeader(int position) {
            return headers.get(position);
        }
    }
}
