/*
 * Listener that Beam calls once an NFC push has completed.
 */
package com.pelnenix.bearing.client.eventguide.controller;

public interface BeamCallback
{
    public void onBeamComplete();
}
