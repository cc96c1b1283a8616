package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The respondent's answer to one question (the answer id is the question's id): a state per
 * choice, and a version that changes with every edit. An answer without a version is not
 * uploaded.
 */
public class RAnswer implements Identifiable {

    private final UUID id;
    private final Long version;
    private final Map<UUID, RAnswerChoice> choices = new LinkedHashMap<UUID, RAnswerChoice>();

    public RAnswer(UUID id, Long version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    /** The choice states by choice id. */
    public Map<UUID, RAnswerChoice> getChoices() {
        return choices;
    }

    public RAnswerChoice getAnswerForChoice(UUID choiceId) {
        return choices.get(choiceId);
    }

    @Override
    public String toString() {
        return "RAnswer{id=" + id + ", version=" + version + ", choices=" + choices.size() + "}";
    }
}
