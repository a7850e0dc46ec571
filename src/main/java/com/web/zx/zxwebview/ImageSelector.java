package com.web.zx.zxwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picks an image from the gallery or has the camera take a photo, and hands its URI on.
 */
public class ImageSelector {

    private static final int REQUEST_ALBUM = 201;
    private static final int REQUEST_CAMERA = 202;

    public interface OnImageSelectedListener {

        void onImageSelected(Uri uri);
    }

    private final Activity activity;
    private final OnImageSelectedListener listener;
    private Uri cameraUri;

    /**
     * @param crop no caller asks for cropping; the image is handed on as it is
     */
    public ImageSelector(Activity activity, boolean crop, OnImageSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** The gallery answers with a content:// URI. */
    public void fromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /** The camera writes the photo into a file of the app's own. */
    public void fromCamera() {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        cameraUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** Every result of the activity comes here; only this selector's own are taken. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            listener.onImageSelected(data.getData());
        } else if (requestCode == REQUEST_CAMERA) {
            listener.onImageSelected(cameraUri);
        }
    }
}
