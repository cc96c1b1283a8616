/*
 * Runs a step-by-step authentication exchange with the server for the active event. On first
 * creation it sends a GET to the authentication URL, and each JSON response is stored in an
 * AuthenticationPayload that reports the current challenge id and its URL. Unless the fragment
 * already on screen reports that same challenge, the activity shows the matching challenge
 * fragment. That fragment later calls onSubmitChallengeAnswer, which sends the payload-built
 * answer and repeats the cycle. The payload and the active event are kept in saved instance state,
 * so a recreated activity carries on without a new request. The toolbar shows cancel or up
 * depending on the back-stack depth.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import org.json.JSONObject;

/**
 *
 * This activity will manage the login and authentication process within
 * the Compass mobile experience. 
 *
 */
public class AuthenticationActivity extends BaseToolbarActivity implements AuthenticationOnChallengeSubmitListener, ActiveEventHelper.IActiveEventContext {
    private static final String TAG = AuthenticationActivity.class.getSimpleName();

    /**
     * Accumulates server responses and per-challenge answers across every step. It is saved and
     * restored under the key "authPayload".
     */
    private AuthenticationPayload authPayload;
    /**
     * The same value goes both into the payload and into the authentication URL.
     */
    private String authorizedRedirectUrl = "nx://auth";
    private Event event;
    /**
     * Set in onDestroy so that a response arriving afterwards does not touch fragments of a
     * finished activity.
     */
    private boolean destroyed;
    /**
     * Every challenge fragment is placed in one container under this tag, which is how the current
     * challenge fragment is found again.
     */
    String DEFAULT_FRAGMENT_TAG = "authenticationFragment";
    int DEFAULT_CONTAINER_ID = R.id.container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the active event from the intent or from the saved instance state
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // The first launch dereferences event, so initActiveEvent above must have supplied one
        // through setActiveEvent.
        if (savedInstanceState == null) {
            authPayload = new AuthenticationPayload(event.getOid(), authorizedRedirectUrl);
            String url = CompassUriBuilder.getAuthenticationUrl(event.getOid(), authorizedRedirectUrl);
            makeAuthenticationRequest(Request.Method.GET, url, null);
        } else {
            // No request is made on recreation; only the button state is refreshed to match the
            // restored back stack.
            setupBackOrCloseButton();

            authPayload = savedInstanceState.getParcelable("authPayload");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActiveEventHelper.saveActiveEvent(outState, this);
        // The key must match the one read in onCreate.
        outState.putParcelable("authPayload", authPayload);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After back pops an entry, the count may have dropped to zero, which switches the toolbar
        // to cancel.
        setupBackOrCloseButton();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.authentication_activity;
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    /**
     * jsonRequest is null for the first GET and holds an answer body for submissions. A success
     * response goes to changeFragmentOrPassResultBack. An error is only logged, so the current
     * fragment stays on screen.
     */
    protected void makeAuthenticationRequest(int method, String url, JSONObject jsonRequest) {
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(method, url, jsonRequest,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        changeFragmentOrPassResultBack(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //noinspection ConstantConditions
                        CCLogger.warn(TAG, "request error: " + error.getMessage());

                    }
                }
        );

        request.setContentType(MediaType.JSON_UTF_8.toString());
        // The Accept header uses the JSON media type without its charset parameter, while the
        // content type keeps it.
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private void changeFragmentOrPassResultBack(JSONObject response) {
        // Skips everything once the activity is destroyed, including storing the response in the
        // payload.
        if (getSupportFragmentManager() != null && !destroyed) {
            authPayload.saveServerResponse(response);

            // Element 0 is the challenge id and element 1 is the URL the fragment should submit
            // to.
            String[] currentChallenge = authPayload.getCurrentChallenge();
            String challengeId = currentChallenge[0];
            String challengeUrl = currentChallenge[1];
            FragmentManager mgr = getSupportFragmentManager();
            boolean sameAsCurrent = false;

            // If the fragment on screen already shows this challenge, the response only updates
            // the payload and no fragment is swapped.
            if (mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                Fragment currentFragment = (Fragment)mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG);

                if (currentFragment instanceof AuthenticationChallengeFragmentCallback) {
                    String currentChallengeName = ((AuthenticationChallengeFragmentCallback)currentFragment).getChallengeId();

                    if (!TextUtils.isEmpty(currentChallengeName) && currentChallengeName.equals(challengeId)) {
                        sameAsCurrent = true;
                    }
                }
            }

            if (!sameAsCurrent) {
                // An id this activity does not recognise gives null, so nothing new is shown.
                Fragment fragment = getFragmentByChallengeId(challengeId);

                if (fragment != null) {
                    Bundle args = new Bundle();

                    // The fragment receives any answer already stored for this challenge plus the
                    // submit URL.
                    args.putParcelable("answer", authPayload.getChallengeAnswerForChallenge(challengeId));
                    args.putString("url", challengeUrl);
                    fragment.setArguments(args);

                    FragmentTransaction transaction = mgr.beginTransaction();
                    // The first fragment is added without a back-stack entry, so pressing back
                    // from it leaves the activity. Later fragments replace it and are pushed under
                    // their own challenge id. For example, after "regcode" then "names", the count
                    // is 1 and the up button shows.
                    if (mgr.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                        transaction.replace(DEFAULT_CONTAINER_ID, fragment, DEFAULT_FRAGMENT_TAG).addToBackStack(challengeId);
                    } else {
                        transaction.add(DEFAULT_CONTAINER_ID, fragment, DEFAULT_FRAGMENT_TAG);
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Allowing state loss lets a response that arrives after state was saved still
                    // change the screen. Executing pending transactions at once makes the
                    // back-stack count current for the button update below.
                    transaction.commitAllowingStateLoss();
                    mgr.executePendingTransactions();

                    // invalidate the back/close button state, in case we're ending the back stack with this fragment transaction
                    setupBackOrCloseButton();
                }

            }

        }
    }

    /**
     * A count of zero or less shows cancel; any entries show up.
     */
    private void setupBackOrCloseButton() {
        if (getSupportFragmentManager() != null) {
            int num = getSupportFragmentManager().getBackStackEntryCount();
            if (num <= 0) {
                showCancelButton();
            } else {
                showUpButton();
            }
        }
    }

    /**
     * Only "regcode" and "names" map to fragments; any other id returns null.
     */
    protected Fragment getFragmentByChallengeId(String challengeId) {
        Fragment fragment = null;

        switch(challengeId) {
            case "regcode":
                fragment = new AuthenticationChallengeRegCodeFragment();
                break;
            case "names":
                fragment = new AuthenticationChallengeNamesFragment();
                break;
        }

        return fragment;
    }

    /**
     * The fragment supplies the method and URL, and the payload turns the answer into the JSON
     * body.
     */
    @Override
    public void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer answer) {
        makeAuthenticationRequest(httpMethod, url, authPayload.buildAnswerPayload(answer));
    }
}
