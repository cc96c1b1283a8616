package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.View;

import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the Event Extras list built by {@link EventExtrasModel}. Fixed rows carry the drawable
 * of their icon as "res_id"; other rows get their thumbnail from the image binder. Section header
 * entries (Strings) are not clickable.
 */
public class EventExtrasAdapter extends JSONListAdapter {

    public EventExtrasAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys, int[] toResources,
                              ImageBinder imageBinder) throws RuntimeException {
        super(context, model, layoutResource, fromKeys, toResources, imageBinder);
    }

    @Override
    public boolean isEnabled(int position) {
        return !(getItem(position) instanceof String) && super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Loads the row's icon: the drawable named by "res_id" when there is one, otherwise whatever
     * the image binder gives for the row.
     */
    @Override
    protected void loadThumbnail(LoadableImageView thumbnail, JSONObject data) {
        int resId = data != null ? data.optInt("res_id", 0) : 0;
        if (resId != 0) {
            thumbnail.setLoadable(new ResLoadable(resId));
            thumbnail.setVisibility(View.VISIBLE);
        } else {
            super.loadThumbnail(thumbnail, data);
        }
    }
}
