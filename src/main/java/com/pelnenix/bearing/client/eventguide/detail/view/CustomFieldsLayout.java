/*
 * Shows an activity's custom key/value fields as rows in one inflated section, and hides itself
 * when there are none.
 */
package com.pelnenix.bearing.client.eventguide.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.detail.util.ContentFiller;

import java.util.LinkedHashMap;

public class CustomFieldsLayout extends LinearLayout {

    public CustomFieldsLayout(Context context) {
        super(context);
    }

    public CustomFieldsLayout(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public void setCustomFields(LinkedHashMap<String, String> fieldsMap) {
        ContentFiller cf = new ContentFiller(getContext());
        // fieldsMap must be non-null, and an empty map hides the layout but leaves any rows from
        // an earlier call in place.
        if (fieldsMap.size() == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            // Clearing first makes a repeated call replace the rows instead of stacking a second
            // section.
            this.removeAllViews();
            ViewGroup customContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.element_detail_contact_area_section, this, false);
            // Pattern -1 skips Linkify, and false means no divider before the first row, so three
            // fields give three rows with two dividers between them.
            cf.populateKeyValueSection(fieldsMap, customContainer, -1, false);
            this.addView(customContainer);
        }
    }

}
