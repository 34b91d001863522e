/*
 * Stand-in for the Places SDK's AutocompletePrediction: one suggestion for what was typed, as the
 * backend replacement answers it.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private String placeId;
    private String fullText;

    public String getPlaceId() {
        return placeId;
    }

    /** The place's whole description; the stand-in styles no matched part, so matchStyle is unused. */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }
}
