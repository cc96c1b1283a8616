package com.zenlavo.pollingsdk.model;

import java.util.List;
import java.util.UUID;

/**
 * One question of a survey with its choices. maxResponses is how many choices may be selected
 * (1 for a single-choice question).
 */
public class Question {

    private final UUID id;
    private final String text;
    private final int maxResponses;
    private final List<Choice> choices;

    public Question(UUID id, String text, int maxResponses, List<Choice> choices) {
        this.id = id;
        this.text = text;
        this.maxResponses = maxResponses;
        this.choices = choices;
    }

    public UUID getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getMaxResponses() {
        return maxResponses;
    }

    public List<Choice> getChoices() {
        return choices;
    }
}
