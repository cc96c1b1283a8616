/*
 * Holds the selected choices of one answer and turns them into the JSON body that
 * Network.submitAnswers sends with PUT.
 */
package com.zenlavo.pollingsdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An answer to one question as sent to the server: its selected choices.
 */
public class Answer {

    /**
     * Starts empty, so toJSON gives {"answer_choices": []} until setAnswerChoices replaces it; the
     * list passed in is kept as is, not copied.
     */
    private ArrayList<AnswerChoice> answerChoices = new ArrayList<AnswerChoice>();

    public void setAnswerChoices(ArrayList<AnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }

    /**
     * {"answer_choices": [...]}.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray choices = new JSONArray();
        for (AnswerChoice choice : answerChoices) {
            choices.put(choice.toJSON());
        }
        return new JSONObject().put("answer_choices", choices);
    }
}
