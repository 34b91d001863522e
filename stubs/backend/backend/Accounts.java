/*
 * Part of the backend replacement (see Backend): app settings, language packs and the drivers'
 * accounts, with the mails of new passwords.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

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
