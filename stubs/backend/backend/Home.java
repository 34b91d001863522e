/*
 * Part of the backend replacement (see Backend): what the home screen sends besides the trips:
 * the driver's position uploads.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

class Home {

    private final Accounts accounts;

    Home(Backend backend) {
        accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("updateLocation", this::updateLocation);
    }

    /** The signed-in driver's position becomes the driver's location, [latitude, longitude]. */
    private JsonObject updateLocation(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonArray location = new JsonArray();
        location.add(request.get("latitude").getAsDouble());
        location.add(request.get("longitude").getAsDouble());
        driver.add("location", location);
        return Backend.success();
    }
}
