package com.pelnenix.net.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The parsed body of a server response: a JSONObject or a JSONArray.
 */
public class Result {

    private static final String CONTENT_TYPE_JSON = "application/json";

    private final Object object;

    private Result(Object object) {
        this.object = object;
    }

    /**
     * Parses JSON content whose top level is an object or an array.
     *
     * @throws IllegalArgumentException for null content
     * @throws ResultException for another content type, text that is not JSON, or a top-level
     *         value that is neither an object nor an array
     */
    public static Result fromContent(String content, String contentType) throws ResultException {
        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }
        if (!CONTENT_TYPE_JSON.equals(contentType)) {
            throw new ResultException("unsupported content type: " + contentType);
        }
        Object value;
        try {
            value = new JSONTokener(content).nextValue();
        } catch (JSONException e) {
            throw new ResultException("content is not JSON: " + e.getMessage(), e);
        }
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            throw new ResultException("content is neither a JSON object nor a JSON array");
        }
        return new Result(value);
    }

    /**
     * The parsed JSONObject or JSONArray.
     */
    public Object getObject() {
        return object;
    }
}
