/*
 * Resolves a type name and an oid into a display name and an existence flag by mapping the type to
 * a model class and searching that class's records for the oid. Both constructors set type and oid
 * first and then call init. init capitalizes the type and maps it to a table and a model class. It
 * then sets name to the shared item name when a record is found, or to an unavailable or unknown
 * message when it is not. Instances travel through a Parcel, and the Parcel constructor reruns
 * init after reading, so the parceled name and flag are recomputed unless the type maps to no
 * table.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import org.apache.commons.lang3.StringUtils;

class ParsedEntity implements Parcelable {

    ///////////////////////////////////////////////////////////////////////////
    // Implement the Parcelable interface
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Field order here must match readFromParcel: name, type, oid, then exists written as 1 or
        // 0.
        out.writeString(name);
        out.writeString(type);
        out.writeString(oid);
        out.writeInt(exists ? 1 : 0);
    }

    public void readFromParcel(final Parcel in) {
        name = in.readString();
        type = in.readString();
        oid = in.readString();
        // Any stored value other than 1 reads back as false.
        exists = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
        public ParsedEntity createFromParcel(final Parcel in) {
            // Goes through the Parcel constructor, which also reruns the lookup in init.
            return new ParsedEntity(in);
        }

        public ParsedEntity[] newArray(final int size) {
            return new ParsedEntity[size];
        }
    };
    ///////////////////////////////////////////////////////////////////////////

    private String name;
    private String type;
    private String oid;
    private boolean exists;

    /**
     * The type may be given in any case because init capitalizes it before the lookup.
     */
    public ParsedEntity(final String type, final String oid) {
        setType(type);
        setOid(oid);

        init();
    }

    public ParsedEntity(final Parcel in) {
        super();
        readFromParcel(in);
        init();
    }

    private void init() {
        Class<? extends SyncObject> clazz;

        // The capitalized form, e.g. event becoming Event, is what both the metadata lookup and
        // getSharedItemName receive; a null type stays null.
        type = StringUtils.capitalize(type);

        final String table = EntityMetadata.tableNameForClassName(type);
        // When the type maps to no table, name and exists keep their current values: null and
        // false after the type and oid constructor, or the parceled values after the Parcel
        // constructor.
        if (table != null) {
            clazz = EntityMetadata.modelClassForTableName(table);

            if (clazz != null) {
                final SyncObject result = SyncObject.findFirstByOid(clazz, oid);
                if (result == null) {
                    exists = false;
                    // The unavailable message is formatted with the model class's simple name
                    // rather than the type string.
                    name = clazz.getSimpleName();
                    name = ApplicationDelegate.getContext().getString(R.string.unavailable, name);
                }
                else {
                    exists = true;
                    name = SocialSharingHandler.getSharedItemName(type, oid);
                }

            }
            else {
                exists = false;
                name = ApplicationDelegate.getContext().getString(R.string.unknown);
            }
        }
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setOid(final String oid) {
        this.oid = oid;
    }

    public boolean exists() {
        return exists;
    }

    public String getName() {
        return name;
    }
}
