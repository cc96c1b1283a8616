package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Lets the user pick a photo from the gallery or take one with the camera. The camera writes to
 * a file this handler chooses when the chooser intent is built; getCameraResultUri points at it.
 * Only the application context is kept, so a handler can outlive its activity (it is retained
 * across rotation).
 */
public class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();

    private final Context context;
    private Uri cameraResultUri;

    public CameraHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A chooser for "pick an image" (any app serving image/*) that also offers the camera, which
     * is told to write its picture to a new file, "photo_<time>.jpg" in the app's external
     * pictures directory (its cache directory when there is no external storage).
     */
    public Intent createFileChooserIntent() {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = context.getCacheDir();
        }
        directory.mkdirs();
        File photo = new File(directory, "photo_" + System.currentTimeMillis() + ".jpg");
        cameraResultUri = Uri.fromFile(photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraResultUri);

        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");

        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
        return chooser;
    }

    /**
     * The file the camera was told to write to, or null before createFileChooserIntent.
     */
    public Uri getCameraResultUri() {
        return cameraResultUri;
    }

    /**
     * The chosen image: null unless the result is RESULT_OK; otherwise the picked content's URI,
     * or, when the result carries none (the camera answered), the camera file's URI.
     */
    public Uri handleActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri result = data != null ? data.getData() : null;
        if (result == null) {
            result = cameraResultUri;
        }
        CCLogger.log(TAG, "handleActivityResult", String.valueOf(result));
        return result;
    }
}
