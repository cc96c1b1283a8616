package com.pelnenix.bearing.client.model;

/**
 * A setting that is either the user's own or one that came with the event or app.
 */
public interface IUserSettingable {
    boolean getIsUserSetting();
}
