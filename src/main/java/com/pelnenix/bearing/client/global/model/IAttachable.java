package com.pelnenix.bearing.client.global.model;

/**
 * Implemented by adapters that follow the life of the screen showing them: onAttach when the screen
 * shows them, onDetach when it lets them go.
 */
public interface IAttachable {

    void onAttach();

    void onDetach();
}
