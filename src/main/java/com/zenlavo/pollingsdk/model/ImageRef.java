package com.zenlavo.pollingsdk.model;

/**
 * An image on the survey server, by URL: a choice's picture or an uploaded answer image.
 */
public class ImageRef {

    private final String url;

    public ImageRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
