/*
 * Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper, not served):
 * the crop screen, which shows nothing and returns the picture it was given as the crop.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, new IllegalArgumentException("No picture to crop")));
        } else {
            setResult(RESULT_OK, new Intent().setData(source).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        finish();
    }
}
