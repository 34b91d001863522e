/*
 * Part of the backend replacement (see Backend): trip requests and the trips they become, moved on
 * as the driver app asks; the three Google web calls (directions, distance matrix, geocode)
 * computed from the coordinates; and the socket.io server that tells the app of a trip changed on
 * the rider's side.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;

import app.util.AppConstants;

public class Trips {

    /** Error codes: 807 is the app's code for a cancelled trip. */
    static final int TRIP_NOT_FOUND = 801, WRONG_STATUS = 802, NOT_AT_DESTINATION = 803, NO_REASON = 805,
            TRIP_CANCELLED = 807, INVALID_RATING = 808, REQUEST_EXPIRED = 809;
    /** Seconds a driver has to answer a request. */
    static final int SECONDS_TO_RESPOND = 30;
    /** Metres from the destination within which a trip may end. */
    static final double DESTINATION_RADIUS = 500;
    /** Metres within which a point takes an address the backend knows. */
    static final double NEAR = 100;
    /** Speed the estimates assume, in metres per second (30 km/h). */
    static final double SPEED = 30 / 3.6;

    private static SocketIOServer socketServer;

    private final Backend backend;
    private final Accounts accounts;

    public Trips(Backend backend) {
        this.backend = backend;
        this.accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("createTripRequest", request -> {
            JsonObject answer = Backend.success();
            answer.addProperty("trip_id", createTripRequest(request));
            return answer;
        });
        endpoints.put("getTripsDetails", this::getTripsDetails);
        endpoints.put("getTripStatus", request -> tripAnswer(request, trip -> null));
        endpoints.put("respondTrip", this::respondTrip);
        endpoints.put("setTripStatus", request -> tripAnswer(request, trip -> setTripStatus(trip, request)));
        endpoints.put("setTripStopStatus", request -> tripAnswer(request, trip -> setTripStopStatus(trip, request)));
        endpoints.put("checkDestination", this::checkDestination);
        endpoints.put("completeTrip", this::completeTrip);
        endpoints.put("cancelTripByProvider", this::cancelTripByProvider);
        endpoints.put("callUserViaApp", request -> trip(Backend.text(request, "trip_id")) == null
                ? Backend.failure(TRIP_NOT_FOUND) : Backend.success());
        endpoints.put("giveRating", this::giveRating);
        endpoints.put("getTripPath", this::getTripPath);
        endpoints.put("setTripPath", this::setTripPath);
        endpoints.put("maps/api/directions/json", this::directions);
        endpoints.put("maps/api/distancematrix/json", this::distanceMatrix);
        endpoints.put("maps/api/geocode/json", this::geocode);
        startSocketServer();
    }

    /**
     * Creates a trip request for a driver, as the rider app would, and returns the trip id.
     * Request keys: provider_id, user_id (the first rider when left out), source_location and
     * destination_location ([lat, lng]; the destination may be left out), optional
     * trip_stop_addresses ([{location}]), payment_mode (1 cash, 0 card), service_type_id, is_toll,
     * is_fixed_fare with fixed_price, car_rental_id, trip_type. Addresses not sent come from the
     * geocode of the coordinates.
     */
    public String createTripRequest(JsonObject request) {
        JsonArray trips = backend.state.getAsJsonArray("trips");
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        JsonObject trip = new JsonObject();
        trip.addProperty("_id", id);
        trip.addProperty("unique_id", trips.size() + 1);
        trip.addProperty("provider_id", Backend.text(request, "provider_id"));
        trip.addProperty("user_id", request.has("user_id") ? Backend.text(request, "user_id")
                : Backend.text(backend.state.getAsJsonArray("riders").get(0).getAsJsonObject(), "_id"));
        trip.addProperty("service_type_id", request.has("service_type_id")
                ? Backend.text(request, "service_type_id") : "s1");
        for (String key : new String[]{"is_provider_status", "is_provider_accepted", "is_trip_cancelled",
                "is_trip_completed", "is_cancellation_fee", "is_user_rated", "is_trip_end", "is_min_fare_used"}) {
            trip.addProperty(key, 0);
        }
        trip.addProperty("trip_type", request.has("trip_type") ? request.get("trip_type").getAsInt() : 0);
        trip.addProperty("payment_mode", request.has("payment_mode") ? request.get("payment_mode").getAsInt() : 1);
        trip.addProperty("unit", 1);
        trip.addProperty("is_fixed_fare", request.has("is_fixed_fare") && request.get("is_fixed_fare").getAsBoolean());
        trip.addProperty("fixed_price", request.has("fixed_price") ? request.get("fixed_price").getAsDouble() : 0);
        trip.addProperty("is_toll", request.has("is_toll") && request.get("is_toll").getAsBoolean());
        trip.addProperty("is_favourite_provider", false);
        trip.addProperty("car_rental_id", request.has("car_rental_id") ? Backend.text(request, "car_rental_id") : "");
        JsonArray source = request.getAsJsonArray("source_location");
        trip.add("source_location", source.deepCopy());
        trip.addProperty("source_address", request.has("source_address") ? Backend.text(request, "source_address")
                : address(source));
        JsonArray destination = request.has("destination_location")
                ? request.getAsJsonArray("destination_location") : new JsonArray();
        trip.add("destination_location", destination.deepCopy());
        trip.addProperty("destination_address", request.has("destination_address")
                ? Backend.text(request, "destination_address") : destination.size() == 2 ? address(destination) : "");
        JsonArray stops = new JsonArray();
        if (request.has("trip_stop_addresses")) {
            for (JsonElement stop : request.getAsJsonArray("trip_stop_addresses")) {
                JsonObject planned = new JsonObject();
                JsonArray location = stop.getAsJsonObject().getAsJsonArray("location");
                planned.add("location", location.deepCopy());
                planned.addProperty("address", address(location));
                stops.add(planned);
            }
        }
        trip.add("trip_stop_addresses", stops);
        trip.add("actual_trip_stop_address", new JsonArray());
        trip.addProperty("total_time", 0.0);
        trip.addProperty("total_distance", 0.0);
        trip.addProperty("provider_service_fees", 0.0);
        trip.addProperty("total", 0.0);
        trip.addProperty("invoice_number", "");
        trip.addProperty("user_create_time", now());
        trip.addProperty("timezone", "UTC");
        trip.addProperty("schedule_start_time", request.has("schedule_start_time")
                ? Backend.text(request, "schedule_start_time") : "");
        trip.addProperty("created_millis", System.currentTimeMillis());
        trip.addProperty("googlePathStartLocationToPickUpLocation", "");
        trip.addProperty("googlePickUpLocationToDestinationLocation", "");
        trip.add("startTripToEndTripLocations", new JsonArray());
        trips.add(trip);
        return id;
    }

    /** The rider cancels the trip: the trip is marked cancelled and the app is told by the socket. */
    public void cancelTripByUser(String tripId) {
        JsonObject trip = trip(tripId);
        trip.addProperty("is_trip_cancelled", 1);
        trip.addProperty("cancel_reason", "user");
        emitTripUpdated(tripId);
    }

    /** Emits the trip-id event the app listens to: the trip was changed on the server's side. */
    public void emitTripUpdated(String tripId) {
        Map<String, Object> data = new HashMap<>();
        data.put("is_trip_updated", true);
        data.put("near_destination_trip_id", "");
        socketServer.getBroadcastOperations().sendEvent("'" + tripId + "'", data);
    }

    /** The stored trip with this id, or null. */
    public JsonObject trip(String tripId) {
        for (JsonElement trip : backend.state.getAsJsonArray("trips")) {
            if (trip.getAsJsonObject().get("_id").getAsString().equals(tripId)) return trip.getAsJsonObject();
        }
        return null;
    }

    /** The seeded entry of the array stateKey whose _id is id, or null. */
    private JsonObject byId(String stateKey, String id) {
        for (JsonElement entry : backend.state.getAsJsonArray(stateKey)) {
            if (entry.getAsJsonObject().get("_id").getAsString().equals(id)) return entry.getAsJsonObject();
        }
        return null;
    }

    /** Seconds the driver has left to answer a pending request. */
    private static int timeLeft(JsonObject trip) {
        long elapsed = (System.currentTimeMillis() - trip.get("created_millis").getAsLong()) / 1000;
        return (int) Math.max(0, SECONDS_TO_RESPOND - elapsed);
    }

    /** A trip the driver still has to do something with: a pending request or an unfinished trip. */
    private static boolean isActive(JsonObject trip) {
        if (trip.get("is_trip_cancelled").getAsInt() == 1 || trip.get("is_trip_completed").getAsInt() == 1) {
            return false;
        }
        return trip.get("is_provider_accepted").getAsInt() == 1 || timeLeft(trip) > 0;
    }

    private JsonObject getTripsDetails(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonArray details = new JsonArray();
        for (JsonElement element : backend.state.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject();
            if (driver.get("_id").getAsString().equals(Backend.text(trip, "provider_id")) && isActive(trip)) {
                JsonObject detail = new JsonObject();
                detail.add("trip_id", trip.get("_id"));
                detail.add("unique_id", trip.get("unique_id"));
                detail.addProperty("time_left_to_responds_trip", timeLeft(trip));
                details.add(detail);
            }
        }
        JsonObject answer = Backend.success();
        answer.add("trip_detail", details);
        return answer;
    }

    /**
     * The signed-in driver's trip of the request, or null; failure answers go to error[0].
     */
    private JsonObject driversTrip(JsonObject request, JsonObject[] error) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) {
            error[0] = Backend.failure(Accounts.INVALID_TOKEN);
            return null;
        }
        JsonObject trip = trip(Backend.text(request, "trip_id"));
        if (trip == null || !driver.get("_id").getAsString().equals(Backend.text(trip, "provider_id"))) {
            error[0] = Backend.failure(TRIP_NOT_FOUND);
            return null;
        }
        if (trip.get("is_trip_cancelled").getAsInt() == 1) {
            error[0] = Backend.failure(TRIP_CANCELLED);
            return null;
        }
        return trip;
    }

    /**
     * Applies change to the driver's trip (it answers an error code, or null when done) and
     * answers the trip status: the trip, its rider, its service and the wait time.
     */
    private JsonObject tripAnswer(JsonObject request, Function<JsonObject, Integer> change) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        Integer errorCode = change.apply(trip);
        if (errorCode != null) return Backend.failure(errorCode);
        JsonObject service = byId("trip_services", Backend.text(trip, "service_type_id"));
        JsonObject answer = Backend.success();
        answer.add("trip", trip.deepCopy());
        answer.add("user", byId("riders", Backend.text(trip, "user_id")).deepCopy());
        answer.add("tripservice", service.deepCopy());
        answer.addProperty("map_pin_image_url", "");
        answer.add("price_for_waiting_time", service.get("price_for_waiting_time"));
        int waitTime = 0;
        if (trip.has("arrived_millis")) {
            waitTime = (int) ((System.currentTimeMillis() - trip.get("arrived_millis").getAsLong()) / 1000)
                    - service.get("waiting_time_start_after_minute").getAsInt() * 60;
        }
        answer.addProperty("total_wait_time", waitTime);
        return answer;
    }

    private JsonObject respondTrip(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        if (trip.get("is_provider_accepted").getAsInt() == 1) return Backend.failure(WRONG_STATUS);
        int accepted = request.get("is_provider_accepted").getAsInt();
        if (accepted == 1 && timeLeft(trip) == 0) return Backend.failure(REQUEST_EXPIRED);
        if (accepted == 1) {
            trip.addProperty("is_provider_accepted", 1);
            trip.addProperty("is_provider_status", 1);
            trip.addProperty("accepted_time", now());
        } else {
            // The request leaves this driver; the rider side would look for another one.
            trip.addProperty("provider_id", "");
            trip.addProperty("is_request_timeout", request.has("is_request_timeout")
                    && request.get("is_request_timeout").getAsBoolean());
        }
        JsonObject answer = Backend.success();
        answer.addProperty("is_provider_accepted", accepted);
        return answer;
    }

    /** Records a fix of the driver: while the trip runs it becomes part of the driven path. */
    private static void recordPosition(JsonObject trip, JsonObject request) {
        if (!request.has("latitude") || !request.has("longitude")) return;
        JsonArray position = point(request.get("latitude").getAsDouble(), request.get("longitude").getAsDouble());
        trip.add("provider_location", position);
        if (trip.get("is_provider_status").getAsInt() == 6) {
            trip.getAsJsonArray("startTripToEndTripLocations").add(position);
        }
    }

    /**
     * Moves the trip on: 1 -> 2 coming, 2 -> 4 arrived, 4 -> 6 started; 6 again leaves a reached
     * stop. Starting a trip with stops, and leaving a stop, opens the next actual stop entry.
     */
    private Integer setTripStatus(JsonObject trip, JsonObject request) {
        int current = trip.get("is_provider_status").getAsInt();
        int status = request.get("is_provider_status").getAsInt();
        JsonArray planned = trip.getAsJsonArray("trip_stop_addresses");
        JsonArray actual = trip.getAsJsonArray("actual_trip_stop_address");
        boolean leavingStop = current == 6 && status == 6 && actual.size() > 0 && actual.size() <= planned.size()
                && actual.get(actual.size() - 1).getAsJsonObject().has("arrived_time");
        boolean next = (current == 1 && status == 2) || (current == 2 && status == 4) || (current == 4 && status == 6);
        if (trip.get("is_provider_accepted").getAsInt() != 1 || !(next || leavingStop)) return WRONG_STATUS;
        trip.addProperty("is_provider_status", status);
        if (status == 4) {
            trip.addProperty("arrived_millis", System.currentTimeMillis());
        }
        if (status == 6 && current == 4) {
            trip.addProperty("start_millis", System.currentTimeMillis());
        }
        recordPosition(trip, request);
        if (status == 6 && planned.size() > 0) {
            JsonObject entry = new JsonObject();
            entry.addProperty("address", "");
            entry.add("location", new JsonArray());
            actual.add(entry);
        }
        return null;
    }

    /** The driver reached the stop of the open actual entry: its address, position and time. */
    private Integer setTripStopStatus(JsonObject trip, JsonObject request) {
        JsonArray actual = trip.getAsJsonArray("actual_trip_stop_address");
        if (trip.get("is_provider_status").getAsInt() != 6 || actual.size() == 0) return WRONG_STATUS;
        JsonObject entry = actual.get(actual.size() - 1).getAsJsonObject();
        if (entry.has("arrived_time")) return WRONG_STATUS;
        recordPosition(trip, request);
        entry.addProperty("address", Backend.text(request, "address"));
        if (request.has("latitude") && request.has("longitude")) {
            entry.add("location", point(request.get("latitude").getAsDouble(), request.get("longitude").getAsDouble()));
        }
        entry.addProperty("arrived_time", now());
        return null;
    }

    /** The trip may end when it runs, every stop is done and the driver is near the destination. */
    private JsonObject checkDestination(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        int stops = trip.getAsJsonArray("trip_stop_addresses").size();
        if (trip.get("is_provider_status").getAsInt() != 6
                || (stops > 0 && trip.getAsJsonArray("actual_trip_stop_address").size() != stops + 1)) {
            return Backend.failure(WRONG_STATUS);
        }
        JsonArray destination = trip.getAsJsonArray("destination_location");
        if (destination.size() == 2 && metres(destination, point(request.get("latitude").getAsDouble(),
                request.get("longitude").getAsDouble())) > DESTINATION_RADIUS) {
            return Backend.failure(NOT_AT_DESTINATION);
        }
        return Backend.success();
    }

    /**
     * Ends the trip: the driven path (the app's recorded locations when it sends them, else the
     * fixes recorded here, then the end point) gives the distance, the start time the minutes, and
     * the service's prices the fare. The stops kept are those the driver reached.
     */
    private JsonObject completeTrip(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        if (trip.get("is_provider_status").getAsInt() != 6) return Backend.failure(WRONG_STATUS);
        JsonArray path = trip.getAsJsonArray("startTripToEndTripLocations");
        if (request.has("location") && request.getAsJsonArray("location").size() > 0) {
            path = new JsonArray();
            for (JsonElement location : request.getAsJsonArray("location")) {
                JsonArray fix = location.getAsJsonArray();
                path.add(point(fix.get(0).getAsDouble(), fix.get(1).getAsDouble()));
            }
            trip.add("startTripToEndTripLocations", path);
        }
        path.add(point(request.get("latitude").getAsDouble(), request.get("longitude").getAsDouble()));
        double metres = 0;
        JsonArray previous = trip.getAsJsonArray("source_location");
        for (JsonElement fix : path) {
            metres += metres(previous, fix.getAsJsonArray());
            previous = fix.getAsJsonArray();
        }
        double distance = metres / (trip.get("unit").getAsInt() == 1 ? 1000 : 1609.344);
        double minutes = (System.currentTimeMillis() - trip.get("start_millis").getAsLong()) / 60000.0;
        JsonObject service = byId("trip_services", Backend.text(trip, "service_type_id"));
        double toll = request.has("toll_amount") ? request.get("toll_amount").getAsDouble() : 0;
        double total;
        if (trip.get("is_fixed_fare").getAsBoolean()) {
            total = trip.get("fixed_price").getAsDouble();
        } else {
            total = service.get("base_price").getAsDouble()
                    + Math.max(0, distance - service.get("base_price_distance").getAsDouble())
                    * service.get("price_per_unit_distance").getAsDouble()
                    + Math.max(0, minutes - service.get("base_price_time").getAsDouble())
                    * service.get("price_for_total_time").getAsDouble();
            if (total < service.get("min_fare").getAsDouble()) {
                total = service.get("min_fare").getAsDouble();
                trip.addProperty("is_min_fare_used", 1);
            }
        }
        total = Math.round((total + toll) * 100) / 100.0;
        trip.addProperty("toll_amount", toll);
        trip.addProperty("total_distance", Math.round(distance * 100) / 100.0);
        trip.addProperty("total_time", Math.round(minutes * 100) / 100.0);
        trip.addProperty("total", total);
        trip.addProperty("provider_service_fees",
                Math.round(total * service.get("provider_profit").getAsDouble()) / 100.0);
        JsonArray reached = new JsonArray();
        for (JsonElement stop : trip.getAsJsonArray("actual_trip_stop_address")) {
            if (stop.getAsJsonObject().has("arrived_time")) reached.add(stop);
        }
        trip.add("actual_trip_stop_address", reached);
        trip.addProperty("destination_address", Backend.text(request, "destination_address"));
        trip.add("destination_location", point(request.get("latitude").getAsDouble(), request.get("longitude").getAsDouble()));
        trip.addProperty("invoice_number", "INV" + trip.get("unique_id").getAsInt());
        trip.addProperty("is_provider_status", 9);
        trip.addProperty("is_trip_end", 1);
        trip.addProperty("is_trip_completed", 1);
        return Backend.success();
    }

    private JsonObject cancelTripByProvider(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        String reason = Backend.text(request, "cancel_reason");
        if (reason == null || reason.trim().isEmpty()) return Backend.failure(NO_REASON);
        if (trip.get("is_provider_status").getAsInt() >= 6) return Backend.failure(WRONG_STATUS);
        trip.addProperty("is_trip_cancelled", 1);
        trip.addProperty("cancel_reason", reason);
        return Backend.success();
    }

    /** The driver rates the rider of a completed trip: the rider's rate becomes the average. */
    private JsonObject giveRating(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject trip = trip(Backend.text(request, "trip_id"));
        if (trip == null || !driver.get("_id").getAsString().equals(Backend.text(trip, "provider_id"))
                || trip.get("is_trip_completed").getAsInt() != 1) {
            return Backend.failure(TRIP_NOT_FOUND);
        }
        double rating = request.has("rating") ? request.get("rating").getAsDouble() : 0;
        if (rating < 1 || rating > 5 || trip.get("is_user_rated").getAsInt() == 1) return Backend.failure(INVALID_RATING);
        JsonObject rider = byId("riders", Backend.text(trip, "user_id"));
        int count = rider.get("rate_count").getAsInt();
        rider.addProperty("rate", (rider.get("rate").getAsDouble() * count + rating) / (count + 1));
        rider.addProperty("rate_count", count + 1);
        trip.addProperty("is_user_rated", 1);
        trip.addProperty("provider_review", Backend.text(request, "review"));
        return Backend.success();
    }

    private JsonObject getTripPath(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        JsonObject location = new JsonObject();
        for (String key : new String[]{"googlePathStartLocationToPickUpLocation",
                "googlePickUpLocationToDestinationLocation", "startTripToEndTripLocations"}) {
            location.add(key, trip.get(key).deepCopy());
        }
        JsonObject answer = Backend.success();
        answer.add("triplocation", location);
        return answer;
    }

    private JsonObject setTripPath(JsonObject request) {
        JsonObject[] error = new JsonObject[1];
        JsonObject trip = driversTrip(request, error);
        if (trip == null) return error[0];
        for (String key : new String[]{"googlePathStartLocationToPickUpLocation",
                "googlePickUpLocationToDestinationLocation"}) {
            if (request.has(key)) trip.addProperty(key, Backend.text(request, key));
        }
        return Backend.success();
    }

    /** Directions as a straight drive from origin to destination: one route, one leg, one step. */
    private JsonObject directions(JsonObject request) {
        // Unlike the Google Directions API, which follows the road network and splits a route into
        // many steps, this answer is always one route with one leg and one straight step from
        // origin to destination. Its polyline holds just those two points, its duration assumes
        // the fixed SPEED, and it has no overview_polyline or bounds.
        JsonArray origin = parsePoint(Backend.text(request, "origin"));
        JsonArray destination = parsePoint(Backend.text(request, "destination"));
        JsonObject answer = new JsonObject();
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.add("routes", new JsonArray());
            return answer;
        }
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(origin, destination));
        JsonObject step = leg(origin, destination);
        step.add("polyline", polyline);
        JsonArray steps = new JsonArray();
        steps.add(step);
        JsonObject leg = leg(origin, destination);
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return answer;
    }

    /** Start, end, distance and duration of a straight drive. */
    private static JsonObject leg(JsonArray origin, JsonArray destination) {
        JsonObject leg = distanceAndDuration(origin, destination);
        leg.add("start_location", latLng(origin));
        leg.add("end_location", latLng(destination));
        return leg;
    }

    private JsonObject distanceMatrix(JsonObject request) {
        // Google's Distance Matrix takes several origins and destinations separated by "|", and
        // takes addresses as well as coordinates. This stub reads only one "lat,lng" pair for
        // each, so anything else gets INVALID_REQUEST, and the answer always has one row holding
        // one element.
        JsonArray origin = parsePoint(Backend.text(request, "origins"));
        JsonArray destination = parsePoint(Backend.text(request, "destinations"));
        JsonObject answer = new JsonObject();
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        JsonObject element = distanceAndDuration(origin, destination);
        element.addProperty("status", "OK");
        JsonArray elements = new JsonArray();
        elements.add(element);
        JsonObject row = new JsonObject();
        row.add("elements", elements);
        JsonArray rows = new JsonArray();
        rows.add(row);
        answer.addProperty("status", "OK");
        answer.add("rows", rows);
        return answer;
    }

    /** Reverse geocode: the address the backend knows for the point, else one made of its coordinates. */
    private JsonObject geocode(JsonObject request) {
        // Google's reverse geocoding answers several results, each with address_components,
        // place_id and types. This stub gives at most one result with only formatted_address and
        // geometry.location. A readable point far from every known address still gets OK, with its
        // coordinates as the address, so ZERO_RESULTS comes only from a latlng that cannot be
        // parsed.
        JsonArray location = parsePoint(Backend.text(request, "latlng"));
        String address = location == null ? "" : address(location);
        JsonArray results = new JsonArray();
        if (!address.isEmpty()) {
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", address);
            JsonObject geometry = new JsonObject();
            geometry.add("location", latLng(location));
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", address.isEmpty() ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer;
    }

    /**
     * The known address nearest to location within NEAR metres (the places, then the trips'
     * pickup, destination and stop addresses, the later one on a tie); else the coordinates.
     */
    private String address(JsonArray location) {
        JsonArray known = new JsonArray();
        for (JsonElement element : backend.state.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            known.add(known(point(place.get("lat").getAsDouble(), place.get("lng").getAsDouble()), Backend.text(place, "address")));
        }
        for (JsonElement element : backend.state.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject();
            known.add(known(trip.getAsJsonArray("source_location"), Backend.text(trip, "source_address")));
            known.add(known(trip.getAsJsonArray("destination_location"), Backend.text(trip, "destination_address")));
            known.addAll(trip.getAsJsonArray("trip_stop_addresses"));
        }
        String nearest = String.format(Locale.US, "%.5f, %.5f", location.get(0).getAsDouble(), location.get(1).getAsDouble());
        double best = NEAR;
        for (JsonElement element : known) {
            JsonArray at = element.getAsJsonObject().getAsJsonArray("location");
            String address = Backend.text(element.getAsJsonObject(), "address");
            if (at.size() == 2 && address != null && !address.isEmpty() && metres(location, at) <= best) {
                best = metres(location, at);
                nearest = address;
            }
        }
        return nearest;
    }

    private static JsonObject known(JsonArray location, String address) {
        JsonObject known = new JsonObject();
        known.add("location", location);
        known.addProperty("address", address);
        return known;
    }

    private static JsonObject distanceAndDuration(JsonArray origin, JsonArray destination) {
        // Distance is the straight great-circle line, not a driven route, and duration is that
        // distance at SPEED. For example, 1000 m gives a distance value of 1000 with text "1.0
        // km", and 1000 / (30 / 3.6) = 120 s, which is the text "2 mins".
        double metres = metres(origin, destination);
        JsonObject distance = new JsonObject();
        distance.addProperty("value", Math.round(metres));
        distance.addProperty("text", String.format(Locale.US, "%.1f km", metres / 1000));
        JsonObject duration = new JsonObject();
        duration.addProperty("value", Math.round(metres / SPEED));
        duration.addProperty("text", String.format(Locale.US, "%d mins", Math.round(metres / SPEED / 60)));
        JsonObject answer = new JsonObject();
        answer.add("distance", distance);
        answer.add("duration", duration);
        return answer;
    }

    /** Great-circle distance in metres between two [lat, lng] points. */
    static double metres(JsonArray from, JsonArray to) {
        double lat1 = Math.toRadians(from.get(0).getAsDouble()), lat2 = Math.toRadians(to.get(0).getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(to.get(1).getAsDouble() - from.get(1).getAsDouble());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline format for the given [lat, lng] points. */
    static String encode(JsonArray... points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JsonArray point : points) {
            long lat = Math.round(point.get(0).getAsDouble() * 1e5), lng = Math.round(point.get(1).getAsDouble() * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }

    static JsonArray point(double latitude, double longitude) {
        JsonArray point = new JsonArray();
        point.add(latitude);
        point.add(longitude);
        return point;
    }

    /** "lat,lng" as [lat, lng], or null. */
    private static JsonArray parsePoint(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? point(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject latLng(JsonArray point) {
        JsonObject latLng = new JsonObject();
        latLng.add("lat", point.get(0));
        latLng.add("lng", point.get(1));
        return latLng;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Starts the socket.io server once, on the port of AppConstants.SOCKET_URL. */
    private static synchronized void startSocketServer() {
        if (socketServer != null) return;
        Configuration configuration = new Configuration();
        configuration.setHostname("localhost");
        configuration.setPort(URI.create(AppConstants.SOCKET_URL).getPort());
        socketServer = new SocketIOServer(configuration) {
            @Override
            protected void applyConnectionOptions(ServerBootstrap bootstrap) {
                super.applyConnectionOptions(bootstrap);
                // a run right after another may find the port's old connections still closing
                bootstrap.option(ChannelOption.SO_REUSEADDR, true);
            }
        };
        socketServer.start();
    }
}
