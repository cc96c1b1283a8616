package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The filter applied to the sessions list: a category ("full_schedule", "Bookmarks", "Tracks",
 * "Tags" or "Speakers"), the column of the schedule view it filters on, the oid of the chosen item
 * and, once known, the name shown in the filter banner.
 */
public class ScheduleFilterObject implements Parcelable {

    /** Category of the unfiltered list. */
    public static final String CATEGORY_FULL_SCHEDULE = "full_schedule";

    private String filterCategory;
    private String filterColumnName;
    private String filterItemOid;
    private String filterDisplayName;

    ScheduleFilterObject(String filterCategory, String filterColumnName, String filterItemOid, String filterDisplayName) {
        this.filterCategory = filterCategory;
        this.filterColumnName = filterColumnName;
        this.filterItemOid = filterItemOid;
        this.filterDisplayName = filterDisplayName;
    }

    ScheduleFilterObject(Parcel in) {
        // Same order as writeToParcel.
        filterCategory = in.readString();
        filterColumnName = in.readString();
        filterItemOid = in.readString();
        filterDisplayName = in.readString();
    }

    /**
     * @return true when the object filters the list, false for null or the full schedule.
     */
    public static boolean isSpecificFilter(ScheduleFilterObject filterObject) {
        return filterObject != null
                && filterObject.getFilterCategory() != null
                && !CATEGORY_FULL_SCHEDULE.equals(filterObject.getFilterCategory());
    }

    public String getFilterCategory() {
        return filterCategory;
    }

    public String getFilterColumnName() {
        return filterColumnName;
    }

    public String getFilterItemOid() {
        return filterItemOid;
    }

    public String getFilterDisplayName() {
        return filterDisplayName;
    }

    public void setFilterDisplayName(String filterDisplayName) {
        this.filterDisplayName = filterDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(filterCategory);
        out.writeString(filterColumnName);
        out.writeString(filterItemOid);
        out.writeString(filterDisplayName);
    }

    public static final Parcelable.Creator<ScheduleFilterObject> CREATOR = new Parcelable.Creator<ScheduleFilterObject>() {
        @Override
        public ScheduleFilterObject createFromParcel(Parcel in) {
            return new ScheduleFilterObject(in);
        }

        @Override
        public ScheduleFilterObject[] newArray(int size) {
            return new ScheduleFilterObject[size];
        }
    };

    @Override
    public String toString() {
        return "ScheduleFilterObject{category=" + filterCategory + ", column=" + filterColumnName
                + ", oid=" + filterItemOid + ", name=" + filterDisplayName + "}";
    }

    /**
     * Creates filter objects.
     */
    public static class Builder {

        /**
         * @return a filter object that shows the full schedule.
         */
        public static ScheduleFilterObject buildWithNoFilter() {
            return new ScheduleFilterObject(CATEGORY_FULL_SCHEDULE, null, null, null);
        }

        /**
         * @param category the filter category, e.g. "Tracks".
         * @param columnName the column of the schedule view that must equal the item oid.
         * @param itemOid the oid of the chosen item, or null when the category has no items.
         * @param displayName the name for the filter banner, or null to look it up later.
         */
        public static ScheduleFilterObject buildWithFilter(String category, String columnName, String itemOid, String displayName) {
            return new ScheduleFilterObject(category, columnName, itemOid, displayName);
        }
    }
}
