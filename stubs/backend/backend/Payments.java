/*
 * Part of the backend replacement (see Backend): each driver's cards, wallet and wallet history,
 * and the wallet top-ups through the payment gateways: 10 (card payments confirmed in the app),
 * 11 (cards charged here, which may ask for more details; cards added on a hosted page) and 12 (a
 * hosted payment form). The hosted pages are served under /pay/ and end on /pay/success.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Function;

import app.util.AppConstants;

class Payments {

    /** Error codes: the driver owes a payment; no such card, amount or payment. */
    static final int PAYMENT_PENDING = 464, CARD_NOT_FOUND = 480, INVALID_AMOUNT = 482, PAYMENT_NOT_FOUND = 485;
    /** Wallet comment "added by card" and the message code of a successful payment. */
    private static final int ADDED_BY_CARD = 2;
    private static final String PAYMENT_SUCCESSFUL = "91";

    private final Backend backend;
    private final Accounts accounts;

    Payments(Backend backend) {
        this.backend = backend;
        accounts = new Accounts(backend);
    }

    void register(Map<String, Function<JsonObject, JsonObject>> endpoints) {
        endpoints.put("getCards", this::getCards);
        endpoints.put("selectCard", this::selectCard);
        endpoints.put("deleteCard", this::deleteCard);
        endpoints.put("getStripeAddCardIntent", this::getStripeAddCardIntent);
        endpoints.put("addCard", this::addCard);
        endpoints.put("addWalletAmount", this::addWalletAmount);
        endpoints.put("addWalletByPaymentIntent", this::addWalletByPaymentIntent);
        endpoints.put("sendPaystackRequiredDetail", this::sendPaystackRequiredDetail);
        endpoints.put("getWalletHistory", this::getWalletHistory);
    }

    /** The driver the request's user_id and token sign in, or null. */
    private JsonObject driver(JsonObject request) {
        JsonObject driver = accounts.driverBy("_id", Backend.text(request, "user_id"));
        String token = Backend.text(request, "token");
        return driver != null && token != null && token.equals(Backend.text(driver, "token")) ? driver : null;
    }

    /** The driver's wallet, cards and wallet history; empty for a driver with none seeded. */
    private JsonObject wallet(JsonObject driver) {
        JsonObject wallets = backend.state.getAsJsonObject("wallets");
        String id = Backend.text(driver, "_id");
        if (!wallets.has(id)) {
            JsonObject wallet = new JsonObject();
            wallet.addProperty("wallet", 0.0);
            wallet.add("cards", new JsonArray());
            wallet.add("wallet_history", new JsonArray());
            wallets.add(id, wallet);
        }
        return wallets.getAsJsonObject(id);
    }

    /** Top-ups begun and not yet paid, by payment intent id or reference. */
    private JsonObject pending() {
        if (!backend.state.has("pending_payments")) backend.state.add("pending_payments", new JsonObject());
        return backend.state.getAsJsonObject("pending_payments");
    }

    private int gatewayType() {
        return backend.state.get("payment_gateway_type").getAsInt();
    }

    private static JsonObject card(JsonObject wallet, String cardId) {
        for (JsonElement card : wallet.getAsJsonArray("cards")) {
            if (card.getAsJsonObject().get("_id").getAsString().equals(cardId)) return card.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject defaultCard(JsonObject wallet, int gateway) {
        for (JsonElement card : wallet.getAsJsonArray("cards")) {
            JsonObject c = card.getAsJsonObject();
            if (c.get("payment_gateway_type").getAsInt() == gateway && c.get("is_default").getAsInt() == 1) return c;
        }
        return null;
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** The wallet, the cards of the gateway in use and that gateway. */
    private JsonObject getCards(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject wallet = wallet(driver);
        JsonArray cards = new JsonArray();
        for (JsonElement card : wallet.getAsJsonArray("cards")) {
            if (card.getAsJsonObject().get("payment_gateway_type").getAsInt() == gatewayType()) cards.add(card.deepCopy());
        }
        JsonArray gateways = new JsonArray();
        for (JsonElement gateway : backend.state.getAsJsonArray("payment_gateways")) {
            if (gateway.getAsJsonObject().get("_id").getAsInt() == gatewayType()) gateways.add(gateway.deepCopy());
        }
        JsonObject answer = walletAnswer(driver);
        answer.add("card", cards);
        answer.add("payment_gateway", gateways);
        answer.addProperty("payment_gateway_type", gatewayType());
        return answer;
    }

    private JsonObject selectCard(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject wallet = wallet(driver);
        JsonObject selected = card(wallet, Backend.text(request, "card_id"));
        if (selected == null) return Backend.failure(CARD_NOT_FOUND);
        for (JsonElement card : wallet.getAsJsonArray("cards")) {
            JsonObject c = card.getAsJsonObject();
            if (c.get("payment_gateway_type").equals(selected.get("payment_gateway_type"))) c.addProperty("is_default", 0);
        }
        selected.addProperty("is_default", 1);
        return Backend.success();
    }

    /** A driver who owes money (a wallet below zero) keeps the cards until it is paid. */
    private JsonObject deleteCard(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject wallet = wallet(driver);
        JsonObject card = card(wallet, Backend.text(request, "card_id"));
        if (card == null) return Backend.failure(CARD_NOT_FOUND);
        if (wallet.get("wallet").getAsDouble() < 0) return Backend.failure(PAYMENT_PENDING);
        wallet.getAsJsonArray("cards").remove(card);
        return Backend.success();
    }

    /**
     * Gateway 11: the hosted page where the driver adds a card. Otherwise a card setup for the app
     * to confirm: its client secret.
     */
    private JsonObject getStripeAddCardIntent(JsonObject request) {
        JsonObject answer;
        if (request.has("payment_gateway_type") && request.get("payment_gateway_type").getAsInt() == 11) {
            JsonObject driver = driver(request);
            if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
            String reference = newId("ref_");
            JsonObject payment = new JsonObject();
            payment.addProperty("driver", Backend.text(driver, "_id"));
            pending().add(reference, payment);
            answer = Backend.success();
            answer.addProperty("authorization_url", AppConstants.BASE_URL + "pay/" + reference);
        } else {
            answer = Backend.success();
            // The client secret is a random string made up here, and nothing behind it records a
            // card setup. With Stripe, the client secret of a setup intent is issued by Stripe
            // when the intent is created.
            answer.addProperty("client_secret", newId("seti_") + "_secret_" + newId(""));
        }
        return answer;
    }

    /** Saves a confirmed card: its payment method id is "pm_<brand>_<last four>_<id>". */
    private JsonObject addCard(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        String[] paymentMethod = String.valueOf(Backend.text(request, "payment_method")).split("_");
        // The brand and last four digits are read out of the payment method id itself. A real
        // Stripe payment method id is an opaque "pm_" string that carries neither, so a real id
        // fails this four-part split and gets CARD_NOT_FOUND here.
        if (paymentMethod.length != 4 || !paymentMethod[0].equals("pm")) return Backend.failure(CARD_NOT_FOUND);
        addCard(wallet(driver), paymentMethod[2], paymentMethod[1], 10);
        return Backend.success();
    }

    /** The first card of a gateway becomes its default. */
    private static void addCard(JsonObject wallet, String lastFour, String cardType, int gateway) {
        JsonObject card = new JsonObject();
        card.addProperty("_id", newId("card_"));
        card.addProperty("last_four", lastFour);
        card.addProperty("card_type", cardType);
        card.addProperty("is_default", defaultCard(wallet, gateway) == null ? 1 : 0);
        card.addProperty("payment_gateway_type", gateway);
        wallet.getAsJsonArray("cards").add(card);
    }

    private JsonObject addWalletAmount(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        double amount = request.has("amount") ? request.get("amount").getAsDouble() : 0;
        if (!(amount > 0)) return Backend.failure(INVALID_AMOUNT);
        int gateway = request.get("payment_gateway_type").getAsInt();
        JsonObject payment = new JsonObject();
        payment.addProperty("driver", Backend.text(driver, "_id"));
        payment.addProperty("amount", amount);
        JsonObject answer = Backend.success();
        if (gateway == 12) {
            String reference = newId("ref_");
            pending().add(reference, payment);
            answer.addProperty("html_form", page(reference, payment));
            return answer;
        }
        JsonObject card = defaultCard(wallet(driver), gateway);
        if (card == null) return Backend.failure(CARD_NOT_FOUND);
        if (gateway == 10) {
            // A payment intent for the app to confirm with the default card.
            String id = newId("pi_");
            pending().add(id, payment);
            answer.addProperty("payment_method", Backend.text(card, "_id"));
            answer.addProperty("client_secret", id + "_secret_" + newId(""));
            return answer;
        }
        JsonArray asked = card.has("required_params") ? card.getAsJsonArray("required_params").deepCopy() : new JsonArray();
        if (asked.size() == 0) return topUp(driver, amount);
        String reference = newId("ref_");
        payment.add("asked", asked);
        pending().add(reference, payment);
        return detailsAsked(reference, payment);
    }

    /** A failure naming the detail the charge still needs. */
    private static JsonObject detailsAsked(String reference, JsonObject payment) {
        JsonObject answer = Backend.success();
        answer.addProperty("success", false);
        answer.addProperty("required_param", payment.getAsJsonArray("asked").get(0).getAsString());
        answer.addProperty("reference", reference);
        return answer;
    }

    /** The detail asked for, sent under its own key; when none is left the charge is made. */
    private JsonObject sendPaystackRequiredDetail(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        String reference = Backend.text(request, "reference");
        JsonObject payment = reference == null ? null : pending().getAsJsonObject(reference);
        if (payment == null || !Backend.text(payment, "driver").equals(Backend.text(driver, "_id"))) {
            return Backend.failure(PAYMENT_NOT_FOUND);
        }
        String param = payment.getAsJsonArray("asked").get(0).getAsString();
        String key = param.equals("send_birthdate") ? "birthday" : param.substring("send_".length());
        if (param.equals(Backend.text(request, "required_param")) && Backend.text(request, key) != null
                && !Backend.text(request, key).trim().isEmpty()) {
            payment.getAsJsonArray("asked").remove(0);
        }
        if (payment.getAsJsonArray("asked").size() > 0) return detailsAsked(reference, payment);
        pending().remove(reference);
        return topUp(driver, payment.get("amount").getAsDouble());
    }

    /** Credits a payment intent that the app confirmed. */
    private JsonObject addWalletByPaymentIntent(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        String id = Backend.text(request, "payment_intent_id");
        JsonObject payment = id == null ? null : pending().getAsJsonObject(id);
        if (payment == null || !Backend.text(payment, "driver").equals(Backend.text(driver, "_id"))) {
            return Backend.failure(PAYMENT_NOT_FOUND);
        }
        pending().remove(id);
        return topUp(driver, payment.get("amount").getAsDouble());
    }

    private JsonObject getWalletHistory(JsonObject request) {
        JsonObject driver = driver(request);
        if (driver == null) return Backend.failure(Accounts.INVALID_TOKEN);
        JsonObject answer = Backend.success();
        answer.add("wallet_history", wallet(driver).getAsJsonArray("wallet_history").deepCopy());
        return answer;
    }

    /** Raises the wallet, adds the entry on top of the history, and answers with the new wallet. */
    private JsonObject topUp(JsonObject driver, double amount) {
        JsonObject wallet = wallet(driver);
        double total = Math.round((wallet.get("wallet").getAsDouble() + amount) * 100) / 100.0;
        wallet.addProperty("wallet", total);
        JsonArray history = wallet.getAsJsonArray("wallet_history");
        String currency = Backend.text(driver, "wallet_currency_code");
        JsonObject entry = new JsonObject();
        entry.addProperty("unique_id", history.size() + 1);
        entry.addProperty("wallet_comment_id", ADDED_BY_CARD);
        entry.addProperty("wallet_status", 1);
        entry.addProperty("created_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC).format(Instant.now()));
        entry.addProperty("wallet_description", "Added by card");
        entry.addProperty("current_rate", 1);
        entry.addProperty("from_currency_code", currency);
        entry.addProperty("to_currency_code", currency);
        entry.addProperty("added_wallet", amount);
        entry.addProperty("total_wallet_amount", total);
        JsonArray newest = new JsonArray();
        newest.add(entry);
        newest.addAll(history);
        wallet.add("wallet_history", newest);
        JsonObject answer = walletAnswer(driver);
        answer.addProperty("message", PAYMENT_SUCCESSFUL);
        return answer;
    }

    private JsonObject walletAnswer(JsonObject driver) {
        JsonObject answer = Backend.success();
        answer.add("wallet", wallet(driver).get("wallet"));
        answer.addProperty("wallet_currency_code", Backend.text(driver, "wallet_currency_code"));
        return answer;
    }

    /* Hosted pages */

    /** The hosted payment form: a card number, and the amount of a top-up. */
    private static String page(String reference, JsonObject payment) {
        return "<html><body><form method=\"post\" action=\"" + AppConstants.BASE_URL + "pay/" + reference + "\">"
                + (payment.has("amount") ? "<p>" + payment.get("amount").getAsString() + "</p>" : "")
                + "<input name=\"card_number\"><button type=\"submit\">Pay</button></form></body></html>";
    }

    /**
     * GET /pay/{reference} shows the form; posting a card number of 12 to 19 digits to it adds the
     * card or pays the top-up and sends the page to /pay/success.
     */
    void page(HttpExchange exchange) throws IOException {
        String reference = exchange.getRequestURI().getPath().substring("/pay/".length());
        String body;
        try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            body = scanner.hasNext() ? scanner.next() : "";
        }
        int status = 200;
        String html;
        synchronized (backend) {
            JsonObject payment = pending().getAsJsonObject(reference);
            String cardNumber = URLDecoder.decode(body.replaceFirst("^.*card_number=([^&]*).*$", "$1"), "UTF-8");
            if (reference.equals("success")) {
                html = "<html><body><p>Payment complete.</p></body></html>";
            } else if (payment == null) {
                status = 404;
                html = "<html><body><p>No such payment.</p></body></html>";
            } else if (!exchange.getRequestMethod().equals("POST") || !cardNumber.matches("\\d{12,19}")) {
                html = page(reference, payment);
            } else {
                pending().remove(reference);
                JsonObject driver = accounts.driverBy("_id", Backend.text(payment, "driver"));
                if (payment.has("amount")) {
                    topUp(driver, payment.get("amount").getAsDouble());
                } else {
                    addCard(wallet(driver), cardNumber.substring(cardNumber.length() - 4), "card", 11);
                }
                status = 302;
                html = "";
                exchange.getResponseHeaders().add("Location", AppConstants.BASE_URL + "pay/success?reference=" + reference);
            }
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
