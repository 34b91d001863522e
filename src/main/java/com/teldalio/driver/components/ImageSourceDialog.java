/*
 * A full-width camera-or-gallery picker whose buttons call only the subclass's handlers and never
 * close the dialog themselves.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.teldalio.driver.R;

import app.util.AppUtils;

/**
 * Asks where a picture comes from, the camera or the gallery. Dismissing is up to the subclass.
 */
public abstract class ImageSourceDialog extends Dialog {

    public ImageSourceDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_source);
        MyFontButton cameraButton = findViewById(R.id.btnCamera);
        cameraButton.setText(AppUtils.getText(context, "text_camera"));
        // Neither button dismisses the dialog, so a handler that starts the camera or gallery must
        // also close it.
        cameraButton.setOnClickListener(view -> onCameraClicked());
        MyFontButton galleryButton = findViewById(R.id.btnGallery);
        galleryButton.setText(AppUtils.getText(context, "text_gallery"));
        galleryButton.setOnClickListener(view -> onGalleryClicked());
        // Unlike the other dialogs this one stays cancelable, so back or an outside tap closes it
        // without calling either handler.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public abstract void onCameraClicked();

    public abstract void onGalleryClicked();
}
