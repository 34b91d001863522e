/*
 * Part of the backend replacement (see Backend): app settings, language packs and the drivers'
 * accounts, with the registration page and the mails of new passwords.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import app.util.AppConstants;

class Accounts {

    /** Error codes the app has texts for. */
    static final int INVALID_TOKEN = 451, WRONG_PASSWORD = 416, UNKNOWN_EMAIL = 415, INVALID_REFERRAL = 434;

    private static final String PASSWORD_CHARACTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();

    Accounts(Backend backend) {
        this.backend = backend;
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("getAppSettings", this::getAppSettings);
        endpoints.put("getEnglishLocale", request -> languagePack(englishPack()));
        endpoints.put("getFrenchLocale", request -> languagePack(Backend.resource("language_fr.json")));
        endpoints.put("loginProvider", this::loginProvider);
        endpoints.put("forgotPassword", this::forgotPassword);
        endpoints.put("applyReferralCode", this::applyReferralCode);
        endpoints.put("getReferralCredit", this::getReferralCredit);
    }

    private JsonObject getAppSettings(JsonObject request) {
        JsonObject answer = Backend.success();
        answer.add("admin_settings", backend.state.getAsJsonObject("admin_settings").deepCopy());
        return answer;
    }

    private static JsonObject languagePack(JsonObject pack) {
        JsonObject answer = Backend.success();
        answer.add("language", pack);
        return answer;
    }

    /**
     * The English pack: the app's own English texts, read from its string resources as Android
     * reads them (unescaped double quotes only keep the spaces they enclose). A text ending in its
     * one placeholder is one the app follows with the value itself, so the placeholder goes.
     */
    private static JsonObject englishPack() {
        JsonObject pack = new JsonObject();
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File("src/main/res/values/strings.xml")).getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element string = (Element) strings.item(i);
                pack.addProperty(string.getAttribute("name"),
                        string.getTextContent().replaceAll("(?<!\\\\)\"", "").replaceFirst("^([^%]*)%1\\$s$", "$1")
                                .replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("English texts not readable", e);
        }
        return pack;
    }

    /** The seeded driver whose key has this value, or null. */
    JsonObject driverBy(String key, String value) {
        if (value == null) return null;
        for (JsonElement driver : backend.state.getAsJsonArray("drivers")) {
            JsonElement field = driver.getAsJsonObject().get(key);
            if (field != null && value.equals(field.getAsString())) return driver.getAsJsonObject();
        }
        return null;
    }

    /** The driver the request's provider_id and token sign in, or null. */
    JsonObject signedIn(JsonObject request) {
        JsonObject driver = driverBy("_id", Backend.text(request, "provider_id"));
        String token = Backend.text(request, "token");
        return driver != null && token != null && token.equals(Backend.text(driver, "token")) ? driver : null;
    }

    private JsonObject loginProvider(JsonObject request) {
        String loginBy = Backend.text(request, "login_by");
        JsonObject driver;
        if ("manual".equals(loginBy)) {
            driver = driverBy("email", Backend.text(request, "email"));
            if (driver == null) return Backend.failure(UNKNOWN_EMAIL);
            // an account made with Google or Facebook has no password to sign in with
            if (!"manual".equals(Backend.text(driver, "login_by"))
                    || !Backend.text(driver, "password").equals(Backend.text(request, "password"))) {
                return Backend.failure(WRONG_PASSWORD);
            }
        } else {
            driver = driverBy("social_unique_id", Backend.text(request, "social_unique_id"));
            if (driver == null || !Backend.text(driver, "login_by").equals(loginBy)) return Backend.failure(UNKNOWN_EMAIL);
        }
        driver.addProperty("token", UUID.randomUUID().toString());
        driver.addProperty("device_token", Backend.text(request, "device_token"));
        JsonObject detail = driver.deepCopy();
        detail.remove("password");
        JsonObject answer = Backend.success();
        answer.add("provider_detail", detail);
        return answer;
    }

    /** Sets a new password and mails it (to the outbox state "mail", by e-mail address). */
    private JsonObject forgotPassword(JsonObject request) {
        JsonObject driver = driverBy("email", Backend.text(request, "email"));
        if (driver == null) return Backend.failure(UNKNOWN_EMAIL);
        StringBuilder password = new StringBuilder();
        while (password.length() < 8) password.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
        driver.addProperty("password", password.toString());
        if (!backend.state.has("mail")) backend.state.add("mail", new JsonObject());
        backend.state.getAsJsonObject("mail").addProperty(Backend.text(driver, "email"),
                "Your new password is " + password + ". Sign in with it in the app.");
        JsonObject answer = Backend.success();
        // message code 16: the new password was sent by e-mail
        answer.addProperty("message", "16");
        return answer;
    }

    /**
     * The registration page, BASE_URL/provider/register: GET shows the form of a driver account,
     * posting it creates the account (to be signed in in the app), or shows the form again with
     * what is wrong.
     */
    void registerPage(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8).trim());
            }
        }
        String html;
        synchronized (backend) {
            String problem = exchange.getRequestMethod().equals("POST") ? registerDriver(form) : "";
            html = problem == null ? "<html><body><p>Your account has been created. Sign in with your e-mail address and password in the app.</p></body></html>"
                    : registerForm(problem);
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String registerForm(String problem) {
        StringBuilder codes = new StringBuilder();
        for (JsonElement country : backend.state.getAsJsonArray("countries")) {
            String code = Backend.text(country.getAsJsonObject(), "countryphonecode");
            codes.append("<option value=\"").append(code).append("\">").append(code).append(" ")
                    .append(Backend.text(country.getAsJsonObject(), "countryname")).append("</option>");
        }
        return "<html><body><h1>Register as a driver</h1>" + (problem.isEmpty() ? "" : "<p>" + problem + "</p>")
                + "<form method=\"post\" action=\"" + AppConstants.BASE_URL + "provider/register\">"
                + "<input name=\"first_name\" placeholder=\"First name\"><input name=\"last_name\" placeholder=\"Last name\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<select name=\"country_phone_code\">" + codes + "</select><input name=\"phone\" placeholder=\"Phone\">"
                + "<button type=\"submit\">Register</button></form></body></html>";
    }

    /** Creates the driver account of a posted form; answers null, or what is wrong with the form. */
    private String registerDriver(Map<String, String> form) {
        for (String key : new String[]{"first_name", "last_name", "email", "password", "country_phone_code", "phone"}) {
            if (form.getOrDefault(key, "").isEmpty()) return "Please fill in every field.";
        }
        String email = form.get("email"), phone = form.get("phone"), code = form.get("country_phone_code");
        JsonObject settings = backend.state.getAsJsonObject("admin_settings");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid e-mail address.";
        if (driverBy("email", email) != null) return "This e-mail address is already registered.";
        if (form.get("password").length() < 6) return "The password needs at least 6 characters.";
        if (!phone.matches("\\d{" + settings.get("min_phone_number_length").getAsInt() + ","
                + settings.get("max_phone_number_length").getAsInt() + "}")) return "Please enter a valid phone number.";
        String country = null;
        for (JsonElement each : backend.state.getAsJsonArray("countries")) {
            if (code.equals(Backend.text(each.getAsJsonObject(), "countryphonecode"))) country = Backend.text(each.getAsJsonObject(), "countryname");
        }
        if (country == null) return "Please choose a country code.";
        for (JsonElement other : backend.state.getAsJsonArray("drivers")) {
            if (phone.equals(Backend.text(other.getAsJsonObject(), "phone"))
                    && code.equals(Backend.text(other.getAsJsonObject(), "country_phone_code"))) return "This phone number is already registered.";
        }
        String referralCode;
        do {
            referralCode = form.get("first_name").toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "") + (10 + random.nextInt(90));
        } while (driverBy("referral_code", referralCode) != null);
        // a new account, like the seeded one not yet through the referral and documents
        JsonObject driver = new JsonObject();
        driver.addProperty("_id", "d-" + UUID.randomUUID());
        for (String key : new String[]{"email", "password", "first_name", "last_name", "phone", "country_phone_code"}) {
            driver.addProperty(key, form.get(key));
        }
        driver.addProperty("login_by", "manual");
        driver.addProperty("country", country);
        for (String key : new String[]{"social_unique_id", "address", "bio", "zipcode", "picture"}) driver.addProperty(key, "");
        driver.addProperty("referral_code", referralCode);
        for (String key : new String[]{"is_referral", "is_document_uploaded", "is_approved", "is_active", "provider_type"}) {
            driver.addProperty(key, 0);
        }
        driver.addProperty("wallet_currency_code", "USD");
        driver.add("languages", new JsonArray());
        driver.addProperty("total_referral_credit", 0.0);
        backend.state.getAsJsonArray("drivers").add(driver);
        return null;
    }

    private JsonObject applyReferralCode(JsonObject request) {
        JsonObject driver = signedIn(request);
        if (driver == null) return Backend.failure(INVALID_TOKEN);
        boolean skip = request.has("is_skip") && request.get("is_skip").getAsInt() == 1;
        if (!skip) {
            JsonObject referrer = driverBy("referral_code", Backend.text(request, "referral_code"));
            if (referrer == null || referrer == driver) return Backend.failure(INVALID_REFERRAL);
            double bonus = backend.state.getAsJsonObject("admin_settings").get("referral_bonus").getAsDouble();
            referrer.addProperty("total_referral_credit", referrer.get("total_referral_credit").getAsDouble() + bonus);
            driver.addProperty("referred_by", Backend.text(referrer, "_id"));
        }
        driver.addProperty("is_referral", 1);
        JsonObject answer = Backend.success();
        // message code 17: the referral code was applied
        answer.addProperty("message", skip ? "" : "17");
        return answer;
    }

    private JsonObject getReferralCredit(JsonObject request) {
        JsonObject driver = signedIn(request);
        if (driver == null) return Backend.failure(INVALID_TOKEN);
        JsonObject answer = Backend.success();
        answer.add("total_referral_credit", driver.get("total_referral_credit"));
        return answer;
    }
}
