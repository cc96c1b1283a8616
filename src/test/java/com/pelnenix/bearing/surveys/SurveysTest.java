/*
 * Runs one session's survey end to end against StandInServer. The test opens DevCon 2027, waits
 * for a respondent access token and opens the keynote detail. It sends the session survey form's
 * POST itself and then answers the survey SDK's screen. It checks the answer sets StandInServer
 * receives, including a change made offline that goes up only after connectivity returns. Helpers
 * find the first visible view of a type, open the survey from the detail, leave it as a user
 * would, and switch the network followed by a connectivity broadcast.
 */
package com.pelnenix.bearing.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.survey.SurveyStub;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;
import com.zenlavo.pollingsdk.view.SurveyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/** Surveys of a session: the survey SDK's screen and the session survey form, on the stand-in's survey host. */
@RunWith(FreshAppRunner.class)
public class SurveysTest {
    /**
     * Answer ids expected in the uploaded answer sets after tapping "Very useful" and "Not
     * useful".
     */
    private static final String VERY_USEFUL = "4f1e2d3c-0000-4000-8000-000000000001";
    private static final String NOT_USEFUL = "4f1e2d3c-0000-4000-8000-000000000003";
    /**
     * Created inside the test, after StandInServer.resetShared, so the app starts against cleared
     * server state.
     */
    private AppRunner runner;

    /** The first visible view of the type. */
    private static View find(View view, Class<?> type) {
        // An invisible view returns null without searching its children, and a visible view of the
        // type returns itself; otherwise children are searched depth first and the first match
        // wins.
        if (view.getVisibility() != View.VISIBLE || type.isInstance(view)) return view.getVisibility() == View.VISIBLE ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens the survey from the session's detail, as shown by the guide. */
    private SurveyActivity openSurvey() {
        runner.tap("Session feedback");
        // Waits for the first answer label as well, since the activity can be current before its
        // content is shown.
        assertTrue(runner.runUntil(() -> runner.current() instanceof SurveyActivity && runner.texts().contains("Very useful"), 10000));
        return (SurveyActivity) runner.current();
    }

    /** The user leaves the survey: back, and the system pauses it. */
    private static void leave(Activity survey) {
        // After back, onPause is invoked through the instrumentation so the survey goes through
        // the pause that the uploads checked afterwards depend on.
        survey.onBackPressed();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(survey);
    }

    private static String answersOnStandIn() {
        // What StandInServer recorded under answer_sets, as a string; callers search it for
        // substrings and also parse it as a JSON object.
        return StandInServer.receivedShared("answer_sets");
    }

    private void network(boolean connected) {
        runner.setNetwork(connected);
        // The broadcast lets the app's connectivity receivers react to the state setNetwork just
        // changed.
        runner.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aSessionsSurveyIsAnsweredAndWhatIsAnsweredOfflineGoesUpWhenTheNetworkIsBack() throws Exception {
        StandInServer.resetShared();
        runner = new AppRunner();
        runner.launch();
        Activity guide = runner.openEvent("DevCon 2027");
        // The survey needs the event's respondent token, so nothing survey-related starts until it
        // is stored.
        assertTrue(runner.runUntil(() -> SurveyRespondentAccessToken.getRespondentAccessTokenForEvent("devcon-2027") != null, 20000));
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "devcon-activity-keynote"), guide);
        assertTrue(runner.runUntil(() -> runner.texts().contains("Session feedback"), 10000));

        // the session survey form sends the session's name to the survey site (the hidden web view posts it)
        runner.tap("Take the survey");
        SurveyStub form = new SurveyStub("devcon-activity-keynote");
        // getFormUrl is reached by reflection with setAccessible; the test then performs the POST
        // with the form's own post data.
        Method formUrl = SurveyStub.class.getDeclaredMethod("getFormUrl");
        formUrl.setAccessible(true);
        HttpURLConnection post = (HttpURLConnection) new URL((String) formUrl.invoke(form)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getPostData());
        }
        assertEquals(200, post.getResponseCode());
        // The first registration's answer1 must carry the session's name.
        assertEquals("Opening Keynote", new org.json.JSONArray(StandInServer.receivedShared("survey_registrations")).getJSONObject(0).getString("answer1"));

        SurveyActivity survey = openSurvey();
        runner.tap("Very useful");
        runner.tap("Tell us");
        ((EditText) find(survey.getWindow().getDecorView(), EditText.class)).setText("More live demos");
        leave(survey);
        // Both the chosen answer's id and the typed text must arrive before the set is inspected.
        assertTrue(runner.runUntil(() -> answersOnStandIn().contains(VERY_USEFUL) && answersOnStandIn().contains("More live demos"), 10000));
        JSONObject set = new JSONObject(answersOnStandIn());
        // The set's outer key is not known in advance, so the first key is taken; its context must
        // be the session's oid.
        assertEquals("devcon-activity-keynote", set.getJSONObject(set.keys().next()).getJSONObject("answer_set").getString("context"));

        // offline, a changed answer waits on the device; it goes up when the network is back
        network(false);
        survey = openSurvey();
        runner.tap("Not useful");
        leave(survey);
        // Runs for a second so an upload would have had time; none must have reached StandInServer
        // while offline.
        runner.runFor(1000);
        assertFalse(answersOnStandIn().contains(NOT_USEFUL));
        network(true);
        // After reconnecting, the new answer must be present and the earlier one gone, so the
        // change replaces the earlier answer instead of being added beside it.
        assertTrue(runner.runUntil(() -> answersOnStandIn().contains(NOT_USEFUL) && !answersOnStandIn().contains(VERY_USEFUL), 10000));
    }
}
