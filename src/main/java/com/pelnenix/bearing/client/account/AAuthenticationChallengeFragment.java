package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.pelnenix.util.CCLogger;

/**
 * Shared part of the challenge screens. The arguments carry the answer to fill in ("answer") and
 * the url it is posted to ("url"). When the last answer signs the user in, the hosting activity is
 * closed.
 */
abstract class AAuthenticationChallengeFragment extends Fragment implements AuthenticationChallengeFragmentCallback {

    private static final String TAG = AAuthenticationChallengeFragment.class.getSimpleName();

    protected AuthChallengeAnswer answer;
    protected String url;

    private final BroadcastReceiver userUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity != null && AuthenticationHelper.isAuthenticated()) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    };

    /**
     * The challenge id this screen serves when the arguments name none.
     */
    protected abstract String getDefaultChallengeId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            answer = args.getParcelable("answer");
            url = args.getString("url");
        }
        if (answer == null) {
            answer = new AuthChallengeAnswer(getDefaultChallengeId(), new String[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(userUpdatedReceiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userUpdatedReceiver);
    }

    @Override
    public String getChallengeId() {
        return answer != null ? answer.getChallengeId() : getDefaultChallengeId();
    }

    /**
     * Posts the filled-in answer through the hosting activity.
     */
    protected void submitAnswer() {
        if (getActivity() instanceof AuthenticationOnChallengeSubmitListener) {
            ((AuthenticationOnChallengeSubmitListener) getActivity()).onSubmitChallengeAnswer(Request.Method.POST, url, answer);
        } else {
            CCLogger.warn(TAG, "submitAnswer", "activity does not take challenge answers");
        }
    }
}
