package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Remembers a controller's screen orientation across recreation, and whether the last recreation
 * came with a change of orientation (a rotation).
 */
public class RotationState implements Parcelable {

    private int orientation;
    private boolean rotated;

    public RotationState(Configuration configuration) {
        this.orientation = configuration.orientation;
        this.rotated = false;
    }

    protected RotationState(Parcel in) {
        this.orientation = in.readInt();
        this.rotated = in.readInt() != 0;
    }

    /**
     * Called after the state came back from a parcel, with the configuration of the recreated
     * controller.
     */
    public void onCreateFromParcel(Configuration configuration) {
        rotated = configuration.orientation != orientation;
        orientation = configuration.orientation;
    }

    @Override
    public String toString() {
        return String.format("RotationState[orientation = %s, rotated = %s]",
                orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                        : orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined",
                rotated);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orientation);
        dest.writeInt(rotated ? 1 : 0);
    }

    public static final Parcelable.Creator<RotationState> CREATOR = new Parcelable.Creator<RotationState>() {
        @Override
        public RotationState createFromParcel(Parcel in) {
            return new RotationState(in);
        }

        @Override
        public RotationState[] newArray(int size) {
            return new RotationState[size];
        }
    };
}
