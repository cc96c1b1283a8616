/*
 * Lays out a card with an image on top and a description container below, both inflated from a
 * layout resource into this view. The child references are looked up in onFinishInflate, so
 * onMeasure and onLayout rely on that having run first. Measuring shrinks the image when both
 * children together exceed the card's height. Layout stacks the description under the image unless
 * that would push it past the bottom, in which case it is pinned to the bottom edge.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appDgLV2WgRoq.R;

public class ImageCardLayout extends LinearLayout
{
	LinearLayout cardDescription;
	ImageView imageView;

	public ImageCardLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.custom_image_card_layout, this, true);	
	}

	public ImageCardLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.custom_image_card_layout, this, true);		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Children are measured again against the original specs to get their natural heights
		// before the overflow check.
		measureChildWithMargins(imageView, widthMeasureSpec, 0,
				heightMeasureSpec, 0);

		measureChildWithMargins(cardDescription, widthMeasureSpec, 0,
				heightMeasureSpec, 0);

		int cardDescriptionMeasuredHeight = cardDescription.getMeasuredHeight();
		int imageViewMeasuredHeight = imageView.getMeasuredHeight();
		
		// Check to see if the image and description together were larger than the height.
		if (imageViewMeasuredHeight + cardDescriptionMeasuredHeight > this
				.getMeasuredHeight())
		{
			// The image is limited to the card height left after the description, e.g. 400 image
			// + 100 description over a 450 card gives an image limit of 350.
			int imageViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.max(0, this.getMeasuredHeight() - cardDescriptionMeasuredHeight),
					MeasureSpec.AT_MOST);
			imageView.measure(widthMeasureSpec, imageViewHeightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// children are placed in this view's own coordinates, not the parent's
		r -= l; b -= t; l = 0; t = 0;
		int imageViewHeight = imageView.getMeasuredHeight();
		int imageViewBottom = t + imageViewHeight;
		imageView.layout(l, t, r, imageViewBottom);

		int descriptionHeight = cardDescription.getMeasuredHeight();
		// If image and description fit, e.g. 300 + 100 in a 450 card, the description starts at
		// 300. Otherwise its top is 450 - 100 = 350, so its bottom meets the card's bottom.
		int cardDescriptionTop = (t + imageViewHeight) > b - descriptionHeight ? b
				- descriptionHeight
				: t + imageViewHeight;
		cardDescription.layout(l, cardDescriptionTop, r, cardDescriptionTop
				+ descriptionHeight);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Both ids must exist in the inflated layout. These fields stay null until this runs.
		cardDescription = (LinearLayout) findViewById(R.id.card_description_container);
		imageView = (ImageView) findViewById(R.id.imageView);
	}
}
