/*
 * Shows schedule rows from a database cursor in a RecyclerView, with a Model naming the columns to
 * read. The adapter moves its one cursor to each position and hands it to a ViewHolder, whose
 * setItem fills in the texts, times, track color, image and an accessory button. Accessory clicks
 * all go through one listener that reads a Bundle tag built in initAccessoryImage and asks a
 * ChangesTracker to toggle the row. Row clicks open an edit screen, a detail screen or an nx URL.
 * Setting a different cursor starts a fresh ChangesTracker.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.Glide;
import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import android.database.CursorIndexOutOfBoundsException;

/**
 * List of schedule items.
 *
 */
public class ScheduleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();

    /**
     * Not final, so it can be changed at runtime; it only gates the verbose click log in onClick.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private final Model model;
    /**
     * Shared by every holder to format the start and end times of a row.
     */
    private final DateFormat startEndTimePattern;
    /**
     * Date-only pattern used for rows whose start and end fall on different days.
     */
    private final String multiDayPattern;
    /**
     * Shared by every holder to turn the cursor's start and end strings into instants in the
     * device time zone.
     */
    private final SimpleDateFormat eventDateParser;

    /**
     * The single cursor behind all rows; getItem repositions it, so only one row is readable at a
     * time.
     */
    private Cursor cursor;

    private NxUrlListener listener;

    /**
     * Records accessory toggles made since the current cursor was set; setCursor replaces it when
     * the cursor instance changes.
     */
    private ChangesTracker tracker;

    private boolean scheduleAddEnabled = true;

    /**
     * One listener instance for every accessory button; it reads the tracker field when clicked,
     * so a tracker replaced later is still used.
     */
    private final View.OnClickListener scheduleToggleListener;

    private ChangesTracker.OnToggleListener onToggleListener;

    private ScheduleFragment.ScheduleAddEventListener scheduleAddEventListener;
    private ScheduleFragment.ScheduleLaunchDetailListener scheduleLaunchDetailListener;


    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone deviceTimezone, DateFormat persistentTimePattern, Model model) {
        this.cursor = cursor;
        this.model = model;
        this.startEndTimePattern = persistentTimePattern;
        this.multiDayPattern = getMultiDayPattern();
        // Strings not in this year-month-day hour:minute:second.millis shape fail to parse, and
        // parseDate then returns null.
        this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        this.eventDateParser.setTimeZone(deviceTimezone);

        this.scheduleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Bundle built in initAccessoryImage, which supplies pos, oid,
                // entity_oid and init_as_enabled.
                Bundle args = (Bundle) v.getTag();
                int pos = args.getInt("pos");
                String oid;
                // On the my-schedule table the entity oid identifies the item, and a row without
                // one makes the click do nothing.
                if  (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                    // We are using a different oid when scheduling an item from the my Schedule table.
                    oid = args.getString("entity_oid");
                    if (oid == null) return;
                } else {
                    oid = args.getString("oid");
                }

                // The button flips its selected state only when a tracker exists and accepts the
                // toggle, so the picture follows the tracker; with a null tracker clicks have no
                // effect.
                if (tracker != null && oid != null && tracker.toggle(pos, oid, args.getBoolean("init_as_enabled"))) {
                    v.setSelected(!v.isSelected());
                }
            }
        };
    }

    /**
     * Read only when setCursor builds a new tracker, so it must be set before setCursor for a
     * tracker to receive it.
     */
    public void setOnToggleListener(ChangesTracker.OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * A different cursor instance discards pending toggles by installing a new tracker; passing
     * the same instance keeps them. Either way every row is rebound. The previous cursor is not
     * closed here.
     */
    public void setCursor(Cursor cursor) {
        if (this.cursor != cursor) {
            setTracker(new ChangesTracker(onToggleListener));
        }
        this.cursor = cursor;

        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Rebinds all rows only when the value actually changes.
     */
    public void enableScheduleAdd(boolean scheduleAddEnabled) {
        if (this.scheduleAddEnabled != scheduleAddEnabled) {
            this.scheduleAddEnabled = scheduleAddEnabled;
            notifyDataSetChanged();
        }
    }

    /**
     * Below API 18 the order comes from the locale's date order: a leading 'd' gives day before
     * month, and anything else gives month first. From API 18 on, the platform picks the best
     * locale pattern for an abbreviated month plus day.
     */
    @TargetApi(18)
    protected String getMultiDayPattern() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            char first = android.text.format.DateFormat.getDateFormatOrder(ApplicationDelegate.getContext())[0];
            if ('d' == first) {
                return "d MMM";
            }
            return "MMM d";
        } else {
            return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        }
    }

    public void setListener(NxUrlListener listener) {
        this.listener = listener;
    }

    public void setTracker(ChangesTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_nue, parent, false);
        // The holder receives the tracker current at creation; onBindViewHolder sets it again
        // because setTracker or setCursor may replace it after holders exist.
        ViewHolder viewHolder = new ViewHolder(model, view, startEndTimePattern, multiDayPattern, eventDateParser, scheduleToggleListener);
        viewHolder.setChangesTracker(tracker);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders of any other type are left unbound.
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // These are pushed before setItem because initAccessoryImage reads the tracker, the
            // toggle listener and the add flag.
            holder.setChangesTracker(tracker);
            holder.setScheduleToggleListener(scheduleToggleListener);
            holder.setListener(listener);
            holder.enableScheduleAdd(scheduleAddEnabled);
            holder.setItem(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor gives zero rows.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    /**
     * Returns the shared cursor moved to the row, not a copy, so it must be read before another
     * getItem moves it. It is null when the cursor is null or closed, and the result of
     * moveToPosition is not checked.
     */
    protected Cursor getItem(int position) {
        Cursor item = null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(position);
            item = cursor;
        }
        return item;
    }

    public void setShowAddEventScreenListener(ScheduleFragment.ScheduleAddEventListener addEventScreenListener) {
        this.scheduleAddEventListener = addEventScreenListener;
    }

    public void setScheduleLaunchDetailListener(ScheduleFragment.ScheduleLaunchDetailListener scheduleLaunchDetailListener) {
        this.scheduleLaunchDetailListener = scheduleLaunchDetailListener;
    }

    /**
     * Receives the nx URL of a tapped row when no edit or detail listener handles the click.
     */
    public interface NxUrlListener {
        public void onOpenUrl(String nxUrl);
    }

    /**
     * Holds one row's views and the values from its last bind (nxUrl, scheduleOid,
     * editScheduleEnabled) that onClick uses. It is a non-static inner class, so onClick reaches
     * the adapter's add-event and launch-detail listeners directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @InjectView(R.id.list_name)
        TextView name;

        @InjectView(R.id.list_location)
        TextView location;

        @InjectView(R.id.list_track)
        TextView track;

        @InjectView(R.id.list_track_circle)
        Circle circle;

        @InjectView(R.id.list_start_time)
        TextView startTime;
        @InjectView(R.id.list_start_date)
        TextView startDate;

        @InjectView(R.id.list_end_time)
        TextView endTime;
        @InjectView(R.id.list_end_date)
        TextView endDate;

        @InjectView(R.id.list_item_async_image)
        ImageView icon;

        @InjectView(R.id.list_add_schedule)
        ImageButton scheduleToggle;
        String nxUrl;

        private ChangesTracker changesTracker;
        String scheduleOid;


        DateFormat format;
        String multidayFormat;
        private final Model model;

        private View.OnClickListener scheduleToggleListener;
        /**
         * True only for editable appointments on the my-schedule table; decides whether a row
         * click opens the edit screen.
         */
        private boolean editScheduleEnabled;
        private boolean schedAddEnabled;
        private NxUrlListener nxUrlListener;
        private final DateFormat dateParser;

        /**
         * Views are injected before anything else uses them, and a click anywhere on the row goes
         * to onClick.
         */
        public ViewHolder(Model model, View itemView, DateFormat format, String multidayFormat, DateFormat dateParser, View.OnClickListener scheduleToggleListener) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            itemView.setOnClickListener(this);

            this.format = format;
            this.multidayFormat = multidayFormat;
            this.dateParser = dateParser;
            this.model = model;

            this.scheduleToggleListener = scheduleToggleListener;
        }

        /**
         * Returns a calendar in the parser's time zone, or null after logging when the text does
         * not parse.
         */
        protected Calendar parseDate(String date) {
            Calendar result = null;
            try {
                Date parsedDate = dateParser.parse(date);
                result = GregorianCalendar.getInstance();
                result.setTimeZone(dateParser.getTimeZone());
                result.setTime(parsedDate);
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDate: ", e.getMessage());
            }
            return result;
        }

        private String generateUrl(Cursor cursor) {
            String nxUrl;
            if (isAppointment(cursor)) {
                Uri.Builder appUri = Uri.parse("nx://detail").buildUpon();
                appUri.appendQueryParameter("tableName", "schedule_items");
                appUri.appendQueryParameter("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                nxUrl = appUri.toString();
            } else {
                String tableName = "activities";
                String oid;
                if  (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                    // we need to use the activity oid when building the NX Url from  the My Schedule table.
                    oid = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
                } else {
                    oid = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));
                }

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("nx://detail");
                urlBuilder.append(String.format("?tableName=%s&oid=%s", tableName, oid));
                nxUrl = urlBuilder.toString();
            }
            return nxUrl;
        }

        /**
         * On the my-schedule table a row whose entity oid is null or empty counts as an
         * appointment; on any other table the result is false.
         */
        private boolean isAppointment(Cursor cursor) {
            boolean result = false;
            if  (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                final String relatedEntityOid = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
                result = TextUtils.isEmpty(relatedEntityOid);
            }
            return result;
        }

        /**
         * An editable appointment with no invitees sent is private: editable with 0 invitees gives
         * true, and editable with 2 gives false, which isAppointmentHost covers instead.
         */
        private boolean isPrivateAppointment(Cursor cursor) {
            boolean result = false;
            if(isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString(cursor.getColumnIndex("is_editable")));
                int numOfInvitees = cursor.getInt(cursor.getColumnIndex("sent_invitees_count"));

                result = isEditable && numOfInvitees <= 0;
            }
            return result;
        }
        
        private boolean isAppointmentHost(Cursor cursor) {
            boolean result = false;
            if(isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString(cursor.getColumnIndex("is_editable")));
                int numOfInvitees = cursor.getInt(cursor.getColumnIndex("sent_invitees_count"));

                result = isEditable && numOfInvitees > 0;
            }
            return result;
        }


        /**
         * An appointment that is neither editable nor has an organizer counts as planner-created.
         */
        private boolean isPlannerCreatedAppointment(Cursor cursor) {
            boolean result = false;
            if(isAppointment(cursor)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(cursor.getString(cursor.getColumnIndex("is_editable")));
                boolean hasOrganizer = !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("organizer")));

                result = !(isEditable || hasOrganizer);
            }
            return result;
        }

        

        @SuppressWarnings("ConstantConditions")
        private void setItem(Cursor cursor) {
            if (cursor != null) {
                try {
                    // We pull a lot of stuff out of the cursor; log cursor
                    // column issues as errors
                    name.setText(cursor.getString(cursor.getColumnIndex(model.getNameColumn())));
                    location.setText(cursor.getString(cursor.getColumnIndex(model.getLocationColumn())));

                    if (!TextUtils.isEmpty(model.getTrackColumn())) {
                        String trackName = cursor.getString(cursor.getColumnIndex(model.getTrackColumn()));
                        track.setText(trackName);
                    }

                    if (!TextUtils.isEmpty(model.getTrackColorColumn())) {
                        int colorId = cursor.getColumnIndex(model.getTrackColorColumn());
                        if (colorId >= 0) {
                            String colorString = cursor.getString(colorId);
                            circle.setColor(RGBColor.colorFromString(colorString));
                        } else {
                            CCLogger.warn(TAG, "setItem: ", "could not get index for track color field.");
                        }
                    }

                    // A start that fails to parse leaves an empty time text rather than the
                    // previous row's value.
                    Calendar startAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getStartColumn())));
                    if (startAsDate != null) {
                        startTime.setText(format.format(startAsDate.getTime()));
                    } else {
                        startTime.setText("");
                    }


                    Calendar endAsDate = parseDate(cursor.getString(cursor.getColumnIndex(model.getEndColumn())));
                    if (endAsDate != null) {
                        endTime.setText(format.format(endAsDate.getTime()));
                    } else {
                        endTime.setText("");
                    }

                    // show the dates only for items spanning more than one day
                    if (!DateUtility.isSameDay(startAsDate, endAsDate) && startAsDate != null && endAsDate != null) {
                        startDate.setText(android.text.format.DateFormat.format(multidayFormat, startAsDate));
                        endDate.setText(android.text.format.DateFormat.format(multidayFormat, endAsDate));

                        // Visibility is keyed on startDate alone, and the two date views always
                        // change together.
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    } else if (startDate.getVisibility() != View.GONE) {
                        startDate.setVisibility(View.GONE);
                        endDate.setVisibility(View.GONE);
                    }
                    nxUrl = generateUrl(cursor);

                    // Always taken from the oid column, even on the my-schedule table where the
                    // URL uses the activity oid.
                    scheduleOid = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));

                    editScheduleEnabled = isEditScheduleEnabled(cursor);

                    String assetUrl = null;
                    if (!TextUtils.isEmpty(model.getAssetUrlColumn())) {
                        assetUrl = cursor.getString(cursor.getColumnIndex(model.getAssetUrlColumn()));
                    }

                    // Any non-null value, empty text included, shows the icon and loads it through
                    // Glide from the result of BucketUtil.parseBucketFlag; null hides it.
                    if (assetUrl != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }

                        Glide.with(icon.getContext())
                             .load(BucketUtil.parseBucketFlag(assetUrl))
                             .fitCenter()
                             .crossFade()
                             .into(icon);
                    } else {
                        if (icon.getVisibility() != View.GONE) {
                            icon.setVisibility(View.GONE);
                        }
                    }

                    // Runs last, after nxUrl and editScheduleEnabled are set.
                    initAccessoryImage(cursor);
                } catch (CursorIndexOutOfBoundsException e) {
                    CCLogger.error(TAG, "setItem: ", e.getMessage());
                }
            }
        }

        private boolean isEditScheduleEnabled(Cursor c) {
            boolean result = false;
            if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(c.getString(c.getColumnIndex("is_editable")));
                result = isEditable && isAppointment(c);
            }
            return result;
        }

        /**
         * The button starts unclickable. It becomes clickable again only in the toggle path,
         * because setOnClickListener marks a view clickable. Appointments get a status icon and no
         * listener, while other rows get a select toggle tagged with their Bundle.
         */
        protected void initAccessoryImage(Cursor c) {

            scheduleToggle.setClickable(false);
            scheduleToggle.setVisibility(View.VISIBLE);

            // This path covers disabled adding, a missing cursor and every appointment. Only
            // appointments get an icon here, and the rest hide the button.
            if (!schedAddEnabled || c == null || isAppointment(c)) {
                if (c != null && isAppointment(c)) {
                    if (isPlannerCreatedAppointment(c)) {
                        scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                    } else if (isAppointmentHost(c)) {
                        scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_appointment);
                    } else {
                        // Private appointments hide the button and return before the invitation
                        // state is read.
                        if(isPrivateAppointment(c)) {
                            scheduleToggle.setVisibility(View.GONE);
                            return;
                        }

                        String invitationStateInString = c.getString(c.getColumnIndex("my_invitation_state"));
                        ScheduleItemInvitee.State state = ScheduleItemInvitee.State.from(invitationStateInString);
                        // Any state not listed below uses the accepted icon.
                        switch (state) {
                            case ACCEPTED:
                                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                                break;
                            case DECLINED:
                                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_declined);
                                break;
                            case PENDING:
                                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_tentative);
                                break;
                            default:
                                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                                break;
                        }
                    }
                } else {
                    scheduleToggle.setVisibility(View.GONE);
                }

                return;
            }

            // A non-null schedule_item_oid means the item is stored as scheduled.
            boolean hasField = c.getString(c.getColumnIndex(model.getField("schedule_item_oid"))) != null;
            boolean isScheduled = hasField;
            // A pending toggle at this position inverts the stored state; for example, a stored
            // item toggled once shows as unselected.
            if (changesTracker != null && changesTracker.has(c.getPosition())) {
                isScheduled = !isScheduled;
            }

            scheduleToggle.setSelected(isScheduled);
            scheduleToggle.setVisibility(View.VISIBLE);

            Bundle args = new Bundle();
            args.putInt("pos", c.getPosition());
            // Carries the stored state so the tracker can compare it with later toggles.
            args.putBoolean("init_as_enabled", hasField);

            if(!TextUtils.isEmpty(model.getOidColumn())) {
                args.putString("oid", c.getString(c.getColumnIndex(model.getOidColumn())));
            }
            // Models without an entity oid column put only oid in the tag.
            if  (!TextUtils.isEmpty(model.getEntityOidColumn())) {
                args.putString("entity_oid", c.getString(c.getColumnIndex(model.getEntityOidColumn())));
            }

            scheduleToggle.setTag(args);
            scheduleToggle.setOnClickListener(scheduleToggleListener);

            scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.selector_list_schedule_add);
        }

        /**
         * The first match wins. Editable appointments open the add-event screen. Otherwise, with
         * the feature flag on, the detail listener is used, and nothing happens if it is null. The
         * nx URL listener is used only when the flag is off.
         */
        @Override
        public void onClick(View view) {
            if (DEBUG) {
                CCLogger.verbose(TAG, "onClick: ", "position "+ Integer.toString(getPosition()));
            }
            if (editScheduleEnabled && scheduleAddEventListener != null) {
                scheduleAddEventListener.showAddEventScreen(scheduleOid);
            } else if (ApplicationSettings.isFeatureEnabled("session_detail_refresh")) {
                if (scheduleLaunchDetailListener != null) {
                    scheduleLaunchDetailListener.launchDetail(scheduleOid);
                }
            } else if (getNxUrlListener() != null) {
                getNxUrlListener().onOpenUrl(nxUrl);
            }
        }

        protected void setListener(NxUrlListener listener) {
            this.nxUrlListener = listener;
        }


        protected NxUrlListener getNxUrlListener() {
            return this.nxUrlListener;
        }

        public void setChangesTracker(ChangesTracker changesTracker) {
            this.changesTracker = changesTracker;
        }

        public void setScheduleToggleListener(View.OnClickListener listener) {
            this.scheduleToggleListener = listener;
        }

        public void enableScheduleAdd(boolean scheduleAddEnabled) {
            this.schedAddEnabled = scheduleAddEnabled;
        }
    }


    /**
     * Supplies the table name and the column names setItem reads; getField maps a logical key to a
     * column name.
     */
    public interface Model {
        public String getTableName();

        public String getOidColumn();

        public String getEntityOidColumn();

        public String getNameColumn();

        public String getLocationColumn();

        public String getTrackColumn();

        public String getTrackColorColumn();

        public String getAssetUrlColumn();

        public String getEndColumn();

        public String getStartColumn();

        public String getField(String name);
    }

    /**
     * Resolves every column through the generated view's field map, so getField returns null when
     * the view is null; subclasses supply the oid columns.
     */
    public static abstract class GeneratedViewAdapterModel implements Model {
        private IGeneratedScheduleView view;

        public GeneratedViewAdapterModel(IGeneratedScheduleView view) {
            this.view = view;
        }

        @Override
        public String getField(String name) {
            return view != null ? (String) view.getFields().get(name) : null;
        }

        @Override
        public String getNameColumn() {
            return getField("name");
        }

        @Override
        public String getTableName() {
            return view.getTableName();
        }

        @Override
        public String getLocationColumn() {
            return getField("location_name");
        }

        @Override
        public String getTrackColumn() {
            return getField("track_name");
        }

        @Override
        public String getTrackColorColumn() {
            return getField("track_color");
        }

        @Override
        public String getAssetUrlColumn() {
            return getField("asset_url");
        }

        @Override
        public String getEndColumn() {
            return getField("end");
        }

        @Override
        public String getStartColumn() {
            return getField("start");
        }
    }

    /**
     * Activities model with no entity oid column, so toggles are identified by oid alone.
     */
    public static class ScheduleAdapterModel extends GeneratedViewAdapterModel {
        public ScheduleAdapterModel() {
            super(new VActivitiesSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return null;
        }
    }

    /**
     * My-schedule model whose entity oid column activity_oid serves to identify toggles, to build
     * URLs and to detect appointments.
     */
    public static class MyScheduleAdapterModel extends GeneratedViewAdapterModel {
        public MyScheduleAdapterModel() {
            super(new VMyScheduleSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return "activity_oid";
        }
    }
}
