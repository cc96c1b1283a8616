package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

import java.util.TimeZone;

/**
 * Decorates the section-header rows of a sectioned schedule list. After the base adapter builds a
 * row, a header row gets its current-time indicator hidden and is initialised with the section's
 * header text, the model's query as a short date, and the time zone chosen at construction.
 */
public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter {
    private static final Object TAG = ScheduleSectionedListDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG =  DebugConstants.DEBUG_SCHEDULE;
    private TimeZone tz;

    public ScheduleSectionedListDataSourceAdapter(Context context, ADataSourceAdapter dataSourceAdapter, ISectionedModel dataHolderSectionedModel, int sectionHeaderResourceId, int sectionHeaderTitleTextViewResourceId,  Event event) {
        super(context, dataSourceAdapter, dataHolderSectionedModel, sectionHeaderResourceId, sectionHeaderTitleTextViewResourceId);
        if (event != null) {
            // TimeZone.getTimeZone falls back to GMT for an unrecognised zone id, not to the
            // device's zone.
            tz = TimeZone.getTimeZone(event.getTimeZone());
        } else {
            // Without an event, header times use the device's default zone.
            tz = TimeZone.getDefault();
        }
    }

    @Override
    public View getView(int position, View convertibleView, ViewGroup parent) {
        View view = super.getView(position, convertibleView, parent);
        // if this is actually one of our cached headers
        if (getItemViewType(position) == _sectionHeaderType) {
            //reset the hour bar
            ((ImageView)view.findViewById(R.id.cc_my_schedule_card_current_time_indicator)).setVisibility(View.INVISIBLE);
            // This cast needs the model to be an HourlyScheduleItemModel, and the adapter position
            // indexes the model directly, so the two must share the same positions, headers
            // included.
            HourlyScheduleItemModel model = (HourlyScheduleItemModel)getModel();
            ListItem<ScheduleItem> sectionHeader = model.getItem(position);
            String shortDate = model.getQuery();
            String longTime = sectionHeader.getSectionHeader();

            // A header view of any other class keeps its base content, apart from the hidden
            // indicator.
            if (view instanceof ScheduleItemHeaderLayout) {
                ScheduleItemHeaderLayout item = (ScheduleItemHeaderLayout)view;
                item.initWithTime(longTime, shortDate, tz);
            }
        }
        return view;
    }
}
