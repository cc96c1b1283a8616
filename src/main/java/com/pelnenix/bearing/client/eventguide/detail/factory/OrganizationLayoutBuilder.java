/*
 * Shows an organization on the session detail's layout: its name as title, its IMAGE_MAIN image at
 * the top, and sections for its related people and locations. It supplies no description, so the
 * text section is hidden.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Detail of an organization ("organizations"), opened from the search or a beacon notification:
 * the name and its logo (its IMAGE_MAIN asset), then its people and locations. Uses the session
 * detail's layout.
 */
public class OrganizationLayoutBuilder extends DetailLayoutBuilder {
    public static final Parcelable.Creator<OrganizationLayoutBuilder> CREATOR = new Parcelable.Creator<OrganizationLayoutBuilder>() {
        public OrganizationLayoutBuilder createFromParcel(Parcel in) {
            return new OrganizationLayoutBuilder(in);
        }

        public OrganizationLayoutBuilder[] newArray(int size) {
            return new OrganizationLayoutBuilder[size];
        }
    };

    private Organization organization;

    public OrganizationLayoutBuilder() {
        super();
    }

    public OrganizationLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public SyncObject getModelObject() {
        return organization;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        organization = SyncObject.findFirstByOid(Organization.class, oid);
        return organization;
    }

    @Override
    protected void loadCard() {
        // No subtitle parts are passed, so the subtitle is hidden.
        loadTitleAndSubtitleCard();
        // This iterates a copy, so addMainAsset can move each IMAGE_MAIN asset to the front of the
        // preloaded list. With several such assets, the last one ends up shown and first among the
        // photos, which load after the card.
        for (Asset asset : getPreloadedAssets()) {
            if ("IMAGE_MAIN".equals(asset.getAssetType())) {
                addMainAsset(asset);
            }
        }
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        super.onPostRelatedObjectFetch();
        // People rows show the display name and title, and location rows show their "name" column.
        // An empty list hides the section and its header.
        loadRelatedRows("people", R.id.cc_event_guide_detail_people, R.id.cc_event_guide_detail_people_header);
        loadRelatedRows("locations", R.id.cc_event_guide_detail_locations, R.id.cc_event_guide_detail_locations_header);
    }

    @Override
    public String getCardTitle() {
        return organization != null ? organization.getOrganizationName() : null;
    }
}
