package com.zenlavo.pollingsdk.rmodel;

import com.zenlavo.pollingsdk.model.Choice;

/**
 * The respondent's state for one choice of an answer: selected or not, and the value entered for
 * it (a Date for DATE and TIME choices, an ImageRef for IMAGE_UPLOAD, otherwise text).
 */
public class RAnswerChoice {

    public enum ANSWER_STATE {
        SELECTED,
        NOT_SELECTED
    }

    private final ANSWER_STATE state;
    private final Object value;
    private final Choice.choiceTypeEnum choiceType;

    public RAnswerChoice(ANSWER_STATE state, Object value, Choice.choiceTypeEnum choiceType) {
        this.state = state;
        this.value = value;
        this.choiceType = choiceType;
    }

    public ANSWER_STATE getState() {
        return state;
    }

    public Object getValue() {
        return value;
    }

    public Choice.choiceTypeEnum getChoiceType() {
        return choiceType;
    }
}
