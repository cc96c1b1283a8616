package com.pelnenix.pollingsdk.client;

import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.zenlavo.pollingsdk.PollingSDK;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bridge between the event guide and the survey SDK.
 *
 * The survey service is the SDK running for the selected event: for the event's respondent token
 * and the surveys of its database (their external ids, the "allowed surveys"). An instance opens
 * one survey, about a related entity (its oid is the response context) or about nothing.
 */
public class SurveyHelper {

    private static final String TAG = SurveyHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    /** Saved-state key: whether the survey service was running. */
    private static final String STATE_SERVICE_RUNNING = "com.pelnenix.pollingsdk.surveyServiceRunning";

    /** The allowed surveys the service was started with; null while it is stopped. */
    private static Set<String> allowedSurveys;

    private final Survey survey;
    private final SyncObject relatedEntity;
    private final Context context;

    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context context) {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.context = context;
    }

    /**
     * Opens the survey (see PollingSDK.launchSurvey), first starting the survey service when it is
     * not running (the guide starts it only when it opens with a respondent token). Does nothing
     * for a missing survey or one without an external id.
     */
    public void launchSurvey() {
        String surveyId = survey != null ? survey.getExternalId() : null;
        if (surveyId == null || surveyId.length() == 0) {
            CCLogger.warn(TAG, "launchSurvey", "no survey id for survey " + survey);
            return;
        }
        String responseContext = relatedEntity != null && relatedEntity.getOid() != null ? relatedEntity.getOid() : "";
        if (DEBUG) CCLogger.log(TAG, "launchSurvey", String.format("survey = %s, context = %s", surveyId, responseContext));
        if (!PollingSDK.initialized()) {
            startSurveyService();
        }
        PollingSDK.launchSurvey(context, surveyId, responseContext);
    }

    /**
     * Starts the survey service for the selected event when it has a respondent token; otherwise
     * does nothing.
     */
    public static synchronized void startSurveyService() {
        String eventOid = Event.getSelectedEventOid();
        String token = eventOid != null ? SurveyRespondentAccessToken.getRespondentAccessTokenForEvent(eventOid) : null;
        if (token == null) {
            if (DEBUG) CCLogger.log(TAG, "startSurveyService", "no respondent token for event " + eventOid);
            return;
        }
        allowedSurveys = loadAllowedSurveys();
        PollingSDK.init(ApplicationDelegate.getContext(), token, allowedSurveys, null);
        if (DEBUG) CCLogger.log(TAG, "startSurveyService", "started for surveys " + allowedSurveys);
    }

    public static synchronized void stopSurveyService() {
        PollingSDK.shutdown();
        allowedSurveys = null;
    }

    /**
     * Starts the service again after the activity is recreated, if it was running when the state
     * was saved.
     */
    public static void restartSurveyService(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_SERVICE_RUNNING, false)) {
            stopSurveyService();
            startSurveyService();
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SERVICE_RUNNING, PollingSDK.initialized());
    }

    /**
     * True when the event's surveys differ from those the service was started with (or the
     * service is stopped and the event has surveys).
     */
    public static synchronized boolean isAllowedSurveysChanged() {
        Set<String> current = loadAllowedSurveys();
        return allowedSurveys == null ? !current.isEmpty() : !allowedSurveys.equals(current);
    }

    private static Set<String> loadAllowedSurveys() {
        Set<String> ids = new HashSet<String>();
        List<Survey> surveys = SyncObject.findByCriteria(Survey.class, null);
        if (surveys != null) {
            for (Survey survey : surveys) {
                if (survey.getExternalId() != null && survey.getExternalId().length() > 0) {
                    ids.add(survey.getExternalId());
                }
            }
        }
        return ids;
    }
}
