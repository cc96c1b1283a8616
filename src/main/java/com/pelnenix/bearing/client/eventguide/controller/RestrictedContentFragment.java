package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The page shown instead of an entity that the user's groups may not see (nx://restrictedContent,
 * where FragmentFactory sends such a link): it says that the content is restricted.
 */
public class RestrictedContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView message = new TextView(inflater.getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(com.pelnenix.bearing.R.string.restricted_content_message);
        return message;
    }
}
