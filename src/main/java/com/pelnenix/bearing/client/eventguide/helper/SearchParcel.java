/*
 * A Parcelable that holds the search text and whether the search view is expanded, so both can
 * survive a parcel round trip. The text is written as a plain String, so a CharSequence keeps its
 * characters but not its styling. A null text is written as "" and reads back as "".
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchParcel implements Parcelable {
    public static final Parcelable.Creator<SearchParcel> CREATOR = new Parcelable.Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
    CharSequence ongoingSearch;
    boolean searchExpanded;

    public SearchParcel() {
    }

    public SearchParcel(Parcel in) {
        ongoingSearch = in.readString();
        // Reads in the same order writeToParcel writes: the string first, then the flag as 1 or 0.
        searchExpanded = in.readInt() == 1;
    }


    public CharSequence getOngoingSearch() {
        // Never returns null; an unset text gives "".
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(CharSequence ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchOpened) {
        this.searchExpanded = searchOpened;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // getOngoingSearch is used rather than the field, so toString is never called on null.
        parcel.writeString(getOngoingSearch().toString());
        parcel.writeInt(searchExpanded ? 1 : 0);
    }
}
