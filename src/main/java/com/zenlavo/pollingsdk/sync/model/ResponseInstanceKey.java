package com.zenlavo.pollingsdk.sync.model;

/**
 * Names one response instance: a survey answered in one context (e.g. the oid of the session it
 * is about; "" for none).
 */
public class ResponseInstanceKey {

    private final String surveyId;
    private final String context;

    public ResponseInstanceKey(String surveyId, String context) {
        this.surveyId = surveyId;
        this.context = context == null ? "" : context;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResponseInstanceKey)) {
            return false;
        }
        ResponseInstanceKey other = (ResponseInstanceKey) o;
        return surveyId.equals(other.surveyId) && context.equals(other.context);
    }

    @Override
    public int hashCode() {
        return 31 * surveyId.hashCode() + context.hashCode();
    }

    @Override
    public String toString() {
        return surveyId + "/" + context;
    }
}
