package com.pelnenix.bearing.client.model;

/**
 * A person whose profile may be public or private.
 */
public interface IContact {

    enum ProfileVisibility {
        PUBLIC,
        PRIVATE
    }

    ProfileVisibility getProfileVisibility();
}
