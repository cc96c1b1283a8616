/*
 * Converts RSurvey records to and from the stored JSON shown below, and reads server survey
 * definitions into Question lists. serializeRSurvey picks the "n" or "r" form for each record from
 * its runtime class. parseRSurvey picks the class from each record's "type" field, so the same
 * pair serves both RSurvey<RAnswerSet, RAnswer> and RSurvey<NAnswerSet, NAnswer>. Choice values go
 * through serializeValue and parseValue, which must stay in step. The readers return null on
 * unreadable input, while the writer throws IllegalStateException.
 */
package com.zenlavo.pollingsdk.sync;

import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.Identifiable;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stored JSON form of RSurvey records. Each record names its kind ("type": "r" for the
 * respondent's responses, "n" for network state), so one reader serves both:
 *
 * {"id": "<survey id>",
 *  "answer_set": {"type": "r", "id": "<context>", "metadata": {...}} or {"type": "n", "id": "<context>"},
 *  "answers": [{"type": "r", "id": "<uuid>", "version": 3, "choices": [{"choice_id": "<uuid>",
 *               "state": "SELECTED", "choice_type": "DATE", "value": ...}]},
 *              {"type": "n", "id": "<uuid>", "state": "ACKNOWLEDGED", "version": 3}]}
 *
 * A choice value is stored as milliseconds for DATE and TIME, as {"url": ...} for an image, and
 * as text otherwise.
 */
public final class JSONHelper {

    private static final String TAG = "CVT_Polling" + JSONHelper.class;

    private JSONHelper() {
    }

    /**
     * The survey records in the JSON, of the kind the JSON holds; null when it cannot be read.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S, A extends Identifiable> RSurvey<S, A> parseRSurvey(String json) {
        // The type fields, not S and A, decide which classes are built, and the final cast is
        // unchecked, so the caller must ask for the kind of records the JSON holds.
        try {
            JSONObject object = new JSONObject(json);
            RSurvey survey = new RSurvey(object.getString("id"));
            JSONObject answerSet = object.optJSONObject("answer_set");
            if (answerSet != null) {
                survey.setAnswerSet(parseAnswerSet(answerSet));
            }
            JSONArray answers = object.optJSONArray("answers");
            if (answers != null) {
                for (int i = 0; i < answers.length(); i++) {
                    // putAnswer keys by id, so when two entries share an id the later one wins;
                    // the LinkedHashMap keeps array order.
                    survey.putAnswer(parseAnswer(answers.getJSONObject(i)));
                }
            }
            return (RSurvey<S, A>) survey;
        } catch (JSONException | IllegalArgumentException e) {
            if (Logger.E) {
                Logger.e(TAG, "unreadable survey records", e);
            }
            return null;
        }
    }

    /**
     * The questions of a survey definition as the server serves it: {"id", "name", "questions":
     * [{"id", "text", "max_responses" (default 1), "choices": [{"id", "value", "choice_type"
     * (a Choice.choiceTypeEnum name, default SIMPLE), "image_url"?}]}]}; null when it cannot be read.
     */
    public static List<Question> parseQuestions(String json) {
        try {
            // Missing "questions" or "choices" arrays give empty lists, not null; only malformed
            // JSON, a missing id, a bad UUID or an unknown choice_type name returns null.
            JSONArray questions = new JSONObject(json).optJSONArray("questions");
            List<Question> result = new ArrayList<Question>();
            for (int i = 0; questions != null && i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                JSONArray choices = question.optJSONArray("choices");
                List<Choice> parsed = new ArrayList<Choice>();
                for (int j = 0; choices != null && j < choices.length(); j++) {
                    JSONObject choice = choices.getJSONObject(j);
                    // An absent image_url leaves the choice without an ImageRef, which
                    // SurveyController.getChoiceImage treats as having no picture.
                    String image = choice.optString("image_url", null);
                    parsed.add(new Choice(UUID.fromString(choice.getString("id")), choice.optString("value", ""),
                            Choice.choiceTypeEnum.valueOf(choice.optString("choice_type", "SIMPLE")),
                            image != null ? new ImageRef(image) : null));
                }
                // A missing max_responses defaults to 1, the single-choice case, and a missing
                // text becomes the empty string through optString.
                result.add(new Question(UUID.fromString(question.getString("id")), question.optString("text"),
                        question.optInt("max_responses", 1), parsed));
            }
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            if (Logger.E) {
                Logger.e(TAG, "unreadable survey definition", e);
            }
            return null;
        }
    }

    /**
     * The answer set is written only when it is set, and the answers always go out as an array,
     * possibly empty, in map order. A JSONException is rethrown as the unchecked
     * IllegalStateException, so callers need no catch.
     */
    public static String serializeRSurvey(RSurvey<?, ?> survey) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", survey.getId());
            Object answerSet = survey.getAnswerSet();
            if (answerSet != null) {
                object.put("answer_set", serializeAnswerSet(answerSet));
            }
            JSONArray answers = new JSONArray();
            for (Identifiable answer : survey.getAnswers().values()) {
                answers.put(serializeAnswer(answer));
            }
            object.put("answers", answers);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("cannot serialize survey " + survey.getId(), e);
        }
    }

    private static Object parseAnswerSet(JSONObject json) throws JSONException {
        String id = json.optString("id", "");
        // A missing "type" throws here and makes the whole record unreadable; any value other than
        // "n" is read in the respondent's form.
        if ("n".equals(json.getString("type"))) {
            return new NAnswerSet(id);
        }
        RAnswerSet answerSet = new RAnswerSet(id);
        JSONObject metadata = json.optJSONObject("metadata");
        if (metadata != null) {
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                answerSet.getMetadata().put(key, metadata.getString(key));
            }
        }
        return answerSet;
    }

    private static JSONObject serializeAnswerSet(Object answerSet) throws JSONException {
        JSONObject json = new JSONObject();
        if (answerSet instanceof NAnswerSet) {
            json.put("type", "n");
            json.put("id", ((NAnswerSet) answerSet).getId());
        } else {
            // The answer set must be an NAnswerSet or an RAnswerSet; any other class fails this
            // cast.
            RAnswerSet rAnswerSet = (RAnswerSet) answerSet;
            json.put("type", "r");
            json.put("id", rAnswerSet.getId());
            // Metadata values go out as strings, and parseAnswerSet reads them back with
            // getString.
            json.put("metadata", new JSONObject(rAnswerSet.getMetadata()));
        }
        return json;
    }

    private static Identifiable parseAnswer(JSONObject json) throws JSONException {
        UUID id = UUID.fromString(json.getString("id"));
        // org.json's put with a null value removes the key, so a null version written by
        // serializeAnswer comes back absent; an explicit JSON null is accepted too. For example,
        // {"version": 3} gives 3L and no key gives null.
        Long version = json.has("version") && !json.isNull("version") ? json.getLong("version") : null;
        if ("n".equals(json.getString("type"))) {
            NAnswer answer = new NAnswer(id);
            // A missing state stays null, matching serializeAnswer, which leaves the key out when
            // the state is null.
            if (json.has("state")) {
                answer.setState(NAnswer.NETWORK_STATE.valueOf(json.getString("state")));
            }
            answer.setVersion(version);
            return answer;
        }
        RAnswer answer = new RAnswer(id, version);
        JSONArray choices = json.optJSONArray("choices");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.getJSONObject(i);
                // Every choice entry needs choice_type and state; a missing key or an unknown name
                // throws and fails the whole parse.
                Choice.choiceTypeEnum type = Choice.choiceTypeEnum.valueOf(choice.getString("choice_type"));
                RAnswerChoice.ANSWER_STATE state = RAnswerChoice.ANSWER_STATE.valueOf(choice.getString("state"));
                answer.getChoices().put(UUID.fromString(choice.getString("choice_id")),
                        new RAnswerChoice(state, parseValue(choice, type), type));
            }
        }
        return answer;
    }

    private static JSONObject serializeAnswer(Identifiable answer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", answer.getId().toString());
        if (answer instanceof NAnswer) {
            NAnswer nAnswer = (NAnswer) answer;
            json.put("type", "n");
            if (nAnswer.getState() != null) {
                json.put("state", nAnswer.getState().name());
            }
            json.put("version", nAnswer.getVersion());
        } else {
            RAnswer rAnswer = (RAnswer) answer;
            json.put("type", "r");
            json.put("version", rAnswer.getVersion());
            JSONArray choices = new JSONArray();
            for (Map.Entry<UUID, RAnswerChoice> entry : rAnswer.getChoices().entrySet()) {
                RAnswerChoice choice = entry.getValue();
                JSONObject choiceJson = new JSONObject();
                choiceJson.put("choice_id", entry.getKey().toString());
                choiceJson.put("state", choice.getState().name());
                choiceJson.put("choice_type", choice.getChoiceType().name());
                // serializeValue writes null as JSONObject.NULL, so the value key is always
                // present, and parseValue maps it back to null.
                choiceJson.put("value", serializeValue(choice.getValue()));
                choices.put(choiceJson);
            }
            json.put("choices", choices);
        }
        return json;
    }

    private static Object parseValue(JSONObject choice, Choice.choiceTypeEnum type) throws JSONException {
        if (!choice.has("value") || choice.isNull("value")) {
            return null;
        }
        // The stored choice type decides the reading: for a DATE choice {"value": 1500} gives new
        // Date(1500), and for IMAGE_UPLOAD {"value": {"url": "u"}} gives an ImageRef.
        switch (type) {
            case DATE:
            case TIME:
                return new Date(choice.getLong("value"));
            case IMAGE_UPLOAD:
                JSONObject image = choice.optJSONObject("value");
                // A plain string under IMAGE_UPLOAD is kept as text, so readers of
                // RAnswerChoice.getValue for image choices must accept either an ImageRef or a
                // String.
                return image != null ? new ImageRef(image.optString("url", null)) : choice.getString("value");
            default:
                return choice.getString("value");
        }
    }

    private static Object serializeValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        // Dates become epoch milliseconds, the form parseValue's getLong expects. That round trip
        // holds only when the choice type is DATE or TIME, since parseValue chooses by type, not
        // by the value's class.
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof ImageRef) {
            return new JSONObject().put("url", ((ImageRef) value).getUrl());
        }
        // Any other object is stored by toString and reads back as a String, not as its original
        // class.
        return value.toString();
    }
}
