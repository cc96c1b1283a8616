package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

import java.util.Collection;
import java.util.List;

/**
 * The contacts an export found exported before (nx://duplicateContactExport, opened by the export
 * screen with the extras duplicateOids and selectedOids): lists the duplicates and, when the user
 * confirms, exports them anyway with the rest of that export's selection. Checked rows export only
 * those duplicates; none checked exports all of them.
 */
public class DuplicateContactExportFragment extends ContactListExportFragment {

    @Override
    protected List<String> getDuplicateOids() {
        return extraData().getStringArrayList("duplicateOids");
    }

    /**
     * The duplicates to export and the contacts of the first export that were not duplicates.
     */
    @Override
    protected List<String> getContactOids(Collection<IContactItem> queue) {
        List<String> oids = super.getContactOids(queue);
        if (oids != null) {
            for (String oid : extraData().getStringArrayList("selectedOids")) {
                if (!getDuplicateOids().contains(oid)) {
                    oids.add(oid);
                }
            }
        }
        return oids;
    }

    /**
     * Back past the export screen, which opened this one, to the contacts.
     */
    @Override
    protected void returnToContactsList() {
        getActivity().getSupportFragmentManager().popBackStack("nx://contactsExport", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private Bundle extraData() {
        return getArguments().getParcelable("com.pelnenix.extraData");
    }
}
