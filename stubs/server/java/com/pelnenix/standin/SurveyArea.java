/*
 * Part of the stand-in server for the hosts the app talks to, which can't be had here: written
 * for this project from the app's callers. See stubs/server/README.md.
 */
package com.pelnenix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in server (not part of the app): the survey host (www.zenlavo.com), for the survey SDK's
 * Network and the session survey form (SurveyStub). The SDK's calls carry the respondent token the
 * hub handed out (client/v3/events/&lt;oid&gt;/respondents) as "Authorization: Bearer".
 * <ul>
 * <li>GET Surveys/APIs/polling/surveys/&lt;id&gt;: the survey's definition from surveys.json
 * (DownloadIntentService);</li>
 * <li>POST Surveys/APIs/polling/surveys/&lt;id&gt;/answer_sets {"context", "meta_data"} and PUT
 * .../answer_sets/&lt;context&gt;/answers/&lt;answer id&gt; {"answer_choices"}: the respondent's
 * answers, kept (UploadSyncProcess);</li>
 * <li>POST Surveys/APIs/Reg.aspx (form: scode, question_stub1, answer1, target): the session
 * survey form of a survey named by its scode (SurveyStub).</li>
 * </ul>
 */
final class SurveyArea implements StandInServer.Area {

    @Override
    public boolean handle(Call call, Store store) throws IOException, JSONException {
        if (call.is("Surveys", "APIs", "Reg.aspx") && "POST".equals(call.method)) {
            registration(call, store);
            return true;
        }
        if (!call.startsWith("Surveys", "APIs", "polling", "surveys", "*")) {
            return false;
        }
        String surveyId = call.seg(4);
        int size = call.path.size();
        boolean definition = size == 5 && "GET".equals(call.method);
        boolean answerSet = size == 6 && "answer_sets".equals(call.seg(5)) && "POST".equals(call.method);
        boolean answer = size == 9 && "answer_sets".equals(call.seg(5)) && "answers".equals(call.seg(7)) && "PUT".equals(call.method);
        if (!definition && !answerSet && !answer) {
            return false;
        }
        JSONObject survey = store.surveys.get(surveyId);
        String respondentToken = call.token();
        JSONObject respondent = respondentToken != null ? store.respondents.get(respondentToken) : null;
        if (respondent == null) {
            call.error(401, "unauthorized", "A respondent token is required.");
            return true;
        }
        if (survey == null) {
            call.error(404, "not_found", "No survey " + surveyId + ".");
            return true;
        }
        if (definition) {
            call.json(200, definition(survey));
            return true;
        }

        JSONObject body = call.json();
        if (answerSet) {
            if (body == null || !body.has("context")) {
                call.error(422, "invalid_answer_set", "An answer set needs a context.");
                return true;
            }
            String key = respondentToken + "|" + surveyId + "|" + body.getString("context");
            JSONObject kept = store.answerSets.get(key);
            if (kept == null) {
                kept = new JSONObject();
                kept.put("answers", new JSONObject());
                store.answerSets.put(key, kept);
            }
            JSONObject set = new JSONObject();
            set.put("survey_id", surveyId);
            set.put("context", body.getString("context"));
            set.put("meta_data", body.optJSONObject("meta_data") != null ? body.getJSONObject("meta_data") : new JSONObject());
            set.put("event_oid", respondent.optString("event_oid"));
            set.put("updated_at", Store.now());
            kept.put("answer_set", set);
            call.json(201, new JSONObject().put("answer_set", set));
            return true;
        }

        JSONObject kept = store.answerSets.get(respondentToken + "|" + surveyId + "|" + call.seg(6));
        if (kept == null) {
            call.error(404, "not_found", "No answer set " + call.seg(6) + " for this respondent.");
            return true;
        }
        JSONArray choices = body != null ? body.optJSONArray("answer_choices") : null;
        if (choices == null) {
            call.error(422, "invalid_answer", "An answer needs answer_choices.");
            return true;
        }
        JSONObject stored = new JSONObject();
        stored.put("id", call.seg(8));
        stored.put("answer_choices", choices);
        stored.put("updated_at", Store.now());
        kept.getJSONObject("answers").put(call.seg(8), stored);
        call.json(200, new JSONObject().put("answer", stored));
        return true;
    }

    /** The survey as surveys.json holds it, without what only the server knows (scode). */
    private static JSONObject definition(JSONObject survey) throws JSONException {
        JSONObject definition = new JSONObject(survey.toString());
        definition.remove("scode");
        return definition;
    }

    private void registration(Call call, Store store) throws IOException, JSONException {
        Map<String, String> form = call.form();
        JSONObject survey = null;
        for (JSONObject candidate : store.surveys.values()) {
            if (form.get("scode") != null && form.get("scode").equals(candidate.optString("scode", null))) {
                survey = candidate;
            }
        }
        if (survey == null) {
            call.html(404, Call.page("Survey", "<p>No survey has this code.</p>"));
            return;
        }
        JSONObject record = new JSONObject();
        for (Map.Entry<String, String> field : form.entrySet()) {
            record.put(field.getKey(), field.getValue());
        }
        record.put("survey_id", survey.getString("id"));
        record.put("created_at", Store.now());
        store.surveyRegistrations.add(record);
        call.html(200, Call.page(survey.optString("name", "Survey"),
                "<p>" + Call.htmlEscape(form.get("target")) + ": " + Call.htmlEscape(form.get("answer1")) + "</p>\n"));
    }
}
