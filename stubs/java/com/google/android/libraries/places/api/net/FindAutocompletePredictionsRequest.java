/*
 * Stand-in for the Places SDK's FindAutocompletePredictionsRequest: what was typed, the area to
 * prefer, the country to keep to and the session it belongs to.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {

    private String query;
    private RectangularBounds locationBias;
    private String country;
    private String sessionToken;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final FindAutocompletePredictionsRequest request = new FindAutocompletePredictionsRequest();

        public Builder setQuery(String query) {
            request.query = query;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            request.locationBias = locationBias;
            return this;
        }

        public Builder setCountry(String country) {
            request.country = country;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            request.sessionToken = sessionToken == null ? null : sessionToken.toString();
            return this;
        }

        /**
         * This returns the request being filled rather than a copy, so setters called after build
         * still change it.
         */
        public FindAutocompletePredictionsRequest build() {
            return request;
        }
    }
}
