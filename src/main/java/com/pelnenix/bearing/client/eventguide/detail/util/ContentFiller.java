package com.pelnenix.bearing.client.eventguide.detail.util;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Builds key/value rows into a caller-supplied container, using this context for inflation.
 */
public class ContentFiller
{
    private Context context;
    
    public ContentFiller(Context context)
    {
        this.context = context;
    }
    
    /**
     * Method to populate a view with key/value information. The information is added as a row of two {@link TextView}s
     * inside an inflated row layout. If a non-negative int mask is provided, Linkify is applied to the value
     * {@link TextView}.
     * 
     * @param informationMap data to display
     * @param container view in which to contain the views
     * @param pattern int mask of the linkify patterns to apply. see {@link Linkify}.
     * @param hasPreviousContent indicates whether or not divider should initially be drawn
     * @return boolean for keeping track of whether a divider should be drawn
     */
    public boolean populateKeyValueSection(LinkedHashMap<String, String> informationMap, ViewGroup container, 
            int pattern, boolean hasPreviousContent) {
        // A null or empty map adds nothing and returns the incoming flag unchanged.
        if ((informationMap != null) && !informationMap.isEmpty()) {
            Set<String> keySet = informationMap.keySet();
            for (String key : keySet) {
                // A divider goes before every row except the first when nothing preceded it. Three
                // entries with false give row, divider, row, divider, row, and the method returns
                // true.
                if (hasPreviousContent) {
                    LayoutInflater.from(context).inflate(R.layout.element_detail_divider_bar, container);
                }
                addContactInfo(container, key, informationMap.get(key), pattern);
                hasPreviousContent = true;
            }
        }
        
        return hasPreviousContent;
    }
    
    /**
     * Method to add {@link TextView}s as a row to the given container. If a non-negative int mask is provided,
     * Linkify is applied to the provided value {@link TextView}.
     * 
     * @param container view in which to contain the views
     * @param key title to be applied to the view
     * @param value value to display
     * @param pattern int mask of the linkify patterns to apply. see {@link Linkify}.
     */
    public void addContactInfo(ViewGroup container, String key, String value, int pattern) {
        // Inflated with attachToRoot false so the container's layout params apply, then added
        // explicitly at the end.
        ViewGroup contactArea = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_contact_element, 
                container, false);
        TextView contactTitle = (TextView) contactArea
                .findViewById(R.id.list_item_title);
        TextView contactDescription = (TextView) contactArea
                .findViewById(R.id.list_item_subtitle);

        contactTitle.setText(key);
        contactDescription.setText(value);
        // A negative pattern skips both the movement method and Linkify, so the value stays plain
        // text.
        if (pattern >= 0) {
            contactDescription
                    .setMovementMethod(new SafeLinkMovementMethod());
            Linkify.addLinks(contactDescription, pattern);
        }
        // Runs whatever the pattern is, and after Linkify, so links it just added are covered too.
        TextViewUtility.stripUnderlines(contactDescription);
        TextViewUtility.setNavigatorForLinks(contactDescription, context, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
        container.addView(contactArea);
    }
}
