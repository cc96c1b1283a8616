/*
 * Listener callbacks for the start of a load and for a delayed load.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

public interface ISmartContentSliderModelDelegate {

    public void onDelayedLoad();

    public void onStartLoad();

}
