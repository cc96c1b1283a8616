/*
 * Renders one page of the smart content slider. Page 0 is a starting card showing loading, loaded
 * or event-over text, and every other page shows the model item one index lower as a card with a
 * header, title, time and location. The page index and card width arrive through the arguments
 * bundle set by newInstance and read in onCreate, which must run before onCreateView chooses the
 * card type. The model is the static one held by ActivityFeedFragment; while started, the page 0
 * fragment registers itself as that model's delayed load delegate so onStartLoad and onDelayedLoad
 * can switch its text. Tapping an item card opens that activity's detail page through the
 * Navigator.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartContentSliderItemFragment extends ThemeUpdateableFragment implements ISmartContentSliderModelDelegate {

    private static final String TAG = SmartContentSliderItemFragment.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;
    /** this will simply access the model that is set in that ActivityFeedFragment, and return it back to whomever asks. */
    private SmartContentSliderModel getModel(){
        return ActivityFeedFragment.sliderModel;
    }

    /**
     * Cards are cached per fragment instance, so a recreated view hierarchy reuses the same card
     * instead of inflating again; only one of the two is ever used, chosen by position.
     */
    StyledLinearLayout startingCard; // is positioned at 0
    StyledLinearLayout itemCard; // current card, one at a time to be recycled;

    /**
     * Tinted white card drawable used as the starting card's background, created together with
     * startingCard on its first inflation.
     */
    Drawable background;

    /**
     * Page index from the arguments bundle: 0 means the starting card, n means model item n - 1.
     */
    int position;
    int width;

    /**
     * Static constructor function.
     * @param timeSlotPosition - the position of the card to display.
     * @param width - the width of the card.
     */
    static SmartContentSliderItemFragment newInstance(final int timeSlotPosition, final int width) {
        final SmartContentSliderItemFragment f = new SmartContentSliderItemFragment();

        // Supply index input as an argument.
        final Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("pos", timeSlotPosition);
        args.putInt("width", width);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) CCLogger.log(TAG, "onCreate", "Creating fragment.");

        Bundle args = this.getArguments();

        //we need this: set the position

        if (args != null) {
            // Without arguments, position and width stay 0, which makes this a starting card with
            // width 0.
            this.position = args.getInt("pos");
            this.width = args.getInt("width");
            if (DEBUG) CCLogger.log(TAG, "onCreate", "position = " + position + ", width = " + width);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) CCLogger.log(TAG, "onCreateView", "Creating view.");


        StyledLinearLayout layoutAsView;
        if (position == 0){
            //starting card
            if (startingCard == null){
                // attachToRoot is false so the pager adds the view itself, while the container
                // still supplies the layout params that setWidth later changes.
                startingCard = (StyledLinearLayout) inflater.inflate(R.layout.list_item_smart_content_starting_card, container, false);

                background = startingCard.getResources().getDrawable(com.pelnenix.bearing.R.drawable.white_card);
                // Alpha 100 of 255 with SRC_ATOP tints only the drawable's opaque pixels with the
                // color 253, 252, 200.
                background.setColorFilter(Color.argb(100, 253, 252, 200), PorterDuff.Mode.SRC_ATOP);

            } else {
                // A View can have only one parent, so a cached card still attached to an earlier
                // container is detached before it is returned again.
                ViewGroup parents = (ViewGroup) startingCard.getParent();
                if (parents != null){
                    parents.removeView(startingCard);
                }
            }

            // The event-over check runs first and sets its own text when the event has ended;
            // otherwise the loading text is shown only if a model exists, and with no model the
            // card keeps whatever text it last had.
            if (!showEventOverStartingCard() && getModel() != null){
                showLoadingStartingCard();
            }

            layoutAsView = startingCard;

            if (DEBUG) CCLogger.log(TAG, "onCreateView", "Created starting card.");
        } else {
            //item card
            if (itemCard == null){
                //inflate
                itemCard = (StyledLinearLayout) inflater.inflate(R.layout.list_item_smart_content, container, false);
            } else {
                //cleanup
                ViewGroup parents = (ViewGroup) itemCard.getParent();
                if (parents != null){
                    parents.removeView(itemCard);
                }
            }

            // The item card's content is refilled from the model each time the view is created.
            showItemCard();

            layoutAsView = itemCard;

            if (DEBUG) CCLogger.log(TAG, "onCreateView", "Created item card.");
        }

        setWidth(layoutAsView, width);

        return layoutAsView;
    }

    public int getPosition(){
        return position;
    }

    private void setWidth(View convertView, int width) {
        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();

        // Params are null when the card was inflated without a container, for example; the width
        // is then left as the layout defines it.
        if (layoutParams == null) {
            CCLogger.warn(TAG, "setWidth", "Unable to set width. No params set.");
        } else {
            if (DEBUG) CCLogger.log(TAG, "setWidth", "Setting width to " + width);
            layoutParams.width = width;
            convertView.setLayoutParams(layoutParams);
        }
    }

    private void showProgressBar(boolean show) {
        if (startingCard != null) {
            View progressBar = startingCard.findViewById(R.id.smart_content_progress);
            if (progressBar != null) {
                // GONE rather than INVISIBLE, so the hidden progress bar takes no space in the
                // card.
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Sets the starting card's text and background; every state passes the same tinted drawable
     * held by this fragment.
     */
    @SuppressLint("NewApi")
    private void showStartingCard(String text, Drawable background) {
        if (startingCard == null) {
            CCLogger.warn(TAG, "showStartingCard", "Unable to show starting card. Starting card not initialized.");
        } else {
            TextView textView = (TextView) startingCard.findViewById(R.id.smart_content_text);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                CCLogger.warn(TAG, "showStartingCard", "Unable to show starting card. TextView could not be found.");
            }

            View card = startingCard.findViewById(R.id.smart_content_card);
            if (card != null) {
                //This if check is necessary since setBackground methods weren't introduced until API level 16. So
                //we use the deprecated method if running on ICS or lower
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    card.setBackground(background);
                } else {
                    card.setBackgroundDrawable(background);
                }
            }
        }
    }

    /**
     * @return true if event over card is shown (ended event).
     */
    private boolean showEventOverStartingCard() {
        boolean eventEnded = false;
        Event event = Event.getSelectedEvent();
        // Only a selected event that has ended counts; with no selected event this returns false
        // and changes nothing.
        if (event != null && event.hasEnded()) {
            String text = getResources().getString(com.pelnenix.bearing.R.string.smart_content_event_over_text);
            showStartingCard(text,background);
            showProgressBar(false);
            eventEnded = true;
        }
        return eventEnded;
    }

    private void showLoadingStartingCard() {
        // Each starting-card state checks for an ended event first, so the event-over text wins
        // over both the loading and the loaded text.
        if (!showEventOverStartingCard()) {
            //show loading card
            if (DEBUG) CCLogger.log(TAG, "showLoadingStartingCard", "Showing loading card");
            String text = getResources().getString(com.pelnenix.bearing.R.string.smart_content_loading_text);
            showStartingCard(text, background);
            showProgressBar(true);
        }
    }

    private void showLoadedStartingCard() {
        if (!showEventOverStartingCard()) {
            if (DEBUG) CCLogger.log(TAG, "showLoadedStartingCard", "Showing loaded card");
            String text = getResources().getString(com.pelnenix.bearing.R.string.smart_content_loaded_text);
            showStartingCard(text,background);
            showProgressBar(false);
        }
    }

    /**
     * Reads key as a string and passes it to the String overload; getString also converts values
     * such as numbers to text.
     */
    private void setText(TextView textView, JSONObject json, String key) {
        if (json != null && key != null) {
            // A missing key leaves the view untouched, so it keeps any text it already had.
            if (json.has(key)) {
                try {
                    String value = json.getString(key);
                    if (DEBUG) CCLogger.log(TAG, "setText" , "Setting text to " + value + " for " + key);
                    setText(textView, value);
                }
                catch (JSONException e) {
                    CCLogger.error(TAG, "Unable to set text for " + key + " - " + e.getMessage());
                }
            }
        }
    }

    private void setText(TextView textView, String value) {
        if (textView != null && value != null) {
            // An empty string hides the view with GONE; a null value or a null view changes
            // nothing.
            if (!StringUtility.isNullOrEmpty(value)) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("NewApi")
    private void showItemCard() {
        if (getModel() != null && itemCard != null) {
            final int itemToShow = this.position - 1; // position 0 holds the starting card
            if (DEBUG) CCLogger.log(TAG, "showItemCard", "Showing item card " + itemToShow);

            Object obj = getModel().getItem(itemToShow);
            // Anything other than a JSONObject, including null, leaves the card as it was and sets
            // no click listener.
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;

                try {
                    String header;
                    // getString throws when header is missing, which skips both updateTheme and
                    // the header text; only the value now selects the happening-now label, and any
                    // other value selects upcoming.
                    String headerType = json.getString("header");
                    if (headerType != null  && headerType.equals("now")) {
                        header = getResources().getString(com.pelnenix.bearing.R.string.smart_content_happening_now);
                    } else {
                        header = getResources().getString(com.pelnenix.bearing.R.string.smart_content_upcoming);
                    }

                    updateTheme();

                    TextView headerText = (TextView) itemCard.findViewById(R.id.smart_content_header);
                    setText(headerText, header);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "showItemCard", "Unable to set header - " + e.getMessage());
                }

                TextView title = (TextView) itemCard.findViewById(R.id.smart_content_title);
                setText(title, json, "name");

                TextView date = (TextView) itemCard.findViewById(R.id.smart_content_date);
                setText(date, json, "startAndEndTime");

                TextView location = (TextView) itemCard.findViewById(R.id.smart_content_location);
                setText(location, json, "location_name");

                // Add an onclick listener for each item card and set the position index of the listener
                // to the index of the activity this list item is for
                itemCard.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // itemToShow is captured now, but redirectToActivityDetail reads the model
                        // again at click time, so it opens whatever item sits at that index when
                        // tapped.
                        redirectToActivityDetail(itemToShow);
                    }
                });

            }
        } else {
            CCLogger.warn(TAG, "showItemCard", "Unable to show item card. Cannot access model or itemCard.");
        }
    }

    /**
     * Builds an activities detail URL from the item's oid and asks the Navigator to open it with
     * the host activity; optString gives an empty oid when the key is missing, and an empty model
     * or a non-JSONObject item does nothing.
     */
    private synchronized void redirectToActivityDetail(int position) {
        if (getModel() != null && !getModel().isEmpty()) {
            Object obj = getModel().getItem(position);
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;

                // we need to instruct the navigator to navigate to the detail page
                String urlToNavigateTo = NavigatorUrl.detailUrlWithTableNameAndOid(
                        "activities", jsonObject.optString("oid"));
                Navigator.getInstance().openUrl(urlToNavigateTo, getActivity());
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if (DEBUG) CCLogger.log(TAG, "onStart", "starting for position " + position);
        // Only the page 0 fragment registers, since only the starting card shows load state;
        // onStop clears it again, so each registration is paired with a clear.
        if (getModel() != null && this.position == 0){
            if (DEBUG) CCLogger.log(TAG, "onStart", "Setting delayed load delegate");
            getModel().setDelayedLoadDelegate(this);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if (DEBUG) CCLogger.log(TAG, "onStop", "stopping for position " + position);
        if (getModel() != null && this.position == 0){
            if (DEBUG) CCLogger.log(TAG, "onStop", "Clearing delayed load delegate");
            getModel().clearDelayedLoadDelegate();
        }
    }

    /**
     * Switches the starting card to the loaded text unless the event has ended.
     */
    @Override
    public void onDelayedLoad() {
        if (DEBUG) CCLogger.log(TAG, "onDelayedLoad", "delayed load");
        showLoadedStartingCard();
    }

    /**
     * Switches the starting card back to the loading text and progress bar unless the event has
     * ended.
     */
    @Override
    public void onStartLoad() {
        if (DEBUG) CCLogger.log(TAG, "onStartLoad", "start delayed load");
        showLoadingStartingCard();
    }

    /**
     * Colors the item card's header with the host's action bar title color, so the host activity
     * must be an AViewController; the 0.95 alpha is applied only on Jelly Bean or later, and
     * nothing happens before the item card is inflated.
     */
    @Override
    @SuppressLint("NewApi")
    protected void updateTheme(){

        if (itemCard != null) {
            TextView headerText = (TextView) itemCard.findViewById(R.id.smart_content_header);
            headerText.setTextColor(((AViewController)getActivity()).getActionBarTitleColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                headerText.setAlpha(0.95f);
            }
        }
    }
}
