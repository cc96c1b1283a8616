package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.date.DateUtility;

/**
 * A level of a multi-level list (nx://multilevelList/?listName=&listLevel=&...&queryPageSize=).
 * The code links level 2 of ScheduleByTopic from a session's tags: the sessions with the tag
 * tag_oid that the user's groups may see, by start time, queryPageSize at a time. A tap opens the
 * session's detail.
 */
public class MultiLevelListFragment extends ListViewFragment {

    private static final String SESSIONS_WITH_TAG = "SELECT activities.oid, activities.name, activities.start_datetime, activities.end_datetime"
            + " FROM (" + GroupRestriction.getRawQueryForEntity("activities") + ") activities"
            + " JOIN taggings ON taggings.entity_record_oid = activities.oid AND taggings.entity_table_name = 'activities'"
            + " WHERE taggings.tag_oid = ? ORDER BY activities.start_datetime, activities.name COLLATE NOCASE";

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        String tagOid = intentExtras.getString("tag_oid");
        Tag tag = SyncObject.findFirstByOid(Tag.class, tagOid);
        if (tag != null) {
            setTitle(tag.getName());
        }
        JavaScriptListQueryCursorModel model = new JavaScriptListQueryCursorModel(SESSIONS_WITH_TAG, new String[]{tagOid},
                Integer.parseInt(intentExtras.getString("queryPageSize")));
        SessionsAdapter sessions = new SessionsAdapter();
        sessions.setModel(model);
        sessions.setDelegate(this);
        setListAdapter(new EndlessDataSourceAdapter(getActivity(), sessions, R.layout.list_item_loading));
        model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = getListAdapter().getItem(position);
        if (item instanceof ContentValues) {
            String oid = ((ContentValues) item).getAsString("oid");
            Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", oid), getActivity());
        }
    }

    /** A session a row: its name and its time. */
    static class SessionsAdapter extends ADataSourceAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            ContentValues session = (ContentValues) getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(session.getAsString("name"));
            ((TextView) row.findViewById(android.R.id.text2)).setText(DateUtility.formatDisplayableStartAndEndDate(
                    session.getAsString("start_datetime"), session.getAsString("end_datetime")));
            return row;
        }
    }
}
