/*
 * Starts Glide loads of asset URLs, each first passed through BucketUtil.parseBucketFlag, into an
 * image view or a bitmap target. Each method returns true once a request is issued for a non-empty
 * URL and false otherwise. Glide loads asynchronously, so true does not mean the image has
 * arrived.
 */
package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

public class GlideImageLoader {

  /**
   * Applies no transformation, whereas loadImage fits the image inside the view with fitCenter.
   */
  public static boolean loadImageWithoutTransform(ImageView imageView, String assetUrl) {
    boolean success = false;

    if (!TextUtils.isEmpty(assetUrl)) {
      Glide.with(imageView.getContext())
              .load(BucketUtil.parseBucketFlag(assetUrl))
              .dontTransform()
              .crossFade()
              .into(imageView);
      success = true;
    }

    return success;
  }

  public static boolean loadImage(ImageView imageView, String assetUrl) {
    boolean success = false;

    if (!TextUtils.isEmpty(assetUrl)) {
      Glide.with(imageView.getContext())
              .load(BucketUtil.parseBucketFlag(assetUrl))
              .fitCenter()
              .crossFade()
              .into(imageView);
      success = true;
    }

    return success;
  }

  public static boolean loadImage(LoadableImageView imageView, ILoadable loadable) {
    return loadImage(imageView, loadable.getAssetUrl());
  }

  /**
   * Uses the application context, so the request follows the application's lifecycle rather than
   * an activity's. It delivers a fitCenter bitmap to the target instead of a view.
   */
  public static boolean loadImage(SimpleTarget<Bitmap> simpleTarget, ILoadable loadable) {
    boolean success = false;

    if (!TextUtils.isEmpty(loadable.getAssetUrl())) {
      Glide.with(ApplicationDelegate.getContext())
              .load(BucketUtil.parseBucketFlag(loadable.getAssetUrl()))
              .asBitmap()
              .fitCenter()
              .into(simpleTarget);
      success = true;
    }

    return success;
  }
}
