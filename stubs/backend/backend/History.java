/*
 * Part of the backend replacement (see Backend): the driver's finished trips: the trip history in
 * pages, a trip's detail and a day's earnings. Trips live in the state's "trips", as Trips keeps
 * them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class History {

    /** Trips in one page of the history. */
    static final int PAGE_SIZE = 5;

    private final Backend backend;
    private final Accounts accounts;

    History(Backend backend) {
        this.backend = backend;
        accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("getTripHistory", this::getTripHistory);
        endpoints.put("getTripDetail", this::getTripDetail);
        endpoints.put("getDailyEarningDetail", this::getDailyEarningDetail);
    }

    /**
     * The driver's finished trips, newest first: completed ones and those cancelled after the
     * driver accepted them.
     */
    private List<JsonObject> finishedTrips(JsonObject driver) {
        List<JsonObject> finished = new ArrayList<>();
        for (JsonElement element : backend.state.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject();
            if (driver.get("_id").getAsString().equals(Backend.text(trip, "provider_id"))
                    && (trip.get("is_trip_completed").getAsInt() == 1 || (trip.get("is_trip_cancelled").getAsInt() == 1
                    && trip.get("is_provider_accepted").getAsInt() == 1))) {
                finished.add(trip);
            }
        }
        finished.sort(Comparator.comparing((JsonObject trip) -> Backend.text(trip, "user_create_time")).reversed());
        return finished;
    }

    /** The day (yyyy-MM-dd) of a trip's creation time. */
    private static String day(JsonObject trip) {
        return Backend.text(trip, "user_create_time").substring(0, 10);
    }

    /** A page (from 1) of the history, within start_date and end_date (yyyy-MM-dd, both included) when sent. */
    private JsonObject getTripHistory(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        String start = Backend.text(request, "start_date"), end = Backend.text(request, "end_date");
        List<JsonObject> trips = new ArrayList<>();
        for (JsonObject trip : finishedTrips(driver)) {
            if ((start == null || start.isEmpty() || day(trip).compareTo(start) >= 0)
                    && (end == null || end.isEmpty() || day(trip).compareTo(end) <= 0)) {
                trips.add(trip);
            }
        }
        int first = (request.get("page").getAsInt() - 1) * PAGE_SIZE;
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, first); i < Math.min(trips.size(), first + PAGE_SIZE); i++) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"_id", "unique_id", "unit", "total", "source_address",
                    "destination_address", "user_create_time"}) {
                row.add(key, trips.get(i).get(key));
            }
            page.add(row);
        }
        JsonObject answer = Backend.success();
        answer.add("trips", page);
        return answer;
    }

    /** The entry of the array stateKey whose _id is id. */
    private JsonObject byId(String stateKey, String id) {
        for (JsonElement entry : backend.state.getAsJsonArray(stateKey)) {
            if (entry.getAsJsonObject().get("_id").getAsString().equals(id)) return entry.getAsJsonObject();
        }
        return null;
    }

    /** A finished trip of the driver with its rider, its service and the driven path. */
    private JsonObject getTripDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        for (JsonObject trip : finishedTrips(driver)) {
            if (trip.get("_id").getAsString().equals(Backend.text(request, "trip_id"))) {
                JsonObject answer = Backend.success();
                answer.add("trip", trip.deepCopy());
                answer.add("user", byId("riders", Backend.text(trip, "user_id")).deepCopy());
                answer.add("tripservice", byId("trip_services", Backend.text(trip, "service_type_id")).deepCopy());
                answer.add("startTripToEndTripLocations", trip.get("startTripToEndTripLocations").deepCopy());
                return answer;
            }
        }
        return Backend.failure(Trips.TRIP_NOT_FOUND);
    }

    /** The driver's completed trips of the day date (yyyy-MM-dd) with the day's fares and earnings. */
    private JsonObject getDailyEarningDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonArray trips = new JsonArray();
        double total = 0, earnings = 0;
        for (JsonObject trip : finishedTrips(driver)) {
            if (trip.get("is_trip_completed").getAsInt() == 1 && day(trip).equals(Backend.text(request, "date"))) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"unique_id", "total", "provider_service_fees", "payment_mode"}) {
                    row.add(key, trip.get(key));
                }
                trips.add(row);
                total += trip.get("total").getAsDouble();
                earnings += trip.get("provider_service_fees").getAsDouble();
            }
        }
        JsonObject day = new JsonObject();
        day.addProperty("total", Math.round(total * 100) / 100.0);
        day.addProperty("total_provider_service_fees", Math.round(earnings * 100) / 100.0);
        JsonObject answer = Backend.success();
        answer.add("trips", trips);
        answer.add("provider_day_earning", day);
        return answer;
    }
}
