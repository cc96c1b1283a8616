/*
 * Gives a styled linear layout an 80 %-opaque background and shares its colours through a lazily
 * created ColorSetter. The background comes from the BACKGROUND entry, then TINT_COLOR, else
 * ColorSetter.COLOR_DARK, and text defaults to white. Style entries are resolved through
 * getResources().getColor, so they hold colour resource ids. Nothing is applied in edit mode.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class SemiTransparentStyledLinearLayout extends StyledLinearLayout {
	private ColorSetter colorSetter;

	public SemiTransparentStyledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void refreshThemeValues() {
		if (!isInEditMode()) {
			int bgColor = ColorSetter.COLOR_DARK;
			int textColor = Color.WHITE;
			
			if (styleValues.get(StyleConstants.BACKGROUND) != null) {
				// BACKGROUND takes precedence over TINT_COLOR when both are present.
				bgColor = getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
			} else if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
				bgColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));
			}
			
			if(styleValues.get(StyleConstants.TEXT_COLOR) != null) {
				textColor = getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
			}
			
			// The colour setter receives the fully opaque colours and then notifies its listener;
			// only this view's own background gets the alpha.
			getColorSetter().setBackgroundColor(bgColor);
			getColorSetter().setIconLabelColor(textColor);
			getColorSetter().notifyListener();
			
			// Alpha 0.8 keeps 80 % opacity.
			setBackgroundColor(StyleManager.applyAlpha(bgColor, 0.8f));
		}
	}
	
	/**
	 * Created on first use, so listeners may attach before or after the first theme refresh.
	 */
	public ColorSetter getColorSetter() {
		if (colorSetter == null) {
			colorSetter = new ColorSetter();
		}
		return colorSetter;
	}
	
}
