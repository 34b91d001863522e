/*
 * Stand-in for the device's geocoding service (Robolectric's Geocoder finds no address): a
 * Robolectric shadow of android.location.Geocoder that reverse geocodes a point to the nearest
 * place of the backend replacement (places/nearest). Registered in robolectric.properties.
 */
package backend;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.AppConstants;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * Ignores maxResults and always returns exactly one address, unlike Android's Geocoder, which
     * returns at most maxResults and throws IllegalArgumentException for a latitude or longitude
     * out of range.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        JsonObject request = new JsonObject();
        request.addProperty("latitude", latitude);
        request.addProperty("longitude", longitude);
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.BASE_URL + "places/nearest").openConnection();
        connection.setDoOutput(true);
        try (Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write(request.toString());
        }
        JsonObject place;
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            place = JsonParser.parseReader(in).getAsJsonObject().get("place").getAsJsonObject();
        }
        Address address = new Address(Locale.US);
        address.setAddressLine(0, Backend.text(place, "address"));
        address.setCountryName(Backend.text(place, "country"));
        address.setLatitude(place.get("lat").getAsDouble());
        address.setLongitude(place.get("lng").getAsDouble());
        return Collections.singletonList(address);
    }
}
