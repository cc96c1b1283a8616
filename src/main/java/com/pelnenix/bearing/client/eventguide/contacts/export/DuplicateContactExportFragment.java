package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

import java.util.ArrayList;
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
        List<String> oids = extraData().getStringArrayList("duplicateOids");
        return oids != null ? oids : new ArrayList<String>();
    }

    /**
     * The duplicates to export and the contacts of the first export that were not duplicates.
     */
    @Override
    protected List<String> getContactOids(Collection<IContactItem> queue) {
        List<String> oids = super.getContactOids(queue);
        if (oids != null && extraData().containsKey("selectedOids")) {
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
        // opened without extras (a bare nx://duplicateContactExport), it lists no duplicates
        Bundle extraData = getArguments() != null ? getArguments().<Bundle>getParcelable("com.pelnenix.extraData") : null;
        return extraData != null ? extraData : new Bundle();
    }
}
