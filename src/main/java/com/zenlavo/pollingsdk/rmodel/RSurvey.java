package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A survey's records on the device for one response instance: its answer set record S and its
 * answer records A by answer id. With RAnswerSet/RAnswer it holds the respondent's responses;
 * with NAnswerSet/NAnswer the network state of those responses.
 */
public class RSurvey<S, A extends Identifiable> {

    private final String id;
    private S answerSet;
    private final Map<UUID, A> answers = new LinkedHashMap<UUID, A>();

    public RSurvey(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public S getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(S answerSet) {
        this.answerSet = answerSet;
    }

    /** The answers by id, in the order they were put. */
    public Map<UUID, A> getAnswers() {
        return answers;
    }

    public A getAnswer(UUID answerId) {
        return answers.get(answerId);
    }

    /** Adds the answer, replacing one with the same id. */
    public void putAnswer(A answer) {
        answers.put(answer.getId(), answer);
    }
}
