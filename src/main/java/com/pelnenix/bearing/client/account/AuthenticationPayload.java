package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of one sign-in: the event it is for, where the server redirects when it is done, the
 * challenge the server asks for now, the answers given so far and, once signed in, the token.
 *
 * <p>The event login service answers each request with either the next challenge
 * <pre>{"challenge": {"id": "regcode", "url": "https://...", "required_fields": ["reg_code"]}}</pre>
 * or, when the user is signed in, the token ({"access_token": "...", "limited_to": "&lt;event oid&gt;", ...}).
 * An answer is posted as
 * <pre>{"authorized_redirect": "nx://auth", "challenge_id": "regcode", "answers": {"regcode": {"reg_code": "..."}}}</pre>
 * carrying every answer given so far.</p>
 */
public class AuthenticationPayload implements Parcelable {

    private static final String TAG = AuthenticationPayload.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private final String eventOid;
    private final String redirect;
    /**
     * Whether somebody was signed in when this sign-in started.
     */
    private final boolean wasAuthenticated;

    private String challengeId;
    private String challengeUrl;
    private String[] requiredFields;
    private JSONObject tokenInfo;
    private boolean persisted;
    /**
     * Answers by challenge id.
     */
    private final Bundle answers;

    public AuthenticationPayload(String eventOid, String redirect) {
        this.eventOid = eventOid;
        this.redirect = redirect;
        this.wasAuthenticated = AuthenticationHelper.isAuthenticated();
        this.requiredFields = new String[0];
        this.answers = new Bundle(AuthChallengeAnswer.class.getClassLoader());
    }

    private AuthenticationPayload(Parcel in) {
        eventOid = in.readString();
        redirect = in.readString();
        wasAuthenticated = in.readInt() == 1;
        challengeId = in.readString();
        challengeUrl = in.readString();
        requiredFields = in.createStringArray();
        String token = in.readString();
        try {
            tokenInfo = (token == null) ? null : new JSONObject(token);
        } catch (JSONException e) {
            tokenInfo = null;
        }
        persisted = in.readInt() == 1;
        answers = in.readBundle(AuthChallengeAnswer.class.getClassLoader());
    }

    /**
     * Keeps the next challenge, or the token when the server has signed the user in. A token is
     * stored at once.
     */
    public void saveServerResponse(JSONObject response) {
        if (DEBUG) {
            CCLogger.log(TAG, "saveServerResponse", String.format("response = %s", response));
        }
        if (response == null) {
            return;
        }

        if (!StringUtility.isNullOrEmpty(response.optString("access_token", null))) {
            tokenInfo = response;
            challengeId = "";
            challengeUrl = redirect;
            requiredFields = new String[0];
            migratePreviousFavorites();
            persist();
            return;
        }

        JSONObject challenge = response.optJSONObject("challenge");
        if (challenge != null) {
            challengeId = challenge.optString("id", "");
            challengeUrl = challenge.optString("url", null);
            JSONArray fields = challenge.optJSONArray("required_fields");
            requiredFields = new String[fields == null ? 0 : fields.length()];
            for (int i = 0; i < requiredFields.length; i++) {
                requiredFields[i] = fields.optString(i);
            }
        } else {
            CCLogger.warn(TAG, "saveServerResponse", "response names neither a challenge nor a token");
        }
    }

    /**
     * The challenge to show: element 0 is its id ("" when there is none), element 1 the url its
     * answer goes to.
     */
    public String[] getCurrentChallenge() {
        return new String[]{challengeId == null ? "" : challengeId, challengeUrl};
    }

    /**
     * The answer given earlier to this challenge, or a new, empty one.
     */
    public AuthChallengeAnswer getChallengeAnswerForChallenge(String challengeId) {
        AuthChallengeAnswer answer = answers.getParcelable(challengeId);
        if (answer == null) {
            String[] fields = challengeId.equals(this.challengeId) ? requiredFields : new String[0];
            answer = new AuthChallengeAnswer(challengeId, fields);
        }
        return answer;
    }

    /**
     * Keeps the answer and builds the request body carrying it and all earlier answers.
     */
    public JSONObject buildAnswerPayload(AuthChallengeAnswer answer) {
        answers.putParcelable(answer.getChallengeId(), answer);

        JSONObject payload = new JSONObject();
        try {
            JSONObject allAnswers = new JSONObject();
            for (String id : answers.keySet()) {
                AuthChallengeAnswer given = answers.getParcelable(id);
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, String> entry : given.getAnswers().entrySet()) {
                    fields.put(entry.getKey(), entry.getValue());
                }
                allAnswers.put(id, fields);
            }

            payload.put("authorized_redirect", redirect);
            payload.put("challenge_id", answer.getChallengeId());
            payload.put("answers", allAnswers);
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildAnswerPayload", e.getLocalizedMessage(), e);
        }
        return payload;
    }

    /**
     * Stores the token through User, so it becomes the app token, or the profile token of the event
     * it is limited to. The user's profile is then fetched and listeners are told. Without a token,
     * or when already stored, nothing happens.
     */
    public void persist() {
        if (tokenInfo == null || persisted) {
            return;
        }
        persisted = true;

        User user = User.getInstance();
        user.setAccessToken(tokenInfo.toString());
        user.reload();
        user.update();

        User.AccessTokenInfo info = new User.AccessTokenInfo(tokenInfo);
        User.broadcastUserChanged(info.isRegCodeUser(), info.isRegCodeUser() ? info.getLimitedTo() : eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * When nobody was signed in before, the bookmarks, ratings and schedule items saved meanwhile
     * now sync with this account, so the prompts asking to log in for them are settled.
     */
    public void migratePreviousFavorites() {
        if (wasAuthenticated || tokenInfo == null) {
            return;
        }
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncSchedule");
    }

    void setTokenInfo(JSONObject tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventOid);
        dest.writeString(redirect);
        dest.writeInt(wasAuthenticated ? 1 : 0);
        dest.writeString(challengeId);
        dest.writeString(challengeUrl);
        dest.writeStringArray(requiredFields);
        dest.writeString(tokenInfo == null ? null : tokenInfo.toString());
        dest.writeInt(persisted ? 1 : 0);
        dest.writeBundle(answers);
    }

    public static final Parcelable.Creator<AuthenticationPayload> CREATOR = new Parcelable.Creator<AuthenticationPayload>() {

        @Override
        public AuthenticationPayload createFromParcel(Parcel in) {
            return new AuthenticationPayload(in);
        }

        @Override
        public AuthenticationPayload[] newArray(int size) {
            return new AuthenticationPayload[size];
        }
    };
}
