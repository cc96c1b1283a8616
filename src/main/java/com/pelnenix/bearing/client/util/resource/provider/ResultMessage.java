package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/**
 * A finished download sent to the UI thread. bitmap is null when decoding failed, or when no
 * bitmap was asked for, in which case bitmapExpected is false.
 */
public class ResultMessage {
    public Bitmap bitmap;
    public boolean bitmapExpected = true;
    public LoadableRequest request;
}
