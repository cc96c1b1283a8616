package com.pelnenix.bearing.client.util;

/**
 * A link whose URL the app cannot open. It is shown as a link, and the click listener tells it
 * apart by its type.
 */
public class InvalidLink extends NXLink {

    public InvalidLink(String originalText, String url, String displayText, OnClickListener listener) {
        super(originalText, url, displayText, listener);
    }
}
