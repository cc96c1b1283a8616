/*
 * Lays out one schedule entry as two columns split at a divider x of left padding plus
 * dividerPosition. Start and end times and dates stack right-aligned against the divider. Name, an
 * optional track with its circle, and location start dividerPadding further right, the icon sits
 * right-aligned to the divider beside the name, and the toggle button sits at the right edge.
 * Constructors read the divider values, and onFinishInflate inflates the content layout into this
 * group and binds the child fields. onMeasure and onLayout dereference those bound fields, so they
 * depend on that binding. onLayout places icon and name first, passes the resulting Align to the
 * left column, then anchors track, circle and location to the bottom of startTime when that fits.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

/**
 * @class com.pelnenix.view.ScheduleLayoutNue
 */
public class ScheduleLayoutNue extends ViewGroup {

    /**
     * Package-private, so the generated injector in the same package can assign these fields
     * directly.
     */
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_name)    TextView name;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_location)   TextView location;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_track)     TextView track;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_start_time)      TextView startTime;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_start_date)      TextView startDate;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_end_time)      TextView endTime;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_end_date)      TextView endDate;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_item_async_image) ImageView icon;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_track_circle)  Circle circle;
    @InjectView(com.pelnenix.appDgLV2WgRoq.R.id.list_add_schedule)  ImageButton scheduleToggle;

    /**
     * Pixel offset from the left padding to the divider, which is the right edge of the time
     * column and the icon. dividerPadding is the gap between the divider and the right column.
     */
    private int dividerPosition;
    private int dividerPadding;

    /**
     * No attributes are read here, so dividerPosition and dividerPadding keep their field default
     * of 0.
     */
    public ScheduleLayoutNue(final Context context) {
        super(context);
    }

    public ScheduleLayoutNue(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ScheduleLayoutNue(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScheduleLayoutNue(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children come from the content layout rather than from the XML that declares this view;
        // injecting right after inflating fills every field that the measure and layout passes
        // use.
        LayoutInflater.from(getContext()).inflate(com.pelnenix.appDgLV2WgRoq.R.layout.element_schedule_nue_content, this);
        ButterKnife.inject(this);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size set by super is provisional; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Horizontal space removed from the right column's width: the toggle's width and margins,
        // then left padding, dividerPosition and dividerPadding. Example: toggle 48 wide with 8
        // and 8 margins, padding 16, divider 100, dividerPadding 20 gives 64 + 136 = 200 px used.
        int leftMarginFactor = 0; // Default the left side to be flush to padding
        View child;

        int leftColumnHeight = 0; // Total height of the left column
        int rightColumnHeight = 0; // Total height of the right column

        //We start measuring the children below...
        if (scheduleToggle.getVisibility() != GONE) {
            // The toggle is measured first, against the full width, so its width is known before
            // the right-column texts are measured.
            measureChildWithMargins(scheduleToggle, widthMeasureSpec, 0, heightMeasureSpec, 0);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scheduleToggle.getLayoutParams();
            leftMarginFactor += scheduleToggle.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }

        child = name;
        leftMarginFactor += getPaddingLeft() + dividerPosition + dividerPadding;
        measureChildWithMargins(child, widthMeasureSpec, leftMarginFactor, heightMeasureSpec, 0);
        // Each text row adds its height, its extra line spacing and its top margin to its column's
        // running height.
        rightColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(name);
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        rightColumnHeight += lp.topMargin;

        // The icon counts toward the left column only, and measureChild ignores its margins when
        // sizing it.
        if (icon.getVisibility() != GONE) {
            // Don't bother measuring if we are just gonna ignore it
            measureChild(icon, widthMeasureSpec, heightMeasureSpec);

            lp = (ViewGroup.MarginLayoutParams) this.icon.getLayoutParams();
            leftColumnHeight += lp.topMargin;
            leftColumnHeight += this.icon.getMeasuredHeight();
        }

        // When an icon was counted, both columns start below the taller of icon and name. Example:
        // icon 40 with top margin 4 gives 44 against a name of 30, so both become 44. With the
        // icon GONE the left column starts at 0.
        if (leftColumnHeight > 0) {
            leftColumnHeight = Math.max(leftColumnHeight, rightColumnHeight);
            rightColumnHeight = leftColumnHeight;
        }

        child = startTime;

        // UNSPECIFIED mode leaves the times and dates unconstrained in width; the size part of the
        // spec is only a hint.
        int timesSpec = MeasureSpec.makeMeasureSpec(getPaddingLeft() + dividerPosition, MeasureSpec.UNSPECIFIED);
        // Passing the running column height as heightUsed gives each row only the height that
        // remains below the rows above it.
        measureChildWithMargins(child, timesSpec, 0, heightMeasureSpec, leftColumnHeight);
        leftColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(startTime);
        lp = (MarginLayoutParams) child.getLayoutParams();
        leftColumnHeight += lp.topMargin;

        child = startDate;
        // Dates are skipped when GONE, while startTime and endTime are always measured and
        // counted.
        if (child.getVisibility() != GONE) {
            measureChildWithMargins(child, timesSpec, 0, heightMeasureSpec, leftColumnHeight);
            leftColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(startDate);
            lp = (MarginLayoutParams) child.getLayoutParams();
            leftColumnHeight += lp.topMargin;
        }

        child = endTime;
        measureChildWithMargins(child, timesSpec, 0, heightMeasureSpec, leftColumnHeight);
        leftColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(endTime);
        lp = (MarginLayoutParams) child.getLayoutParams();
        leftColumnHeight += lp.topMargin;

        child = endDate;
        if (child.getVisibility() != GONE) {
            measureChildWithMargins(child, timesSpec, 0, heightMeasureSpec, leftColumnHeight);
            leftColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(endDate);
            lp = (MarginLayoutParams) child.getLayoutParams();
            leftColumnHeight += lp.topMargin;
        }

        child = location;
        // Location gets the same horizontal allowance as name.
        measureChildWithMargins(child, widthMeasureSpec, leftMarginFactor, heightMeasureSpec, rightColumnHeight);
        rightColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(location);
        lp = (MarginLayoutParams) child.getLayoutParams();
        rightColumnHeight += lp.topMargin;

        // Circle is measured first so that its width and margins can be taken from the track's
        // allowance. It is measured again afterwards with the updated heightUsed, but its height
        // never adds to the column.
        if (hasTrack()) {
            child = track;
            measureChildWithMargins(circle, widthMeasureSpec, leftMarginFactor, heightMeasureSpec, rightColumnHeight);
            lp = (MarginLayoutParams) circle.getLayoutParams();
            measureChildWithMargins(child, widthMeasureSpec, leftMarginFactor + circle.getMeasuredWidth() + lp.leftMargin + lp.rightMargin, heightMeasureSpec, rightColumnHeight);
            rightColumnHeight += child.getMeasuredHeight() + (int) getLineSpacingExtraCompat(track);
            lp = (MarginLayoutParams) child.getLayoutParams();
            rightColumnHeight += lp.topMargin;

            child = circle;
            measureChildWithMargins(child, widthMeasureSpec, leftMarginFactor, heightMeasureSpec, rightColumnHeight);
        }

        // Final height is the taller column plus vertical padding; top padding was not part of
        // either running height.
        final int heightSize = Math.max(leftColumnHeight, rightColumnHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, heightSize);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        ViewGroup.MarginLayoutParams lp;
        Align align;

        // Right edge x of the left column; every time and date is right-aligned to it.
        int rightBuffer = dividerPosition + getPaddingLeft();
        int bottomOfName = -1;

        // Icon and name are placed first because their bottoms decide where both columns begin.
        align = layoutIconAndName(l, r);

        // Left column starts under the name or under the icon, depending on the flag from
        // layoutIconAndName.
        int topAlignedY = (align.alignLeftToBottomOfName) ? align.bottomOfName : align.bottomOfIcon;

        // Returns the bottom of startTime when the icon is not GONE, otherwise the -1 passed in.
        bottomOfName = layoutLeftColumn(rightBuffer, bottomOfName, topAlignedY);

        //align to either icon or just under text, depending on if we have one.
        topAlignedY = align.alignRightToBottomOfName ? align.bottomOfName : align.bottomOfIcon;

        //Circle and lines layout
        View view;
        final MarginLayoutParams circleLP = (MarginLayoutParams) circle.getLayoutParams();

        view = track;
        lp = (MarginLayoutParams) view.getLayoutParams();

        //Set left Align based on circle.
        int leftAlignedX = getPaddingLeft() + dividerPadding + dividerPosition;

        // Right-column rows start after the track's extra line spacing and top margin.
        topAlignedY += (int) getLineSpacingExtraCompat(track) + lp.topMargin;

        // The startTime anchor is dropped when it lies above topAlignedY plus the name's height,
        // and rows are then stacked from topAlignedY. Example: topAlignedY 60 and name 30 need an
        // anchor of at least 90, so a startTime bottom of 80 becomes -1.
        if (bottomOfName > 0 && bottomOfName < (topAlignedY + name.getMeasuredHeight())) {
            bottomOfName = -1;
        }

        if (hasTrack()) {
            //If we have a track, we position it somewhere under the top items
            //The circle sits left of the track, vertically centered on it.

            float trackHalfTextHeight = (track.getMeasuredHeight() - circle.getMeasuredHeight()) / 2f;

            // With an anchor, the track is bottom-aligned to startTime and the circle is centred
            // on it. Example: anchor 120, track 30, circle 10 give a half-difference of 10 and a
            // circle top of 100, so the circle spans 100–110 and the track 90–120.
            if (bottomOfName > 0) {
                int topY = Math.round(bottomOfName - track.getMeasuredHeight() + trackHalfTextHeight);
                circle.layout(leftAlignedX, topY, leftAlignedX + circle.getMeasuredWidth(), topY + circle.getMeasuredHeight());

                // Track starts right of the circle, past both of the circle's horizontal margins.
                int circleRightX = leftAlignedX + circle.getMeasuredWidth() + circleLP.leftMargin + circleLP.rightMargin;
                view.layout(circleRightX, bottomOfName - view.getMeasuredHeight(), circleRightX + view.getMeasuredWidth(), bottomOfName);
            } else {
                // Without an anchor, the track starts at topAlignedY, and its bottom becomes the
                // point where location starts.
                int topY = Math.round(topAlignedY + trackHalfTextHeight);
                circle.layout(leftAlignedX, topY, leftAlignedX + circle.getMeasuredWidth(), topY + circle.getMeasuredHeight());

                int circleRightX = leftAlignedX + circle.getMeasuredWidth() + circleLP.leftMargin + circleLP.rightMargin;
                view.layout(circleRightX, topAlignedY, circleRightX + view.getMeasuredWidth(), topAlignedY + view.getMeasuredHeight());
                bottomOfName = topAlignedY + view.getMeasuredHeight();
            }

            //location goes under the track if we have one
            view = location;
            lp = (MarginLayoutParams) view.getLayoutParams();
            // Location starts at the track's bottom in both branches, because with an anchor the
            // track ends exactly at that anchor.
            view.layout(leftAlignedX, bottomOfName, leftAlignedX + view.getMeasuredWidth(), bottomOfName + view.getMeasuredHeight());

        } else {
            // Location relative to name only
            view = location;
            lp = (MarginLayoutParams) view.getLayoutParams();

            // With no track, location is bottom-aligned to startTime when an anchor exists,
            // otherwise stacked at topAlignedY.
            if (bottomOfName > 0) {
                //bottomOfName is the bottom Y of the start time in the left column
                view.layout(leftAlignedX, bottomOfName - view.getMeasuredHeight(), leftAlignedX + view.getMeasuredWidth(), bottomOfName);
            } else {
                view.layout(leftAlignedX, topAlignedY, leftAlignedX + view.getMeasuredWidth(), topAlignedY + view.getMeasuredHeight());
                bottomOfName = topAlignedY + view.getMeasuredHeight();
            }
        }

        // Now we need to move to position schedule toggle

        bottomOfName += (int) getLineSpacingExtraCompat(location) + lp.topMargin;

        // Toggle is centred on this view's height but never starts above its own top margin.
        // Example: height 120 and toggle 48 give 60 − 24 = 36.
        if (scheduleToggle.getVisibility() != GONE) {
            MarginLayoutParams tLp = (MarginLayoutParams) scheduleToggle.getLayoutParams();

            int verticalCenterPos = Math.round((b - t) / 2f);
            int heightToCenter = Math.round(scheduleToggle.getMeasuredHeight() / 2f);
            int startY = Math.max(verticalCenterPos - heightToCenter, tLp.topMargin);

            // r − l is this view's width; children are positioned in this view's own coordinates,
            // so the toggle's right edge sits inside the right padding and right margin.
            int startX = (r - l) - getPaddingRight() - tLp.rightMargin;

            scheduleToggle.layout(startX - scheduleToggle.getMeasuredWidth(), startY, startX, startY + scheduleToggle.getMeasuredHeight());
        }
    }

    /**
     * onMeasure and onLayout cast every child's layout params to MarginLayoutParams, so these
     * factories hand that type to children added or inflated into this group.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(final LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Reads styleable entries 0 and 1 as pixel offsets, defaulting to 100 and 20 px when absent;
     * recycle releases the TypedArray after the values are copied out.
     */
    private void initAttributes(final Context context, final AttributeSet attrs) {
        TypedArray a;
        a = context.obtainStyledAttributes(attrs, com.pelnenix.bearing.R.styleable.ScheduleLayoutNue);
        dividerPosition = a.getDimensionPixelOffset(0, 100);
        dividerPadding = a.getDimensionPixelOffset(1, 20);
        a.recycle();
    }

    /**
     * Null or empty track text counts as no track, so neither the track nor the circle is measured
     * or laid out.
     */
    private boolean hasTrack() {
        return !TextUtils.isEmpty(track.getText());
    }

    /**
     * Result of placing icon and name: both bottoms in view coordinates, and flags choosing
     * whether each column starts under the name or under the icon.
     */
    private class Align {
        int bottomOfIcon;
        int bottomOfName;
        boolean alignLeftToBottomOfName;
        boolean alignRightToBottomOfName;
    }

    /**
     * With the icon GONE, the icon's bottom is the top padding, so the left column starts at the
     * top and the right column starts under the name. When the icon is VISIBLE, the final check on
     * bottoms overrides the flags set in the branches; an INVISIBLE icon keeps them.
     */
    Align layoutIconAndName(final int l, final int r) {
        //top align name to icon
        int topAlignedY = getPaddingTop();
        int paddingRightX = dividerPosition + getPaddingLeft();

        Align align = new Align();
        boolean alignToTopOfIcon = false;

        if (icon.getVisibility() != GONE) {
            // A taller icon sits at the top and the name is centred on it. Example: padding 8,
            // icon 48, name 20 put the name's top at round(8 + 24) − 10 = 22 and its bottom at 42,
            // against an icon bottom of 56, so both flags end false.
            alignToTopOfIcon = icon.getMeasuredHeight() > name.getMeasuredHeight();

            if (alignToTopOfIcon) {
                icon.layout(paddingRightX - icon.getMeasuredWidth(), topAlignedY, paddingRightX + 0, topAlignedY + icon.getMeasuredHeight());
                align.bottomOfIcon = topAlignedY + icon.getMeasuredHeight();
                // Center the name vertically on the icon
                topAlignedY = Math.round(getPaddingTop() + (icon.getMeasuredHeight() / 2f));
                topAlignedY -= Math.round(name.getMeasuredHeight() / 2f);

                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = false;
            } else {
                //Align both vertical elements this way
                align.alignRightToBottomOfName = true;
                align.alignLeftToBottomOfName = true;
            }
        } else {
            align.bottomOfIcon = topAlignedY;
            align.alignRightToBottomOfName = true;
            align.alignLeftToBottomOfName = false;
        }

        // Keeps the name from starting above the top padding.
        topAlignedY = Math.max(topAlignedY, getPaddingTop());
        int leftAlignedX = getPaddingLeft() + dividerPosition + dividerPadding;
        // The name's right edge is capped at this view's width.
        name.layout(leftAlignedX, topAlignedY, Math.min(leftAlignedX + name.getMeasuredWidth(), r - l), topAlignedY + name.getMeasuredHeight());

        align.bottomOfName = topAlignedY + name.getMeasuredHeight();

        // A shorter visible icon is centred on the name instead. Example: padding 8, name 40, icon
        // 24 give an icon top of round(8 + 20) − 12 = 16 and a bottom of 40, against a name bottom
        // of 48, so both flags become true.
        if (!(alignToTopOfIcon) && icon.getVisibility() == VISIBLE) {
            //Align icon center to vertical center of name
            topAlignedY = Math.round(getPaddingTop() + (name.getMeasuredHeight() / 2f));
            topAlignedY -= Math.round(icon.getMeasuredHeight() / 2f);

            icon.layout(paddingRightX - icon.getMeasuredWidth(), topAlignedY, paddingRightX + 0, topAlignedY + icon.getMeasuredHeight());
            align.bottomOfIcon = topAlignedY + icon.getMeasuredHeight();
        }

        if (align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == VISIBLE) {
            align.alignLeftToBottomOfName = true;
            align.alignRightToBottomOfName = true;
        } else if (icon.getVisibility() == VISIBLE) {
            align.alignLeftToBottomOfName = false;
            align.alignRightToBottomOfName = false;
        }

        return align;
    }

    /**
     * Stacks startTime, startDate, endTime and endDate downward, each right-aligned to rightBuffer
     * and each preceded by its extra line spacing and top margin; GONE dates take no space.
     */
    private int layoutLeftColumn(final int rightBuffer, int bottomOfName, int topAlignedY) {
        View view;
        MarginLayoutParams lp;
        view = startTime;
        lp = (MarginLayoutParams) view.getLayoutParams();
        topAlignedY += (int) getLineSpacingExtraCompat(startTime) + lp.topMargin;

        view.layout(rightBuffer - view.getMeasuredWidth(), topAlignedY, rightBuffer, topAlignedY + view.getMeasuredHeight());
        if (icon.getVisibility() != GONE) {
            // Only with an icon that is not GONE does the bottom of startTime become the anchor
            // for the right column.
            bottomOfName = Math.round((float) topAlignedY + startTime.getMeasuredHeight());
        }

        topAlignedY += view.getMeasuredHeight();

        if (startDate.getVisibility() != GONE) {
            view = startDate;
            lp = (MarginLayoutParams) view.getLayoutParams();
            topAlignedY += (int) getLineSpacingExtraCompat(startDate) + lp.topMargin;

            view.layout(rightBuffer - view.getMeasuredWidth(), topAlignedY, rightBuffer, topAlignedY + view.getMeasuredHeight());
            topAlignedY += view.getMeasuredHeight();
        }

        view = endTime;
        lp = (MarginLayoutParams) view.getLayoutParams();
        topAlignedY += (int) getLineSpacingExtraCompat(endTime) + lp.topMargin;

        view.layout(rightBuffer - view.getMeasuredWidth(), topAlignedY, rightBuffer, topAlignedY + view.getMeasuredHeight());

        topAlignedY += view.getMeasuredHeight();

        if (endDate.getVisibility() != GONE) {
            view = endDate;
            lp = (MarginLayoutParams) view.getLayoutParams();
            topAlignedY += (int) getLineSpacingExtraCompat(endDate) + lp.topMargin;

            view.layout(rightBuffer - view.getMeasuredWidth(), topAlignedY, rightBuffer, topAlignedY + view.getMeasuredHeight());
        }
        // Returns the anchor or the unchanged input; the running y of the column is not returned.
        return bottomOfName;
    }

    /**
     * Returns the view's extra line spacing, or 0 before API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    float getLineSpacingExtraCompat(final TextView view) {
        // Callers truncate this to int, so 4.6 px of extra spacing counts as 4.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? view.getLineSpacingExtra() : 0f;
    }
}
