/*
 * Part of the backend replacement (see Backend): the driver's profile with the phone check by a
 * one-time code, the account's deletion, the driver's and the vehicle's documents, the vehicle and
 * the payout bank details. Uploaded pictures are the paths Backend stored them under.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

class Profile {

    /** Error codes: the phone belongs to another driver; a document lacks a picture, code or valid expiry; no such document or vehicle. */
    static final int PHONE_IN_USE = 413, DOCUMENT_INCOMPLETE = 417, NOT_FOUND = 418;
    /** Message code of saved bank details. */
    private static final String BANK_DETAIL_ADDED = "18";

    private final Backend backend;
    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();

    Profile(Backend backend) {
        this.backend = backend;
        accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("getCountries", this::getCountries);
        endpoints.put("getVerificationOtp", this::getVerificationOtp);
        endpoints.put("updateProviderProfile", this::updateProviderProfile);
        endpoints.put("deleteProvider", this::deleteProvider);
        endpoints.put("getDocuments", this::getDocuments);
        endpoints.put("uploadDocument", this::uploadDocument);
        endpoints.put("getBankDetail", this::getBankDetail);
        endpoints.put("addBankDetail", this::addBankDetail);
        endpoints.put("deleteBankDetail", this::deleteBankDetail);
        endpoints.put("getVehicleDetail", this::getVehicleDetail);
        endpoints.put("addVehicle", this::addVehicle);
        endpoints.put("updateVehicleDetail", this::updateVehicleDetail);
        endpoints.put("uploadVehicleDocument", this::uploadVehicleDocument);
    }

    private JsonObject getCountries(JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.add("country", backend.state.getAsJsonArray("countries").deepCopy());
        return answer;
    }

    /** Sends a new code by SMS (to the outbox state "sms", by country code and phone). */
    private JsonObject getVerificationOtp(JsonObject request) {
        String phone = Backend.text(request, "country_phone_code") + Backend.text(request, "phone");
        if (driverWithPhone(phone) != null) return Backend.failure(PHONE_IN_USE);
        // No SMS goes out: the code is only stored under the full phone number in the state's
        // "sms" object and returned in the answer as otpForSMS. An SMS service would send it to
        // the phone instead of handing it back to the caller.
        String otp = String.format("%06d", random.nextInt(1_000_000));
        if (!backend.state.has("sms")) backend.state.add("sms", new JsonObject());
        backend.state.getAsJsonObject("sms").addProperty(phone, otp);
        JsonObject answer = Backend.success();
        answer.addProperty("otpForSMS", otp);
        return answer;
    }

    private JsonObject driverWithPhone(String phone) {
        for (JsonElement driver : backend.state.getAsJsonArray("drivers")) {
            JsonObject other = driver.getAsJsonObject();
            if (phone.equals(Backend.text(other, "country_phone_code") + Backend.text(other, "phone"))) return other;
        }
        return null;
    }

    /** Whether the request confirms the account: its password, or for a social account its id. */
    private static boolean confirms(JsonObject driver, String password, String socialId) {
        return "manual".equals(Backend.text(driver, "login_by"))
                ? Backend.text(driver, "password").equals(password)
                : Backend.text(driver, "social_unique_id").equals(socialId);
    }

    private JsonObject updateProviderProfile(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        if ("manual".equals(Backend.text(driver, "login_by")) && !confirms(driver, Backend.text(request, "old_password"), null)) {
            return Backend.failure(Accounts.WRONG_PASSWORD);
        }
        JsonObject phoneOwner = driverWithPhone(Backend.text(request, "country_phone_code") + Backend.text(request, "phone"));
        if (phoneOwner != null && phoneOwner != driver) return Backend.failure(PHONE_IN_USE);
        for (String key : new String[]{"first_name", "last_name", "phone", "country_phone_code", "address", "bio", "zipcode"}) {
            driver.addProperty(key, Backend.text(request, key));
        }
        String newPassword = Backend.text(request, "new_password");
        if (newPassword != null && !newPassword.isEmpty()) driver.addProperty("password", newPassword);
        if (request.has("pictureData")) driver.addProperty("picture", Backend.text(request, "pictureData"));
        JsonObject detail = driver.deepCopy();
        detail.remove("password");
        JsonObject answer = Backend.success();
        answer.add("provider_detail", detail);
        return answer;
    }

    private JsonObject deleteProvider(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        if (!confirms(driver, Backend.text(request, "password"), Backend.text(request, "social_id"))) {
            return Backend.failure(Accounts.WRONG_PASSWORD);
        }
        backend.state.getAsJsonArray("drivers").remove(driver);
        return Backend.success();
    }

    /** A document of this type with what was uploaded for it (null: nothing yet). */
    private static JsonObject document(JsonObject type, JsonObject upload) {
        JsonObject document = type.deepCopy();
        document.addProperty("is_uploaded", upload == null ? 0 : 1);
        for (String key : new String[]{"document_picture", "expired_date", "unique_code"}) {
            document.addProperty(key, upload == null ? "" : Backend.text(upload, key));
        }
        return document;
    }

    /** The documents of these types (uploads by type id). */
    private static JsonArray documents(JsonArray types, JsonObject uploads) {
        JsonArray documents = new JsonArray();
        for (JsonElement type : types) {
            documents.add(document(type.getAsJsonObject(), uploads.getAsJsonObject(Backend.text(type.getAsJsonObject(), "_id"))));
        }
        return documents;
    }

    /**
     * Stores an upload for a document of these types in uploads, and answers the document; an
     * upload lacking its picture, unique code or future expiry (when the type asks for them) fails.
     */
    private static JsonObject upload(JsonObject request, JsonArray types, JsonObject uploads) {
        String typeId = Backend.text(request, "document_id");
        JsonObject type = null;
        for (JsonElement each : types) {
            if (typeId != null && typeId.equals(Backend.text(each.getAsJsonObject(), "_id"))) type = each.getAsJsonObject();
        }
        if (type == null) return Backend.failure(NOT_FOUND);
        JsonObject upload = uploads.has(typeId) ? uploads.getAsJsonObject(typeId) : new JsonObject();
        String picture = request.has("pictureData") ? Backend.text(request, "pictureData") : Backend.text(upload, "document_picture");
        String code = Backend.text(request, "unique_code");
        String expiry = Backend.text(request, "expired_date");
        if (picture == null || picture.isEmpty()
                || (type.get("is_unique_code").getAsBoolean() && (code == null || code.trim().isEmpty()))
                || (type.get("is_expired_date").getAsBoolean() && !isFuture(expiry))) {
            return Backend.failure(DOCUMENT_INCOMPLETE);
        }
        upload.addProperty("document_picture", picture);
        upload.addProperty("unique_code", code == null ? "" : code);
        upload.addProperty("expired_date", expiry == null ? "" : expiry);
        uploads.add(typeId, upload);
        JsonObject answer = document(type, upload);
        answer.addProperty("success", true);
        return answer;
    }

    private static boolean isFuture(String time) {
        try {
            return time != null && Instant.parse(time).isAfter(Instant.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** The driver's uploads by document type id, kept in the state "documents" by driver id. */
    private JsonObject uploadsOf(JsonObject driver) {
        JsonObject all = backend.state.getAsJsonObject("documents");
        String id = Backend.text(driver, "_id");
        if (!all.has(id)) all.add(id, new JsonObject());
        return all.getAsJsonObject(id);
    }

    private JsonObject getDocuments(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject answer = Backend.success();
        answer.add("documents", documents(backend.state.getAsJsonArray("document_types"), uploadsOf(driver)));
        return answer;
    }

    /** An upload; once every mandatory document (option 1) is uploaded, the driver's documents are done. */
    private JsonObject uploadDocument(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonArray types = backend.state.getAsJsonArray("document_types");
        JsonObject answer = upload(request, types, uploadsOf(driver));
        if (!answer.get("success").getAsBoolean()) return answer;
        int done = 1;
        for (JsonElement document : documents(types, uploadsOf(driver))) {
            JsonObject each = document.getAsJsonObject();
            if (each.get("option").getAsInt() == 1 && each.get("is_uploaded").getAsInt() == 0) done = 0;
        }
        driver.addProperty("is_document_uploaded", done);
        answer.addProperty("is_document_uploaded", done);
        return answer;
    }

    private JsonObject getBankDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", driver.has("bank_detail"));
        answer.add("payment_gateway_type", backend.state.get("payment_gateway_type"));
        if (driver.has("bank_detail")) {
            JsonObject bank = driver.getAsJsonObject("bank_detail").deepCopy();
            String number = Backend.text(bank, "account_number");
            // only the last four digits leave the server
            bank.addProperty("account_number", number.substring(Math.max(0, number.length() - 4)));
            answer.add("bankdetails", bank);
        }
        return answer;
    }

    /** Gateway 10 (Stripe) needs the three photos of the holder's ID; the others take a bank code. */
    private JsonObject addBankDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        if (!confirms(driver, Backend.text(request, "password"), Backend.text(request, "social_unique_id"))) {
            return Backend.failure(Accounts.WRONG_PASSWORD);
        }
        if (backend.state.get("payment_gateway_type").getAsInt() == 10
                && !(request.has("front") && request.has("back") && request.has("additional"))) {
            JsonObject answer = Backend.failure(DOCUMENT_INCOMPLETE);
            answer.addProperty("stripe_error", "The front and back of a photo ID and an additional document are required.");
            return answer;
        }
        JsonObject bank = request.deepCopy();
        for (String key : new String[]{"password", "social_unique_id", "token", "provider_id"}) bank.remove(key);
        driver.add("bank_detail", bank);
        JsonObject answer = Backend.success();
        answer.addProperty("message", BANK_DETAIL_ADDED);
        return answer;
    }

    private JsonObject deleteBankDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        if (!confirms(driver, Backend.text(request, "password"), Backend.text(request, "social_unique_id"))) {
            return Backend.failure(Accounts.WRONG_PASSWORD);
        }
        if (driver.remove("bank_detail") == null) return Backend.failure(NOT_FOUND);
        return Backend.success();
    }

    /** The signed-in driver's vehicle the request names, or null. */
    private JsonObject vehicleOf(JsonObject driver, JsonObject request) {
        for (JsonElement vehicle : backend.state.getAsJsonArray("vehicles")) {
            JsonObject each = vehicle.getAsJsonObject();
            if (Backend.text(each, "_id").equals(Backend.text(request, "vehicle_id"))
                    && Backend.text(each, "provider_id").equals(Backend.text(driver, "_id"))) return each;
        }
        return null;
    }

    /** A vehicle's detail and its documents, as getVehicleDetail and addVehicle answer. */
    private JsonObject vehicleAnswer(JsonObject vehicle) {
        JsonObject detail = vehicle.deepCopy();
        detail.remove("provider_id");
        detail.remove("documents");
        JsonObject answer = Backend.success();
        answer.add("vehicle_detail", detail);
        answer.add("document_list", documents(backend.state.getAsJsonArray("vehicle_document_types"), vehicle.getAsJsonObject("documents")));
        return answer;
    }

    private static void setVehicleFields(JsonObject vehicle, JsonObject request) {
        vehicle.addProperty("name", Backend.text(request, "vehicle_name"));
        for (String key : new String[]{"model", "plate_no", "color", "passing_year"}) {
            vehicle.addProperty(key, Backend.text(request, key));
        }
        vehicle.add("accessibility", request.has("accessibility") ? request.getAsJsonArray("accessibility") : new JsonArray());
    }

    private JsonObject getVehicleDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject vehicle = vehicleOf(driver, request);
        return vehicle == null ? Backend.failure(NOT_FOUND) : vehicleAnswer(vehicle);
    }

    /** A new vehicle, of no service type yet, becomes the driver's vehicle. */
    private JsonObject addVehicle(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("_id", "v-" + UUID.randomUUID());
        vehicle.addProperty("provider_id", Backend.text(driver, "_id"));
        vehicle.addProperty("service_type", "");
        vehicle.addProperty("type_image_url", "");
        vehicle.add("documents", new JsonObject());
        setVehicleFields(vehicle, request);
        backend.state.getAsJsonArray("vehicles").add(vehicle);
        driver.addProperty("vehicle_id", Backend.text(vehicle, "_id"));
        return vehicleAnswer(vehicle);
    }

    private JsonObject updateVehicleDetail(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject vehicle = vehicleOf(driver, request);
        if (vehicle == null) return Backend.failure(NOT_FOUND);
        setVehicleFields(vehicle, request);
        return Backend.success();
    }

    private JsonObject uploadVehicleDocument(JsonObject request) {
        JsonObject driver = accounts.signedIn(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject vehicle = vehicleOf(driver, request);
        if (vehicle == null) return Backend.failure(NOT_FOUND);
        JsonObject document = upload(request, backend.state.getAsJsonArray("vehicle_document_types"), vehicle.getAsJsonObject("documents"));
        if (!document.get("success").getAsBoolean()) return document;
        JsonObject answer = Backend.success();
        answer.add("documents", document);
        return answer;
    }
}
