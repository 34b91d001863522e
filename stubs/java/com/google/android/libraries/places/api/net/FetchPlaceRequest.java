/*
 * Stand-in for the Places SDK's FetchPlaceRequest: the place, the fields wanted and the session
 * the fetch ends.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {

    private final String placeId;
    private final List<Place.Field> placeFields;
    private String sessionToken;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(new FetchPlaceRequest(placeId, placeFields));
    }

    public static final class Builder {

        private final FetchPlaceRequest request;

        private Builder(FetchPlaceRequest request) {
            this.request = request;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            request.sessionToken = sessionToken == null ? null : sessionToken.toString();
            return this;
        }

        /**
         * This returns the one request the builder has been filling, so a setter called after
         * build also changes any request already built.
         */
        public FetchPlaceRequest build() {
            return request;
        }
    }
}
