package com.pelnenix.bearing.client.model;

/**
 * The social networks a user can have linked to their account. The user JSON lists the linked
 * ones in extra.authentications by the lower-case constant name ("twitter", "facebook",
 * "linkedin").
 */
public enum SocialNetwork {
    TWITTER,
    FACEBOOK,
    LINKEDIN
}
