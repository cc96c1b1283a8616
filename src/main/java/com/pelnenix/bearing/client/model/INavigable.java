package com.pelnenix.bearing.client.model;

/**
 * A record that leads somewhere when tapped.
 */
public interface INavigable {

    /**
     * @return the nx:// (or web) URL to open.
     */
    String getUrl();
}
