package com.pelnenix.bearing.client.eventguide.survey;

import android.net.Uri;
import android.webkit.WebView;

import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.testing.CalabashHelper;

/**
 *
 * Survey communication layer with Zenlavo
 *
 * Responsible for constructing and posting survey data
 *
 */
public class SurveyStub {
    private static final String TAG = SurveyStub.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    private String _sessionName;
    private String _title;

    /**
     * Session initializer
     * @param oid the oid of the session we're tracking questions for
     */
    public SurveyStub(String oid) {
        // If no activity matches, the constructor returns early and _sessionName and _title stay
        // null.
        final Activity activity = SyncObject.findFirstByOid(Activity.class, oid);
        if (activity == null) {
            CCLogger.error(TAG,"Survey", "no activity found for oid=" + oid);
            return;
        }
        _sessionName = activity.getName();
        _title = "Welcome Page";
    }

    /**
     * Should we show the survey?  Use values from the event settings to determine
     * @return true if both the scode and the question stub are set
     */
    public static boolean shouldShowSurvey() {
        // Both settings must be non-null and non-empty; either one missing hides the survey.
        return !StringUtility.isNullOrEmpty(getScode()) && !StringUtility.isNullOrEmpty(getStub());
    }

    private static String getScode() {
        return EventSetting.settingValueForName("sessionSurveyScodeStub");
    }

    private static String getStub() {
        return EventSetting.settingValueForName("sessionSurveySessionNameQuestionStub");
    }

    String getFormUrl() {
        // Fixed endpoint with no query string; the survey fields are sent in the POST body.
        Uri.Builder uriBuilder = Uri.parse("http://www.zenlavo.com/Surveys/APIs/Reg.aspx").buildUpon();
        Uri uri = uriBuilder.build();
        String mapped = CalabashHelper.mapUrl(uri.getScheme(), uri.getAuthority(), uri.getPath());
        return mapped != null ? mapped : uriBuilder.toString();
    }

    public void postWithWebView(WebView wv) {
        if (DEBUG) CCLogger.log(TAG, "postWithWebView",String.format("userAgent = %s", wv.getSettings().getUserAgentString()));
        // postUrl sends the bytes from getPostData as the request body.
        wv.postUrl(getFormUrl(), getPostData());
    }

    public byte[] getPostData() {
        Uri.Builder uriBuilder = new Uri.Builder();
        // appendQueryParameter percent-encodes each value, which gives form-encoded name=value
        // pairs joined by '&'.
        uriBuilder.appendQueryParameter("scode", getScode());
        uriBuilder.appendQueryParameter("question_stub1", getStub());
        uriBuilder.appendQueryParameter("answer1",_sessionName);
        uriBuilder.appendQueryParameter("target",_title);
        // Drop the leading '?' of the built query string
        String postData = uriBuilder.toString().substring(1);
        if (DEBUG) CCLogger.log(TAG, "getPostData",String.format("postData = %s", postData));
        // Uses the platform default charset, which is UTF-8 on Android.
        return postData.getBytes();
    }

}
