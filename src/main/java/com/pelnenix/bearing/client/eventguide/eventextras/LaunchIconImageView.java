package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

/**
 * Defines an adapted image view for use by the LaunchButton.
 */
public class LaunchIconImageView extends LoadableImageView {
   private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
   private static String TAG = LaunchIconImageView.class.getSimpleName();

   /**
    * Launch icon name. Null means no launch icon has been requested.
    */
   private String key;

   /**
    * Parallel constructor to {@link ImageView#ImageView(Context)}.
    * 
    * @param context
    *       The context in which the view is being used.
    */
   public LaunchIconImageView(Context context) {
      // Both shorter constructors chain into the three-argument one with defStyle 0.
      this(context, null);
   }

   /**
    * Parallel constructor to {@link ImageView#ImageView(Context, AttributeSet)} for use with Layout XML files.
    * 
    * @param context
    *       The context in which the view is being used.
    * @param attrs
    *       The AttributeSet associated with this view in the Layout XML file.
    */
   public LaunchIconImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Parallel constructor to {@link ImageView#ImageView(Context, AttributeSet, int)} for use with Layout XML files.
    * 
    * @param context
    *       The context in which the view is being used.
    * @param attrs
    *       The AttributeSet associated with this view in the Layout XML file.
    * @param defStyle
    *       The default style for the view.
    */
   public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   /**
    * Set the key associated with this view.
    * 
    * @param key
    *       The key to set.
    */
   public void setKey(String key) {
      if (DEBUG) {
         CCLogger.log(TAG, "setKey", "Setting key to " + key);
      }

      this.key = key;

      // Only generate a new loadable if we have a valid key
      if (null != this.key) {
         ILoadable currentLoadable = getLoadable();
         // The lookup uses both the key and a prefixed name. For example, key "maps" also passes
         // "ic_maps".
         ILoadable launchItem = LaunchItem.getLoadable(this.key, "ic_" + this.key, getResources());

         // If they are the same but the tint value has changed, set the new loadable so the tint is refreshed
         if (null != currentLoadable && currentLoadable.equals(launchItem)) {
            if (currentLoadable.isTintable() && launchItem.getThemedTintColor() != currentLoadable.getThemedTintColor()) {
               setLoadable(launchItem);
            }
         }
         else {
            // Otherwise, set the new loadable
            if (DEBUG) {
               CCLogger.log(TAG, "refreshThemeValues", "Setting loadable - key = " + key + ", loadable = " + launchItem);
            }
            setLoadable(launchItem);
         }
      }
   }

   /**
    * Get the key associated with this view.
    */
   public String getKey() {
      return key;
   }

   @Override
   public String toString() {
      String details = "key=" + key;
      return super.toString() + "{" + details + "}";
   }

   @Override
   public void refreshThemeValues() {
      // Tints the existing loadable in place rather than creating a new one. isChanged tells the
      // parent whether the tint actually changed.
      boolean isChanged = false;

      // We want to have the event icons be colored differently depending on the theme
      if (null != getLoadable() && getLoadable().isTintable()) {
         int currentTintColor = getLoadable().getThemedTintColor();
         int themedTintColor = getResources().getColor(com.pelnenix.appDgLV2WgRoq.R.color.event_icons_tint);

         if (currentTintColor != themedTintColor) {
            getLoadable().setThemedTintColor(themedTintColor);
            isChanged = true;
         }
      }

      refreshThemeValues(isChanged);
   }
}
