/*
 * A ViewPager whose touch handling can be switched off. While _scrollDisable is false, both touch
 * callbacks defer to ViewPager. While it is true, neither callback claims any event, so touches
 * pass through. The intercept callback still records the finger's start on DOWN and, during an
 * active fake drag, turns finger movement into fakeDragBy steps. The fake drag ends on UP or when
 * the finger crosses back past its start against _dragDirection.
 */
package com.pelnenix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * ViewPager whose scrolling can be disabled.
 * @class com.pelnenix.view.ScheduleViewPager
 */
public class ScheduleViewPager extends ViewPager {
	final private static String TAG = ScheduleViewPager.class.getSimpleName(); 
	/**
	 * Debug logging is on only when the schedule debug constant is set.
	 */
	final private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE; 
	
	/**
	 * enum Direction
	 */
	public static enum Direction {
		TO_PREVIOUS, TO_NEXT
	}

	// which direction to drag
	private Direction _dragDirection;
	
	// first finger position would start
	private float _firstFingerX;
	/**
	 * Pager scroll offset captured at ACTION_DOWN; together with _firstFingerX it gives the target
	 * scroll for each move.
	 */
	private int _firstScrollX;
	/**
	 * Set while a fake drag is in progress; every path that calls endFakeDrag clears it.
	 */
	private boolean _fakeDrag;
	private boolean _scrollDisable = false;

	/**
	 * Constructor
	 * @param context
	 */
	public ScheduleViewPager(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public ScheduleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stays false while scrolling is disabled, so children keep receiving the whole gesture.
		boolean result = false;
		
		if (DEBUG) {
			CCLogger.log(TAG, "onInterceptTouchEvent: scrollDisable=" + _scrollDisable + " motionEventAction=" + ev.getAction());
		}
		
		if (_scrollDisable) {
			// Masking removes the pointer index, so secondary-pointer actions fall through the
			// switch untouched.
			int action = (ev.getAction() & MotionEvent.ACTION_MASK);
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					_firstFingerX = ev.getX(); 
					_firstScrollX = (int) getScrollX();
					break;
				case MotionEvent.ACTION_MOVE:
					float fingerX = ev.getX();
					
					if (_fakeDrag) {
						if (DEBUG) {
							CCLogger.log(TAG, "onInterceptTouchEvent: fake dragging.");
						}
						
						// Finger movement in the direction opposite to _dragDirection, relative to
						// where it went down, ends the drag, e.g. TO_PREVIOUS with the finger now
						// left of its start.
						if ((_dragDirection == ScheduleViewPager.Direction.TO_PREVIOUS && fingerX < _firstFingerX) || 
								(_dragDirection == ScheduleViewPager.Direction.TO_NEXT && fingerX > _firstFingerX)){
							endFakeDrag();
							_fakeDrag = false;
						} else {
							// Target scroll is the start scroll minus the finger travel, and the
							// gap between the current and target scroll is fed to fakeDragBy.
							// Example: finger 200 → 150 with start scroll 1000 gives target 1050,
							// and fakeDragBy(−50) moves toward it.
							float offsetX = fingerX - _firstFingerX;
							float oldScrollX = _firstScrollX - offsetX;
							float scrollX = getScrollX();
							float scrollOffset = scrollX - oldScrollX;
							fakeDragBy(scrollOffset);
						}
					}
					
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger closes any open fake drag.
					if (_fakeDrag) {
						endFakeDrag();
						_fakeDrag = false;
					}
					break;
			}
		} else {
			result = super.onInterceptTouchEvent(ev);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// When disabled, the pager neither scrolls nor consumes the event.
		if (_scrollDisable) {
			// do nothing
		} else {
			result = super.onTouchEvent(ev);
		} 
		return result;
	}
	
	/**
	 * Enable ScheduleViewPager scroll
	 */
	public void enableScroll() {
		_scrollDisable = false;
	}
}
