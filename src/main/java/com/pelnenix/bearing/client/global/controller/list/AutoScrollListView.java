package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view the styled list views build on.
 */
public class AutoScrollListView extends ListView {

    public AutoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
