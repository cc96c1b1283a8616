/*
 * Keeps a link's anchor HTML, URL and display text in final fields and, as a ClickableSpan, passes
 * each click to an optional listener with the link itself, so the listener can tell subclasses
 * such as InvalidLink apart by their type.
 */
package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link found in HTML text: the anchor's original HTML, its URL and the text it shows. Clicks go
 * to the listener.
 */
public class NXLink extends ClickableSpan {

    public interface OnClickListener {
        void onClick(NXLink link);
    }

    private final String originalText;
    private final String url;
    private final String displayText;
    private final OnClickListener listener;

    public NXLink(String originalText, String url, String displayText, OnClickListener listener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.listener = listener;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public void onClick(View widget) {
        // With a null listener a click does nothing.
        if (listener != null) {
            listener.onClick(this);
        }
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so an InvalidLink prints as "InvalidLink{url=...,
        // text=...}".
        return getClass().getSimpleName() + "{url=" + url + ", text=" + displayText + "}";
    }
}
