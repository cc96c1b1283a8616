package com.zenlavo.pollingsdk.rmodel;

/**
 * Network state record of an answer set; its id is the response context.
 */
public class NAnswerSet {

    private final String id;

    public NAnswerSet(String context) {
        this.id = context;
    }

    public String getId() {
        return id;
    }
}
