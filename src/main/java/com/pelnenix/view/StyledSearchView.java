/*
 * AppCompat search view whose query text, hint text and close button take the color at attribute 0
 * (TINT_COLOR). The color is applied after inflation, when the action view expands, and from a
 * text watcher on the query field. That watcher recolors the text on every change and the close
 * button once each time the field goes from empty to non-empty. Both updates find the child views
 * by id inside the search view's own layout.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledSearchView extends SearchView implements IThemeable
{
    protected SparseArray<Integer> styleValues;

    public StyledSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        SparseArray<Integer> styleAttrsLookup = new SparseArray<Integer>();
        styleAttrsLookup.put(0, StyleConstants.TINT_COLOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs, R.styleable.StyledSearchView), this, styleAttrsLookup);

        // The query field already exists here because the superclass constructor has built the
        // search layout.
        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded()
    {
        super.onActionViewExpanded();
        // Expanding the action view applies the colors again.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues()
    {
        if (!isInEditMode() && (styleValues != null))
        {
            updateSearchTextColor();
            updateCloseButton();
        }
    }

    private void updateCloseButton()
    {
        Resources resources = getResources();
        if (resources != null && styleValues != null && (styleValues.get(StyleConstants.TINT_COLOR) != null))
        {
            int color = resources.getColor(styleValues.get(StyleConstants.TINT_COLOR));

            // The close button is found by the search view's internal id; its drawable is
            // recolored in place.
            ImageView mCloseButton = (ImageView)findViewById(com.zenlavo.pollingsdk.R.id.search_close_btn);
            
            // SRC_ATOP keeps the icon's shape (its alpha) and replaces its color with the tint.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mCloseButton.getDrawable().setColorFilter(colorFilter);
        }
    }

    private void updateSearchTextColor()
    {
        Resources resources = getResources();
        if (resources != null && styleValues != null && (styleValues.get(StyleConstants.TINT_COLOR) != null))
        {
            int color = resources.getColor(styleValues.get(StyleConstants.TINT_COLOR));

            SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete)findViewById(com.zenlavo.pollingsdk.R.id.search_src_text);
            // Each comparison avoids a redundant set, because onTextChanged calls this method on
            // every keystroke.
            if (mSearchSrcTextView.getCurrentHintTextColor() != color)
            {            
                mSearchSrcTextView.setHintTextColor(color);
            }
            
            if (mSearchSrcTextView.getCurrentTextColor() != color) 
            {
                mSearchSrcTextView.setTextColor(color);
            }
        }
    }
    
    private void initializeOnTextChangeListener()
    {
        SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete)findViewById(com.zenlavo.pollingsdk.R.id.search_src_text);
        mSearchSrcTextView.addTextChangedListener(mTextWatcher);
    }
    
    /**
     * Field initializers run before the constructor body, so the watcher already exists when
     * initializeOnTextChangeListener attaches it.
     */
    private TextWatcher mTextWatcher = new TextWatcher() 
    {

        // Typing "a" recolors the close button, "ab" skips it, clearing resets the flag, and
        // typing "c" recolors it again.
        boolean needsUpdate = true; // To prevent waste
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {       
            if (TextUtils.isEmpty(s)) 
            {
                needsUpdate = true;
            } 
            else if (needsUpdate) 
            {
                updateCloseButton();
                needsUpdate = false;
            }
            
            // Runs on every change, empty or not.
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}
          
    };

    /**
     * Left empty because the styling is applied through colors, not a drawable.
     */
    @Override
    public void setThemedImage(Drawable image)
    {
    
    }

    @Override
    public Drawable getThemedImage()
    {
        return null;
    }
}
