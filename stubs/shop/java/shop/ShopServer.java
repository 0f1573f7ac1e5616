/*
 * A stand-in for the shop's Storefront GraphQL API and its card vault, which can't be reached from here.
 * It serves, on loopback, the operations the app sends, by operation name, with its state in memory,
 * seeded from stubs/shop/shop.json: customers and their access tokens, checkouts, stock, shipping rates,
 * vaulted cards. Also the checkout's web page and its thank-you page, which completes the checkout.
 *
 * Run: `java shop.ShopServer` from the project root (port 8790, what src/main/assets/settings.json names);
 * tests start it on port 0 and point the app's settings at storefrontUrl() and cardVaultUrl().
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ShopServer {

    public static final String SEED = "stubs/shop/shop.json";
    public static final int DEFAULT_PORT = 8790;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final String currency;
    private final String accessToken;
    private final Map<String, Variant> variants = new LinkedHashMap<>();
    private final Map<String, Customer> customersByEmail = new LinkedHashMap<>();
    private final Map<String, Customer> customersByToken = new HashMap<>();
    private final Map<String, Checkout> checkouts = new HashMap<>();
    private final Map<String, JsonObject> vault = new HashMap<>();
    private final Map<String, List<Rate>> ratesByCountry = new HashMap<>();
    private final List<Rate> defaultRates = new ArrayList<>();
    private final Rate pickupRate;
    private final List<String> recoveryEmails = new ArrayList<>();
    private int nextNumber = 1000;

    private static final class Variant {
        String id, productTitle, title, image;
        BigDecimal price;
        int stock;
    }

    private static final class Customer {
        String id, email, password, firstName, lastName;
        Checkout lastCheckout;
    }

    private static final class Line {
        final Variant variant;
        final int quantity;

        Line(Variant variant, int quantity) {
            this.variant = variant;
            this.quantity = quantity;
        }
    }

    private static final class Checkout {
        String id, token, note, email, completedAt;
        List<Line> lines = new ArrayList<>();
        JsonObject shippingAddress;
        Rate shippingLine;
    }

    private static final class Rate {
        String handle, title;
        BigDecimal price;
    }

    /** A request the shop refuses as a whole: answered as {"errors":[{"message"}]}. */
    private static final class ShopError extends RuntimeException {
        ShopError(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(Paths.get(SEED), DEFAULT_PORT);
        server.start();
        System.out.println("Shop stand-in at " + server.storefrontUrl() + " (card vault " + server.cardVaultUrl() + ")");
    }

    public ShopServer(Path seed, int port) throws IOException {
        JsonObject shop;
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            shop = JsonParser.parseReader(reader).getAsJsonObject();
        }
        currency = shop.get("currencyCode").getAsString();
        accessToken = shop.get("storefrontAccessToken").getAsString();
        for (JsonElement p : shop.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            for (JsonElement v : product.getAsJsonArray("variants")) {
                JsonObject json = v.getAsJsonObject();
                Variant variant = new Variant();
                variant.id = json.get("id").getAsString();
                variant.productTitle = product.get("title").getAsString();
                variant.title = json.get("title").getAsString();
                variant.price = new BigDecimal(json.get("price").getAsString());
                variant.stock = json.get("stock").getAsInt();
                variant.image = str(json, "image");
                variants.put(variant.id, variant);
            }
        }
        for (Map.Entry<String, JsonElement> entry : shop.getAsJsonObject("shippingRates").entrySet()) {
            ratesByCountry.put(entry.getKey(), rates(entry.getValue().getAsJsonArray()));
        }
        defaultRates.addAll(rates(shop.getAsJsonArray("defaultShippingRates")));
        pickupRate = rate(shop.getAsJsonObject("storePickupRate"));
        for (JsonElement c : shop.getAsJsonArray("customers")) {
            JsonObject json = c.getAsJsonObject();
            Customer customer = new Customer();
            customer.id = json.get("id").getAsString();
            customer.email = json.get("email").getAsString();
            customer.password = json.get("password").getAsString();
            customer.firstName = json.get("firstName").getAsString();
            customer.lastName = json.get("lastName").getAsString();
            customersByEmail.put(customer.email.toLowerCase(), customer);
            JsonElement last = json.get("lastIncompleteCheckout");
            if (last != null && last.isJsonObject()) {
                Checkout checkout = newCheckout();
                for (JsonElement line : last.getAsJsonObject().getAsJsonArray("lineItems")) {
                    JsonObject item = line.getAsJsonObject();
                    checkout.lines.add(new Line(variants.get(item.get("variantId").getAsString()), item.get("quantity").getAsInt()));
                }
                checkout.email = customer.email;
                customer.lastCheckout = checkout;
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/graphql", this::handleGraphql);
        http.createContext("/vault/sessions", this::handleVault);
        http.createContext("/checkouts/", this::handleCheckoutPage);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String storefrontUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String cardVaultUrl() {
        return storefrontUrl() + "vault/";
    }

    // What tests read of the state.

    /** The checkout as the API returns it, or null for an unknown id. */
    public synchronized JsonObject checkout(String id) {
        Checkout checkout = checkouts.get(id);
        return checkout == null ? null : checkoutJson(checkout);
    }

    public synchronized int stock(String variantId) {
        return variants.get(variantId).stock;
    }

    /** The email of the customer the access token was made for, or null when the shop made no such token. */
    public synchronized String customerEmailForToken(String accessToken) {
        Customer customer = customersByToken.get(accessToken);
        return customer == null ? null : customer.email;
    }

    /** The customer as the `customer` query returns it, or null for an unknown email. */
    public synchronized JsonObject customer(String email) {
        Customer customer = customersByEmail.get(email.toLowerCase());
        return customer == null ? null : customerJson(customer).getAsJsonObject();
    }

    /** The emails a password-reset email was sent to, in order. */
    public synchronized List<String> recoveryEmails() {
        return new ArrayList<>(recoveryEmails);
    }

    // GraphQL

    private void handleGraphql(HttpExchange exchange) throws IOException {
        if (!accessToken.equals(exchange.getRequestHeaders().getFirst("X-Storefront-Access-Token"))) {
            send(exchange, 401, "application/json", errors("Invalid storefront access token").toString());
            return;
        }
        JsonObject response;
        try {
            JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
            JsonObject variables = request.has("variables") && request.get("variables").isJsonObject()
                    ? request.getAsJsonObject("variables") : new JsonObject();
            String operation = str(request, "operationName");
            synchronized (this) {
                response = new JsonObject();
                response.add("data", operation(operation == null ? "" : operation, variables));
            }
        } catch (ShopError e) {
            response = errors(e.getMessage());
        } catch (RuntimeException e) {
            response = errors("Invalid input: " + e);
        }
        send(exchange, 200, "application/json", GSON.toJson(response));
    }

    /**
     * Operations are chosen by operationName alone and the query text is never read, unlike a
     * GraphQL server, which runs the query and returns only the fields it selects; this stub
     * always answers with its own fixed shape for each operation.
     */
    private JsonObject operation(String name, JsonObject v) {
        JsonObject data = new JsonObject();
        switch (name) {
            case "customerCreate": data.add(name, customerCreate(v.getAsJsonObject("input"))); break;
            case "customerAccessTokenCreate": data.add(name, customerAccessTokenCreate(v.getAsJsonObject("input"))); break;
            case "customerRecover": data.add(name, customerRecover(str(v, "email"))); break;
            case "customer": data.add(name, customerJson(customersByToken.get(str(v, "customerAccessToken")))); break;
            case "checkout": data.add("node", checkoutJson(checkouts.get(str(v, "id")))); break;
            case "checkoutCreate": data.add(name, checkoutCreate(v.getAsJsonObject("input"))); break;
            case "checkoutCustomerAssociateV2": data.add(name, associateCustomer(checkout(v), str(v, "customerAccessToken"))); break;
            case "checkoutShippingAddressUpdateV2": data.add(name, updateShippingAddress(checkout(v), v.getAsJsonObject("shippingAddress"))); break;
            case "availableShippingRates": data.add("node", availableShippingRates(checkout(v))); break;
            case "checkoutShippingLineUpdate": data.add(name, updateShippingLine(checkout(v), str(v, "shippingRateHandle"))); break;
            case "checkoutAttributesUpdateV2": data.add(name, updateAttributes(checkout(v), v.getAsJsonObject("input"))); break;
            case "checkoutCompleteFree": data.add(name, completeFree(checkout(v))); break;
            case "checkoutCompleteWithCreditCardV2": data.add(name, completeWithCard(checkout(v), v.getAsJsonObject("payment"))); break;
            default: throw new ShopError("Unknown operation: " + name);
        }
        return data;
    }

    private JsonObject customerCreate(JsonObject input) {
        JsonArray errors = new JsonArray();
        String[][] fields = {{"firstName", "First name"}, {"lastName", "Last name"}, {"email", "Email"}, {"password", "Password"}};
        for (String[] field : fields) {
            if (isBlank(str(input, field[0]))) {
                errors.add(userError("BLANK", field[1] + " can't be blank", "input", field[0]));
            }
        }
        String email = str(input, "email");
        if (errors.size() == 0 && customersByEmail.containsKey(email.toLowerCase())) {
            errors.add(userError("TAKEN", "Email has already been taken", "input", "email"));
        }
        JsonObject payload = new JsonObject();
        if (errors.size() == 0) {
            Customer customer = new Customer();
            customer.id = "gid://shop/Customer/" + nextNumber++;
            customer.email = email;
            customer.password = str(input, "password");
            customer.firstName = str(input, "firstName");
            customer.lastName = str(input, "lastName");
            customersByEmail.put(email.toLowerCase(), customer);
            JsonObject json = new JsonObject();
            json.addProperty("id", customer.id);
            payload.add("customer", json);
        } else {
            payload.add("customer", JsonNull.INSTANCE);
        }
        payload.add("customerUserErrors", errors);
        return payload;
    }

    private JsonObject customerAccessTokenCreate(JsonObject input) {
        String email = str(input, "email");
        Customer customer = email == null ? null : customersByEmail.get(email.toLowerCase());
        JsonObject payload = new JsonObject();
        JsonArray errors = new JsonArray();
        if (customer == null || !customer.password.equals(str(input, "password"))) {
            payload.add("customerAccessToken", JsonNull.INSTANCE);
            errors.add(userError("UNIDENTIFIED_CUSTOMER", "Unidentified customer"));
        } else {
            String token = randomHex();
            customersByToken.put(token, customer);
            JsonObject json = new JsonObject();
            json.addProperty("accessToken", token);
            json.addProperty("expiresAt", Instant.now().plus(Duration.ofDays(30)).toString());
            payload.add("customerAccessToken", json);
        }
        payload.add("customerUserErrors", errors);
        return payload;
    }

    private JsonObject customerRecover(String email) {
        JsonArray errors = new JsonArray();
        if (email == null || !customersByEmail.containsKey(email.toLowerCase())) {
            errors.add(userError("UNIDENTIFIED_CUSTOMER", "Could not find customer", "email"));
        } else {
            // The stub only records the email address here and sends no email, whereas the real
            // customerRecover mutation sends the customer a password-reset email.
            recoveryEmails.add(email);
        }
        JsonObject payload = new JsonObject();
        payload.add("customerUserErrors", errors);
        return payload;
    }

    private JsonElement customerJson(Customer customer) {
        if (customer == null) return JsonNull.INSTANCE;
        JsonObject json = new JsonObject();
        json.addProperty("id", customer.id);
        json.addProperty("email", customer.email);
        json.addProperty("firstName", customer.firstName);
        json.addProperty("lastName", customer.lastName);
        Checkout last = customer.lastCheckout;
        json.add("lastIncompleteCheckout", last == null || last.completedAt != null ? JsonNull.INSTANCE : checkoutJson(last));
        return json;
    }

    // Checkouts

    private Checkout newCheckout() {
        Checkout checkout = new Checkout();
        checkout.token = randomHex();
        checkout.id = "gid://shop/Checkout/" + checkout.token;
        checkouts.put(checkout.id, checkout);
        return checkout;
    }

    private Checkout checkout(JsonObject variables) {
        String id = str(variables, "checkoutId");
        Checkout checkout = id == null ? null : checkouts.get(id);
        if (checkout == null) throw new ShopError("Invalid global id: " + id);
        return checkout;
    }

    private JsonObject checkoutCreate(JsonObject input) {
        JsonArray errors = new JsonArray();
        List<Line> lines = new ArrayList<>();
        JsonArray items = input.getAsJsonArray("lineItems");
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            Variant variant = variants.get(str(item, "variantId"));
            int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
            if (variant == null) {
                errors.add(userError("INVALID", "Variant is invalid", "input", "lineItems", String.valueOf(i), "variantId"));
            } else if (quantity < 1) {
                errors.add(userError("INVALID", "Quantity must be at least 1", "input", "lineItems", String.valueOf(i), "quantity"));
            } else {
                lines.add(new Line(variant, quantity));
            }
        }
        if (errors.size() > 0) return checkoutPayload(null, errors);
        Checkout checkout = newCheckout();
        checkout.lines = lines;
        return checkoutPayload(checkout, errors);
    }

    /** The checkout becomes the customer's: it carries their email and is their last incomplete checkout. */
    private JsonObject associateCustomer(Checkout checkout, String customerAccessToken) {
        JsonArray errors = new JsonArray();
        Customer customer = customersByToken.get(customerAccessToken);
        if (customer == null) {
            errors.add(userError("INVALID", "Customer access token is invalid", "customerAccessToken"));
        } else {
            checkout.email = customer.email;
            customer.lastCheckout = checkout;
        }
        return checkoutPayload(checkout, errors);
    }

    private JsonObject updateShippingAddress(Checkout checkout, JsonObject address) {
        JsonObject kept = new JsonObject();
        for (String field : new String[]{"firstName", "lastName", "address1", "address2", "city", "province", "zip", "country"}) {
            kept.addProperty(field, str(address, field));
        }
        checkout.shippingAddress = kept;
        // A rate of the old address's country that the new one doesn't offer no longer applies.
        if (checkout.shippingLine != null && !ratesFor(checkout).contains(checkout.shippingLine)) {
            checkout.shippingLine = null;
        }
        return checkoutPayload(checkout, new JsonArray());
    }

    /** The rates of the address's country (the default list for other countries), then store pickup. */
    private List<Rate> ratesFor(Checkout checkout) {
        List<Rate> rates = new ArrayList<>(ratesByCountry.getOrDefault(str(checkout.shippingAddress, "country"), defaultRates));
        rates.add(pickupRate);
        return rates;
    }

    private JsonObject availableShippingRates(Checkout checkout) {
        JsonObject available = new JsonObject();
        available.addProperty("ready", checkout.shippingAddress != null);
        if (checkout.shippingAddress == null) {
            available.add("shippingRates", JsonNull.INSTANCE);
        } else {
            JsonArray rates = new JsonArray();
            for (Rate rate : ratesFor(checkout)) rates.add(rateJson(rate));
            available.add("shippingRates", rates);
        }
        JsonObject node = new JsonObject();
        node.addProperty("id", checkout.id);
        node.add("availableShippingRates", available);
        return node;
    }

    private JsonObject updateShippingLine(Checkout checkout, String handle) {
        JsonArray errors = new JsonArray();
        if (checkout.shippingAddress == null) {
            errors.add(userError("INVALID", "Shipping address is required", "shippingAddress"));
        } else {
            Rate found = null;
            for (Rate rate : ratesFor(checkout)) {
                if (rate.handle.equals(handle)) found = rate;
            }
            if (found == null) errors.add(userError("INVALID", "Shipping rate is not available", "shippingRateHandle"));
            else checkout.shippingLine = found;
        }
        return checkoutPayload(checkout, errors);
    }

    private JsonObject updateAttributes(Checkout checkout, JsonObject input) {
        if (input.has("note")) checkout.note = str(input, "note");
        return checkoutPayload(checkout, new JsonArray());
    }

    private JsonObject completeFree(Checkout checkout) {
        JsonArray errors = new JsonArray();
        if (checkout.completedAt != null) {
            errors.add(userError("ALREADY_COMPLETED", "Checkout is already completed"));
        } else if (paymentDue(checkout).signum() != 0) {
            errors.add(userError("INVALID", "Checkout is not free: a payment is due"));
        } else {
            errors = complete(checkout);
        }
        return checkoutPayload(checkout, errors);
    }

    private JsonObject completeWithCard(Checkout checkout, JsonObject payment) {
        JsonArray errors = new JsonArray();
        JsonObject amount = payment.getAsJsonObject("paymentAmount");
        if (checkout.completedAt != null) {
            errors.add(userError("ALREADY_COMPLETED", "Checkout is already completed"));
        } else if (!vault.containsKey(str(payment, "vaultId"))) {
            errors.add(userError("INVALID", "Card was declined", "payment", "vaultId"));
        } else if (amount == null || new BigDecimal(str(amount, "amount")).compareTo(paymentDue(checkout)) != 0) {
            errors.add(userError("INVALID", "Payment amount does not match the amount due", "payment", "paymentAmount"));
        } else {
            errors = complete(checkout);
        }
        JsonObject payload = checkoutPayload(checkout, errors);
        if (errors.size() == 0) {
            JsonObject paid = new JsonObject();
            paid.addProperty("id", "gid://shop/Payment/" + nextNumber++);
            paid.add("errorMessage", JsonNull.INSTANCE);
            payload.add("payment", paid);
        } else {
            payload.add("payment", JsonNull.INSTANCE);
        }
        return payload;
    }

    /**
     * Every line is checked against the stock first: short lines give one error each and nothing is taken.
     * Otherwise the stock is taken and the checkout is completed.
     */
    private JsonArray complete(Checkout checkout) {
        JsonArray errors = new JsonArray();
        for (int i = 0; i < checkout.lines.size(); i++) {
            Line line = checkout.lines.get(i);
            if (line.quantity > line.variant.stock) {
                errors.add(userError("NOT_ENOUGH_IN_STOCK", "Not enough items available in stock",
                        "lineItems", String.valueOf(i), "quantity"));
            }
        }
        if (errors.size() > 0) return errors;
        for (Line line : checkout.lines) line.variant.stock -= line.quantity;
        checkout.completedAt = Instant.now().toString();
        return errors;
    }

    private BigDecimal subtotal(Checkout checkout) {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Line line : checkout.lines) subtotal = subtotal.add(line.variant.price.multiply(BigDecimal.valueOf(line.quantity)));
        return subtotal;
    }

    private BigDecimal total(Checkout checkout) {
        return checkout.shippingLine == null ? subtotal(checkout) : subtotal(checkout).add(checkout.shippingLine.price);
    }

    private BigDecimal paymentDue(Checkout checkout) {
        return checkout.completedAt == null ? total(checkout) : BigDecimal.ZERO;
    }

    private JsonObject checkoutPayload(Checkout checkout, JsonArray errors) {
        JsonObject payload = new JsonObject();
        payload.add("checkout", checkoutJson(checkout));
        payload.add("checkoutUserErrors", errors);
        return payload;
    }

    private JsonObject checkoutJson(Checkout checkout) {
        if (checkout == null) return null;
        JsonObject json = new JsonObject();
        json.addProperty("id", checkout.id);
        json.addProperty("webUrl", storefrontUrl() + "checkouts/" + checkout.token);
        json.addProperty("completedAt", checkout.completedAt);
        json.addProperty("note", checkout.note);
        json.addProperty("email", checkout.email);
        JsonArray lines = new JsonArray();
        for (Line line : checkout.lines) {
            JsonObject variant = new JsonObject();
            variant.addProperty("id", line.variant.id);
            variant.addProperty("title", line.variant.title);
            variant.add("priceV2", money(line.variant.price));
            if (line.variant.image == null) {
                variant.add("image", JsonNull.INSTANCE);
            } else {
                JsonObject image = new JsonObject();
                image.addProperty("originalSrc", line.variant.image);
                variant.add("image", image);
            }
            JsonObject item = new JsonObject();
            item.addProperty("title", line.variant.productTitle);
            item.addProperty("quantity", line.quantity);
            item.add("variant", variant);
            lines.add(item);
        }
        json.add("lineItems", lines);
        json.add("shippingAddress", checkout.shippingAddress == null ? JsonNull.INSTANCE : checkout.shippingAddress.deepCopy());
        json.add("shippingLine", checkout.shippingLine == null ? JsonNull.INSTANCE : rateJson(checkout.shippingLine));
        json.add("subtotalPriceV2", money(subtotal(checkout)));
        json.add("totalPriceV2", money(total(checkout)));
        json.add("paymentDueV2", money(paymentDue(checkout)));
        return json;
    }

    private JsonObject rateJson(Rate rate) {
        JsonObject json = new JsonObject();
        json.addProperty("handle", rate.handle);
        json.addProperty("title", rate.title);
        json.add("priceV2", money(rate.price));
        return json;
    }

    private JsonObject money(BigDecimal amount) {
        JsonObject json = new JsonObject();
        json.addProperty("amount", amount.setScale(2).toPlainString());
        json.addProperty("currencyCode", currency);
        return json;
    }

    // The card vault: it keeps the card and answers the id the payment names.

    private void handleVault(HttpExchange exchange) throws IOException {
        JsonObject card;
        try {
            card = JsonParser.parseString(body(exchange)).getAsJsonObject().getAsJsonObject("credit_card");
        } catch (RuntimeException e) {
            card = null;
        }
        if (card == null || isBlank(str(card, "number"))) {
            JsonObject errors = new JsonObject();
            JsonObject fields = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add("can't be blank");
            fields.add("number", messages);
            errors.add("errors", fields);
            send(exchange, 422, "application/json", errors.toString());
            return;
        }
        String id = "vault-" + randomHex();
        synchronized (this) {
            vault.put(id, card);
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", id);
        send(exchange, 200, "application/json", session.toString());
    }

    // The checkout's web page; its thank-you page completes the checkout as a web payment would.

    private void handleCheckoutPage(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "", "checkouts", token[, "thank_you"]
        Checkout checkout = null;
        synchronized (this) {
            if (parts.length >= 3) checkout = checkouts.get("gid://shop/Checkout/" + parts[2]);
            if (checkout == null || parts.length > 4 || (parts.length == 4 && !parts[3].equals("thank_you"))) {
                send(exchange, 404, "text/html", "<html><body><h1>Not found</h1></body></html>");
                return;
            }
            if (parts.length == 3) {
                send(exchange, 200, "text/html", "<html><head><title>Checkout</title></head><body><h1>Checkout</h1>"
                        + "<p>Total: " + total(checkout).setScale(2).toPlainString() + " " + currency + "</p>"
                        + "<a href=\"/checkouts/" + checkout.token + "/thank_you\">Pay now</a></body></html>");
                return;
            }
            if (checkout.completedAt == null && complete(checkout).size() > 0) {
                send(exchange, 409, "text/html", "<html><body><h1>Not enough items available in stock</h1></body></html>");
                return;
            }
        }
        send(exchange, 200, "text/html", "<html><head><title>Thank you</title></head><body><h1>Thank you</h1>"
                + "<p>Your order is confirmed.</p></body></html>");
    }

    // Plumbing

    private static List<Rate> rates(JsonArray array) {
        List<Rate> rates = new ArrayList<>();
        for (JsonElement rate : array) rates.add(rate(rate.getAsJsonObject()));
        return rates;
    }

    private static Rate rate(JsonObject json) {
        Rate rate = new Rate();
        rate.handle = json.get("handle").getAsString();
        rate.title = json.get("title").getAsString();
        rate.price = new BigDecimal(json.get("price").getAsString());
        return rate;
    }

    private static JsonObject userError(String code, String message, String... field) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        if (field.length == 0) {
            error.add("field", JsonNull.INSTANCE);
        } else {
            JsonArray path = new JsonArray();
            Arrays.stream(field).forEach(path::add);
            error.add("field", path);
        }
        error.addProperty("message", message);
        return error;
    }

    private static JsonObject errors(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject response = new JsonObject();
        response.add("errors", errors);
        return response;
    }

    private static String str(JsonObject object, String key) {
        if (object == null) return null;
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
