/*
 * Item-selected listener that forces the text of the adapter view's first child to opaque black
 * whenever an item is picked.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DebugFragment$3$1 implements AdapterView.OnItemSelectedListener {
    final DebugFragment$3 this$1;

    DebugFragment$3$1(DebugFragment$3 this$1) {
        this.this$1 = this$1;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The guard skips an empty view; -16777216 is ARGB 0xFF000000 (opaque black).
        if (parent.getChildCount() != 0) {
            ((TextView) parent.getChildAt(0)).setTextColor(-16777216);
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
