/*
 * Callback interface with one no-argument method, sdkInitialized, for implementers to receive.
 */
package com.zenlavo.pollingsdk.init;

public interface SDKInitializedCallback {
    public void sdkInitialized();
}
