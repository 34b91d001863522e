/*
 * Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper, not served):
 * only the guidelines option the app passes to the crop screen.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }
}
