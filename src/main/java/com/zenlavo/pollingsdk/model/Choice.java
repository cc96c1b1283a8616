package com.zenlavo.pollingsdk.model;

import java.util.UUID;

/**
 * One choice of a question. Its value is the text shown ("N/A" marks the exclusive
 * not-applicable choice); a choice may carry a picture.
 */
public class Choice {

    /**
     * How a choice is answered: SIMPLE is picked as it is; SHORT_TEXT takes typed text; DATE and
     * TIME take a date or a time of day; IMAGE_UPLOAD takes a picture.
     */
    public enum choiceTypeEnum {
        SIMPLE,
        SHORT_TEXT,
        DATE,
        TIME,
        IMAGE_UPLOAD
    }

    private final UUID id;
    private final String value;
    private final choiceTypeEnum choiceType;
    private final ImageRef image;

    public Choice(UUID id, String value, choiceTypeEnum choiceType, ImageRef image) {
        this.id = id;
        this.value = value;
        this.choiceType = choiceType;
        this.image = image;
    }

    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public choiceTypeEnum getChoiceTypeEnum() {
        return choiceType;
    }

    /** The choice's picture, or null. */
    public ImageRef getImage() {
        return image;
    }
}
