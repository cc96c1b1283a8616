/*
 * Draws a one-day schedule grid into an offscreen bitmap: a white background, one labelled solid
 * line per hour with dashed lines between them, and a red triangle and line marking the current
 * time. initialize sets the hour range, spacing and paints, and sizes the view from the display
 * width and preferredHeight. getScheduleBitmap draws once and caches the result. drawTimeLines
 * fills _coordinates with each hour line's position, and drawCurrentTime then places its marker
 * between those positions, so the two must run in that order. onMeasure reports that fixed size
 * whatever the parent's constraints.
 */
package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ScheduleView extends View {
	
	private boolean _drawsCurrentTime;
	/**
	 * Maps an hour number, as a string, to a map holding its line's start "point" and its row
	 * "index"; savePoint fills it during drawTimeLines for every row except the last.
	 */
	private HashMap<String, HashMap<String, Object>> _coordinates;
	private boolean _showsTitles;
	private int _topMargin;
	private int _bottomMargin;
	private int _viewWidth;
	private int _viewHeight;
	private int _itemMarginHeight;
	private Paint _topHourLinePaint;
	private Paint _midHourLinePaint;
	private int _lineWeight;
	private int _startTime;
	private int _endTime;
	/**
	 * Number of dashed lines drawn between consecutive hour lines; 0 draws none.
	 */
	private int _intervalCount;
	private int _fontSize;
	private TextPaint _textPaint;
	private Paint _currentTimePaint;
	/**
	 * Built on the first getScheduleBitmap call and reused afterwards, so later calls return that
	 * first drawing, current-time marker included.
	 */
	private Bitmap _scheduleBitmap;
	
	public ScheduleView(Context context) {
		super(context);
		initialize();
	}
	
	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		this._fontSize = 14;
		this._topHourLinePaint = getHourLinePaint(false);
		this._midHourLinePaint = getHourLinePaint(true);
		this._currentTimePaint = getCurrentTimePaint();

		this._textPaint = this.getTextPaint(_fontSize);
		this._startTime = 0;
		this._endTime = 23;
		this._intervalCount = 1;

		// Keeps the range well formed: a reversed range falls back to the full day, and an end
		// past 23 is clamped to 24.
		if (_startTime > _endTime) {
			_startTime = 0;
			_endTime = 23;
		}
		if (_endTime > 23) {
			_endTime = 24;
		}

		this._itemMarginHeight = 25;
		this._lineWeight = 1;

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width comes from the whole default display, not from the parent layout.
		this._viewWidth = display.getWidth();

		this._viewHeight = preferredHeight();

		this._showsTitles = true;
		this._topMargin = 10;
		this._coordinates = new HashMap<String, HashMap<String, Object>>();
		this._drawsCurrentTime = true;
	}
	
	public int getViewHeight() {
		return _viewHeight;
	}
	
	public int getViewWidth() {
		return _viewWidth;
	}

	/**
	 * Sums the margins, one text height per row and the interval gaps. With the defaults (hours 0
	 * to 23, one interval), _count is 25 and the local interval count is 2, so the rows add 25
	 * text heights plus 25*2*(25+1) = 1300 pixels.
	 */
	protected int preferredHeight() {
		int h = 0;

		h += _topMargin;
		h += _bottomMargin;

		// This local copy shadows the field and counts the hour line plus its intervals for each
		// row.
		int _intervalCount = (this._intervalCount == 0 ? 0
				: this._intervalCount + 1);
		int _count = 0;
		if ( usesTimes() ) {
			_count = this._endTime - this._startTime + 2;
		}

		// The measured height of the sample text is used as each row's label height.
		Rect bounds = this.getTextBounds("test");

		h += _count * bounds.height();
		h += _count * _intervalCount * (_itemMarginHeight + _lineWeight);

		return h;
	}

	/**
	 * A range whose start equals its end draws no hour rows and no current-time marker.
	 */
	protected boolean usesTimes() {
		return this._startTime != this._endTime;
	}

	/**
	 * Converts a 0 to 24 hour into 12-hour display: 13 gives 1, 0 gives 12, 12 stays 12 and 24
	 * gives 12.
	 */
	protected String stringForTimeHour(int h) {
		int _h = h;

		if (_h > 12) {
			_h -= 12;
		}
		if (_h == 0) {
			_h = 12;
		}
		return Integer.toString(_h);
	}

	/**
	 * Hour 24 would read PM here, so drawTimeLines overrides the final midnight row to AM.
	 */
	protected String amPmForTimeHour(int h) {
		return h < 12 ? "AM" : "PM";
	}

	protected Paint getHourLinePaint(boolean hasDashes) {
		final Paint toReturn = new Paint();

		toReturn.setColor(Color.LTGRAY);
		toReturn.setStrokeWidth(1);

		if (hasDashes) {
			// Dashes are 1 pixel on and 1 pixel off, with a phase of 1.
			PathEffect effect = new DashPathEffect(new float[] { 1, 1,
					}, 1);
			toReturn.setPathEffect(effect);
		}

		return toReturn;
	}

	/**
	 * Starts from the solid hour-line paint; FILL_AND_STROKE makes the triangle path filled rather
	 * than only outlined.
	 */
	protected Paint getCurrentTimePaint() {
		final Paint toReturn = this.getHourLinePaint(false);

		toReturn.setColor(Color.RED);
		toReturn.setStyle(Style.FILL_AND_STROKE);
		toReturn.setAntiAlias(true);

		return toReturn;
	}

	protected TextPaint getTextPaint(int aFontSize) {
		final TextPaint toReturn = new TextPaint();
		toReturn.setTextSize(aFontSize);
		toReturn.setTypeface(Typeface.SANS_SERIF);
		toReturn.setAntiAlias(true);
		return toReturn;
	}

	/**
	 * Returns null for null text; otherwise the bounds of the text at the current _textPaint size.
	 */
	protected Rect getTextBounds(String aText) {
		Rect toReturn;

		if (aText == null)
			toReturn = null;
		else {
			toReturn = new Rect();
			_textPaint.getTextBounds(aText, 0, aText.length(),
					toReturn);
		}
		return toReturn;
	}

	protected void drawBackgroundRectangle(Canvas canvas) {
		final ShapeDrawable backgroundRect = new ShapeDrawable(new RectShape());		
		backgroundRect.getPaint().setColor(Color.WHITE);
		backgroundRect.setBounds(0, 0, _viewWidth, _viewHeight);
		backgroundRect.draw(canvas);
	}

	/**
	 * A later save with the same title replaces the earlier entry.
	 */
	protected void savePoint(Point currentPoint, int index, String title) {
		HashMap<String, Object> currentInfo = new HashMap<String, Object>();
		
		currentInfo.put("point", currentPoint);
		currentInfo.put("index", Integer.valueOf(index));
		_coordinates.put(title, currentInfo);
	}

	/**
	 * Closes the path back to the first point before drawing it with the red paint.
	 */
	protected void drawCurrentTimeTriangle(Canvas canvas, Point firstPoint,
			Point secondPoint, Point thirdPoint) {
		Path path = new Path();

		path.moveTo(firstPoint.x, firstPoint.y);
		path.lineTo(secondPoint.x, secondPoint.y);
		path.lineTo(thirdPoint.x, thirdPoint.y);
		path.lineTo(firstPoint.x, firstPoint.y);

		canvas.drawPath(path, _currentTimePaint);

	}

	/**
	 * Finds the current hour's line and the next one in _coordinates, then places the marker
	 * between them in proportion to the minute. Example: at 10:30, with hour 10 at y=100 and hour
	 * 11 at y=160, minuteY = 100 + round(60 * 0.5) = 130, so the triangle spans y 125 to 135 with
	 * its tip at x=10.
	 */
	protected void drawCurrentTime(Canvas canvas) {
		if ( ! this._drawsCurrentTime || ! this.usesTimes() ) {
			return;
		}
		
		GregorianCalendar calendar = new GregorianCalendar();
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		String nowHourKey = Integer.toString(hour);
		String nextHourKey = Integer.toString(hour + 1);

		HashMap<String, Object> nowInfo = _coordinates.get(nowHourKey);
		HashMap<String, Object> nextInfo = _coordinates.get(nextHourKey);

		// Returns without drawing when the current hour has no saved line, or when the next hour
		// is missing before hour 23; hour 23 goes on and extrapolates instead.
		if (nowInfo == null || (nextInfo == null && hour < 23)) {
			return;
		}

		Point nowPoint = (Point) nowInfo.get("point");
		Point nextPoint;
		
		if (nextInfo != null) {
			nextPoint = (Point) nextInfo.get("point");
		} else {
			// At hour 23 the marker interpolates toward the midnight line, one row spacing below.
			HashMap<String, Object> prevInfo = _coordinates.get(Integer.toString(hour - 1));
			if (prevInfo != null) {
				Point prevPoint = (Point) prevInfo.get("point");
				nextPoint = new Point(0, 2 * nowPoint.y - prevPoint.y);
			} else {
				// With no previous row to measure from, the bottom edge of the view is the target.
				nextPoint = new Point(0, this._viewHeight);
			}
		}

		int nowY = nowPoint.y;
		int nextY = nextPoint.y;
		
		float minuteFraction = (float) minute / (float) 60;
		float minuteRange = (float) nextY - (float) nowY;
		int minuteY = nowY + Math.round(minuteRange * minuteFraction);
		int half = Math.round((float) 5.0);

		Point firstPoint = new Point(0, minuteY - half);
		Point secondPoint = new Point(0, minuteY + half);
		Point thirdPoint = new Point(10, minuteY);

		this.drawCurrentTimeTriangle(canvas, firstPoint, secondPoint,
				thirdPoint);

		// The line starts 2 pixels left of the tip, so it meets the triangle.
		Point pointCurrentTime = new Point(thirdPoint.x - 2, minuteY);
		this.drawHourLine(canvas, pointCurrentTime.x, minuteY,
				_currentTimePaint);
	}

	/**
	 * Draws count()+1 rows, for hours _startTime through _startTime + count(); the last row is the
	 * closing line after the final hour and is not saved in _coordinates. Each row right-aligns
	 * the hour at x=22, adds the AM/PM label, draws the solid line at the label's vertical middle,
	 * steps down by the label height plus _itemMarginHeight, and then draws the dashed interval
	 * lines.
	 */
	protected void drawTimeLines(Canvas canvas) {

		if ( ! this.usesTimes() ) {
			return; 
		}
		
		int time = this._startTime;
		int left = 0;
		int top = this._topMargin;
		int nextTop = this._topMargin;
		// When titles are hidden, these bounds give every row's height; otherwise each hour
		// label's bounds replace them.
		Rect tBounds = getTextBounds("placeholder");

		for (int i = 0; i <= this.count(); i++) {

			if (this._showsTitles) {
				String t = this.stringForTimeHour(time);
				String s = this.amPmForTimeHour(time);

				// Index 24 is the midnight row that closes a full day, labelled AM rather than PM.
				if (i == 24) {
					s = "AM";
				}

				tBounds = this.getTextBounds(t);
				left = 22 - tBounds.width();
				_textPaint.setColor(Color.BLACK);
				canvas.drawText(t, left, tBounds.height() + top, _textPaint);

				// Draw AM/PM
				left += tBounds.width() + 5;
				_textPaint.setColor(Color.LTGRAY);
				canvas.drawText(s, left, tBounds.height() + top, _textPaint);
				Rect sBounds = this.getTextBounds(s);
				// left ends at 22 + 5 + the AM/PM width + 10, which is where the hour line starts;
				// with titles hidden it stays 0.
				left += sBounds.width() + 10;
			}

			int midPointY = top + tBounds.height() / 2;

			nextTop = top + tBounds.height() + this._itemMarginHeight;

			this.drawHourLine(canvas, left, midPointY, _topHourLinePaint);

			if (i != this.count()) {
				Point pointNumeral = new Point(left, midPointY);
				this.savePoint(pointNumeral, i, Integer.toString(time));
			}

			top = nextTop;

			// Interval lines are spaced _itemMarginHeight apart and stop once they pass the view
			// height; none follow the last row.
			if (_intervalCount > 0 && i != this.count()) {
				for (int l = 0; l < _intervalCount; l++) {
					if (top > this.getViewHeight()) {
						break;
					}

					this.drawHourLine(canvas, left, top, _midHourLinePaint);
					top += this._itemMarginHeight;
				}
			}

			time += 1;
		}
	}

	protected void drawHourLine(Canvas canvas, int left, int top, Paint thePaint) {
		// Each line runs from left to the full view width at a single y.
		canvas.drawLine(left, top, _viewWidth, top, thePaint);
	}

	/**
	 * Number of hours in the range counting both ends: 24 for the defaults, and 0 when start
	 * equals end.
	 */
	protected int count() {
		int toReturn = 0;

		if (this.usesTimes()) {
			toReturn = this._endTime - this._startTime + 1;
		}
		return toReturn;
	}
	
	/**
	 * Draw order matters: the background covers the bitmap first, and drawTimeLines must fill
	 * _coordinates before drawCurrentTime reads them.
	 */
	public Bitmap getScheduleBitmap() {
		if ( _scheduleBitmap == null ) {
			_scheduleBitmap = Bitmap.createBitmap(_viewWidth, _viewHeight, Config.RGB_565);
			
			Canvas canvas = new Canvas(_scheduleBitmap);
			
			this.drawBackgroundRectangle(canvas);
			this.drawTimeLines(canvas);
			this.drawCurrentTime(canvas);

		}
		
		return _scheduleBitmap;		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the measurement from super with the display width and preferred height,
        // ignoring the parent's measure specs.
        this.setMeasuredDimension(this._viewWidth, this._viewHeight);
	}	
}
