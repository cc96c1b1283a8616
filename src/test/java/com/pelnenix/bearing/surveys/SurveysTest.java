package com.pelnenix.bearing.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.survey.SurveyStub;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.standin.StandInServer;
import com.zenlavo.pollingsdk.view.SurveyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/** Surveys of a session (issue 16): the survey SDK's screen and the session survey form, on the stand-in's survey host. */
@RunWith(FreshAppRunner.class)
public class SurveysTest {
    private static final String VERY_USEFUL = "4f1e2d3c-0000-4000-8000-000000000001";
    private static final String NOT_USEFUL = "4f1e2d3c-0000-4000-8000-000000000003";
    private AppRunner runner;

    private static ListView events(FragmentActivity directory) {
        Fragment f = directory.getSupportFragmentManager().findFragmentByTag("centerFragment");
        return f instanceof ListFragment && f.getView() != null ? ((ListFragment) f).getListView() : null;
    }

    private static Event event(FragmentActivity directory, String name) {
        ListView list = events(directory);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) return (Event) list.getAdapter().getItem(i);
        }
        return null;
    }

    private void tapEvent(FragmentActivity directory, String name) {
        ListView list = events(directory);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Event) list.getAdapter().getItem(i)).getName())) list.performItemClick(null, i, 0);
        }
    }

    /** The view showing the text, or the row around it that takes the tap. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first visible view of the type. */
    private static View find(View view, Class<?> type) {
        if (view.getVisibility() != View.VISIBLE || type.isInstance(view)) return view.getVisibility() == View.VISIBLE ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + AppRunner.screenTexts(screen), view);
        view.performClick();
    }

    /** Opens the survey from the session's detail, as shown by the guide. */
    private SurveyActivity openSurvey(Activity guide) {
        tap(guide, "Session feedback");
        assertTrue(runner.runUntil(() -> runner.current() instanceof SurveyActivity
                && AppRunner.screenTexts(runner.current()).contains("Very useful"), 10000));
        return (SurveyActivity) runner.current();
    }

    /** The user leaves the survey: back, and the system pauses it. */
    private static void leave(Activity survey) {
        survey.onBackPressed();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(survey);
    }

    private static String answersOnStandIn() {
        return StandInServer.receivedShared("answer_sets");
    }

    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) runner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        runner.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aSessionsSurveyIsAnsweredAndWhatIsAnsweredOfflineGoesUpWhenTheNetworkIsBack() throws Exception {
        StandInServer.resetShared();
        runner = new AppRunner();
        FragmentActivity directory = (FragmentActivity) runner.launch();
        assertTrue(runner.runUntil(() -> event(directory, "DevCon 2027") != null, 20000));
        tapEvent(directory, "DevCon 2027");
        assertTrue(runner.runUntil(() -> event(directory, "DevCon 2027").isDownloaded(), 20000));
        tapEvent(directory, "DevCon 2027");
        assertTrue(runner.runUntil(() -> runner.current() instanceof EventGuideController
                && SurveyRespondentAccessToken.getRespondentAccessTokenForEvent("devcon-2027") != null, 20000));
        Activity guide = runner.current();
        Navigator.getInstance().openUrl(NavigatorUrl.detailUrlWithTableNameAndOid("activities", "devcon-activity-keynote"), guide);
        assertTrue(runner.runUntil(() -> AppRunner.screenTexts(guide).contains("Session feedback"), 10000));

        // the session survey form sends the session's name to the survey site (the hidden web view posts it)
        tap(guide, "Take the survey");
        SurveyStub form = new SurveyStub("devcon-activity-keynote");
        Method formUrl = SurveyStub.class.getDeclaredMethod("getFormUrl");
        formUrl.setAccessible(true);
        HttpURLConnection post = (HttpURLConnection) new URL((String) formUrl.invoke(form)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getPostData());
        }
        assertEquals(200, post.getResponseCode());
        assertEquals("Opening Keynote", new org.json.JSONArray(StandInServer.receivedShared("survey_registrations")).getJSONObject(0).getString("answer1"));

        SurveyActivity survey = openSurvey(guide);
        tap(survey, "Very useful");
        tap(survey, "Tell us");
        ((EditText) find(survey.getWindow().getDecorView(), EditText.class)).setText("More live demos");
        leave(survey);
        assertTrue(runner.runUntil(() -> answersOnStandIn().contains(VERY_USEFUL) && answersOnStandIn().contains("More live demos"), 10000));
        JSONObject set = new JSONObject(answersOnStandIn());
        assertEquals("devcon-activity-keynote", set.getJSONObject(set.keys().next()).getJSONObject("answer_set").getString("context"));

        // offline, a changed answer waits on the device; it goes up when the network is back
        network(false);
        survey = openSurvey(guide);
        tap(survey, "Not useful");
        leave(survey);
        runner.runFor(1000);
        assertFalse(answersOnStandIn().contains(NOT_USEFUL));
        network(true);
        assertTrue(runner.runUntil(() -> answersOnStandIn().contains(NOT_USEFUL) && !answersOnStandIn().contains(VERY_USEFUL), 10000));
    }
}
