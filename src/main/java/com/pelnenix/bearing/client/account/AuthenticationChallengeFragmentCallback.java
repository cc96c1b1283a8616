/*
 * Lets the activity ask a fragment which challenge it shows.
 */
package com.pelnenix.bearing.client.account;

public interface AuthenticationChallengeFragmentCallback {
    String getChallengeId();
}
