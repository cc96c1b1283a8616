package com.zenlavo.pollingsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One selected choice of an answer as sent to the server: the choice id and, for choices that
 * take input, its value as text.
 */
public class AnswerChoice {

    private UUID choiceId;
    private String value;

    public void setChoiceId(UUID choiceId) {
        this.choiceId = choiceId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * {"choice_id": "...", "value": "..."}; value is left out when there is none.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("choice_id", String.valueOf(choiceId));
        if (value != null) {
            json.put("value", value);
        }
        return json;
    }
}
