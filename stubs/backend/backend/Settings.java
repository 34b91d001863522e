/*
 * Part of the backend replacement (see Backend): the driver's settings (spoken languages, going
 * home, home address) and the place data that the Places stand-in and the device's geocoder ask.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

class Settings {

    /** Autocomplete answers at most this many places, as Google's does. */
    private static final int MAX_PREDICTIONS = 5;

    private final Backend backend;
    private final Accounts accounts;

    Settings(Backend backend) {
        this.backend = backend;
        accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("getLanguages", this::getLanguages);
        endpoints.put("toggleGoHome", this::toggleGoHome);
        endpoints.put("updateProviderSetting", this::updateProviderSetting);
        endpoints.put("places/autocomplete", this::autocomplete);
        endpoints.put("places/fetch", this::fetchPlace);
        endpoints.put("places/nearest", this::nearestPlace);
    }

    private JsonObject getLanguages(JsonObject request) {
        JsonObject answer = Backend.success();
        answer.add("languages", backend.state.getAsJsonArray("languages").deepCopy());
        return answer;
    }

    private JsonObject toggleGoHome(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        driver.addProperty("is_go_home", request.get("is_go_home").getAsInt());
        return Backend.success();
    }

    /** Either the spoken languages or the home address with its [latitude, longitude]. */
    private JsonObject updateProviderSetting(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        if (request.has("languages")) {
            driver.add("languages", request.getAsJsonArray("languages"));
        } else {
            driver.addProperty("home_address", Backend.text(request, "address"));
            driver.add("home_location", request.getAsJsonArray("address_location"));
            // a home address turns going home on, as the app does on its side
            driver.addProperty("is_go_home", 1);
        }
        return Backend.success();
    }

    /**
     * The places whose address holds every word typed, in the country asked for (any when none),
     * nearest to the centre of the preferred area first.
     */
    private JsonObject autocomplete(JsonObject request) {
        String[] words = Backend.text(request, "query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        String country = Backend.text(request, "country");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : backend.state.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            String address = Backend.text(place, "address").toLowerCase(Locale.ROOT);
            boolean matches = country == null || country.isEmpty() || country.equalsIgnoreCase(Backend.text(place, "country"));
            for (String word : words) matches &= address.contains(word);
            if (matches) found.add(place);
        }
        JsonObject bias = request.getAsJsonObject("locationBias");
        if (bias != null) {
            JsonObject southwest = bias.getAsJsonObject("southwest"), northeast = bias.getAsJsonObject("northeast");
            double latitude = (southwest.get("latitude").getAsDouble() + northeast.get("latitude").getAsDouble()) / 2;
            double longitude = (southwest.get("longitude").getAsDouble() + northeast.get("longitude").getAsDouble()) / 2;
            found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        }
        JsonArray predictions = new JsonArray();
        for (JsonObject place : found.subList(0, Math.min(MAX_PREDICTIONS, found.size()))) {
            JsonObject prediction = new JsonObject();
            prediction.add("placeId", place.get("place_id"));
            prediction.add("fullText", place.get("address"));
            predictions.add(prediction);
        }
        JsonObject answer = Backend.success();
        answer.add("autocompletePredictions", predictions);
        return answer;
    }

    /** The place with the fields asked for. */
    private JsonObject fetchPlace(JsonObject request) {
        String placeId = Backend.text(request, "placeId");
        for (JsonElement element : backend.state.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            if (!Backend.text(place, "place_id").equals(placeId)) continue;
            JsonObject fetched = new JsonObject();
            for (JsonElement field : request.getAsJsonArray("placeFields")) {
                if ("LAT_LNG".equals(field.getAsString())) {
                    JsonObject latLng = new JsonObject();
                    latLng.add("latitude", place.get("lat"));
                    latLng.add("longitude", place.get("lng"));
                    fetched.add("latLng", latLng);
                }
            }
            JsonObject answer = Backend.success();
            answer.add("place", fetched);
            return answer;
        }
        return Backend.failure(404);
    }

    /** The place nearest to a point: the device's reverse geocoding. */
    private JsonObject nearestPlace(JsonObject request) {
        double latitude = request.get("latitude").getAsDouble(), longitude = request.get("longitude").getAsDouble();
        JsonObject nearest = null;
        for (JsonElement element : backend.state.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) nearest = place;
        }
        JsonObject answer = Backend.success();
        answer.add("place", nearest);
        return answer;
    }

    /** Squared distance in degrees, longitude shrunk by the latitude: enough to order places. */
    private static double distance(JsonObject place, double latitude, double longitude) {
        double dLat = place.get("lat").getAsDouble() - latitude;
        double dLng = (place.get("lng").getAsDouble() - longitude) * Math.cos(Math.toRadians(latitude));
        return dLat * dLat + dLng * dLng;
    }
}
