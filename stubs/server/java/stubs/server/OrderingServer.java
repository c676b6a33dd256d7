/*
 * Stand-in for the ordering server that the app's NetworkService talks to (the real backend
 * cannot be had). It serves one family from stubs/server/data/family.json on 127.0.0.1 and
 * computes every answer from the request and that data.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * All answers are computed from one mutable JsonObject, and requests run one at a time under its
 * lock.
 */
public final class OrderingServer {

    public static final String DATA_FILE = "stubs/server/data/family.json";
    private static final String[] PROFILE = {"name", "surname", "phone", "postcode", "address", "floor"};

    private final HttpServer http;
    private final JsonObject data;
    private final Gson gson = new Gson();

    private OrderingServer(HttpServer http, JsonObject data) {
        this.http = http;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one), reading the data file below the working directory. */
    public static OrderingServer start(int port) {
        // The path is relative to the working directory. A read or bind failure surfaces as
        // UncheckedIOException.
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            OrderingServer server = new OrderingServer(http, new JsonParser().parse(reader).getAsJsonObject());
            // Only paths under /api/ reach handle. HttpServer answers any other path itself.
            http.createContext("/api/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        // The port is read from the bound address, so start(0) reports the port actually chosen.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    /** The live data; a change applies from the next request on. */
    public JsonObject data() {
        return data;
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            // Routing includes writes such as new guests and bundle ids, so each request sees and
            // leaves the data whole.
            synchronized (data) {
                body = route(exchange);
            }
        } catch (HttpError e) {
            status = e.status;
            body = obj("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            body = obj("error", String.valueOf(e));
        }
        // Only image() returns bytes. Every other route returns a JsonElement.
        boolean png = body instanceof byte[];
        byte[] bytes = png ? (byte[]) body : gson.toJson((JsonElement) body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/json; charset=utf-8");
        // A body is never empty, so its length is never 0, which HttpServer would take as chunked.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        JsonObject body = null;
        if (method.equals("POST") || method.equals("PUT")) {
            // This runs for every POST or PUT before routing, so a body that is not a JSON object
            // gives 400 even on an unknown path.
            body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String key = method + " " + String.join("/", path);
        if (path.length == 3 && (path[0].equals("families") || path[0].equals("restaurants"))) {
            key = method + " " + path[0] + "/*/" + path[2];
            if (path[0].equals("families")) {
                checkFamily(path[1]);
            }
        }
        switch (key) {
            case "GET families/*/customization":
                return customization();
            case "GET families/*/restaurants":
                return family();
            case "GET families/*/delivery-start-price":
                return deliveryStartPrice();
            case "GET families/*/reorder":
                // An unknown or missing token gives 401 before reorder runs.
                return reorder(userByToken(auth));
            case "GET families/*/addresses":
                return searchAddresses(query.getOrDefault("query", ""));
            case "GET app/update":
                return checkUpdate(query);
            case "POST app/bundle-id":
                return updateBundleId(body);
            case "POST users/login":
                return login(body);
            case "POST users/guest":
                return createGuest(body);
            case "GET users/me":
                return userInfo(userByToken(auth));
            case "PUT users/me":
                return updateUser(userByToken(auth), body);
            case "GET geocode":
                return geocode(query.get("placeId"));
            case "GET restaurants/*/postcode-check":
                return checkPostcode(restaurant(path[1]), query.get("postcode"));
            case "GET restaurants/*/postcodes":
                return deliveryRules(restaurant(path[1]), "postcodes");
            case "GET restaurants/*/delivery-zone":
                return deliveryZone(restaurant(path[1]), Double.parseDouble(query.get("lat")),
                        Double.parseDouble(query.get("lng")));
            case "GET restaurants/*/promo-code":
                return checkPromoCode(restaurant(path[1]), query.get("code"), Double.parseDouble(query.get("price")));
            case "POST orders/payment-fees":
                return paymentFees(body);
            default:
                // "images/<name>" has two segments, so it cannot match the starred keys.
                if (path.length == 2 && path[0].equals("images") && method.equals("GET")) {
                    return image(path[1]);
                }
                throw new HttpError(404, "Not found: " + key);
        }
    }

    private JsonElement customization() {
        // The copy keeps the stored relative URLs. A relative value such as "images/logo" gains
        // this server's base URL.
        JsonObject result = data.getAsJsonObject("customization").deepCopy();
        for (String name : new String[]{"mobilePaymentPageUrl", "homeScreenLogo", "backgroundImage"}) {
            String url = string(result, name);
            if (url != null && !url.startsWith("http")) {
                result.addProperty(name, baseUrl() + url);
            }
        }
        return result;
    }

    private JsonElement family() {
        JsonObject family = data.getAsJsonObject("family");
        JsonArray restaurants = new JsonArray();
        for (JsonElement restaurant : data.getAsJsonArray("restaurants")) {
            restaurants.add(restaurantForApp(restaurant.getAsJsonObject()));
        }
        return obj("name", string(family, "name"), "deliveryPriceModeId", family.get("deliveryPriceModeId"),
                "restaurants", restaurants);
    }

    /**
     * The restaurant as the app sees it: one opening-hours entry per day ("days" lists the days
     * an entry holds for), closings dated from today, the delivery rules left out.
     */
    private JsonObject restaurantForApp(JsonObject restaurant) {
        // The stored record keeps "days" and the day offsets for the next request. Only the copy
        // is reshaped.
        JsonObject result = restaurant.deepCopy();
        result.remove("postcodes");
        result.remove("deliveryZones");
        JsonArray hours = new JsonArray();
        for (JsonElement element : array(restaurant, "openingHours")) {
            // An entry with days [1, 2] becomes two entries, with dayOfWeek 1 and 2. Each entry
            // must hold a days array.
            for (JsonElement day : element.getAsJsonObject().getAsJsonArray("days")) {
                JsonObject entry = element.getAsJsonObject().deepCopy();
                entry.remove("days");
                entry.add("dayOfWeek", day);
                hours.add(entry);
            }
        }
        result.add("openingHours", hours);
        JsonArray closings = new JsonArray();
        for (JsonElement element : array(restaurant, "temporaryClosing")) {
            JsonObject closing = element.getAsJsonObject().deepCopy();
            // The offsets count days from today. 0 means local midnight today and -1 means
            // yesterday.
            closing.addProperty("closedFromLong", daysFromToday(closing.remove("closedFromDays").getAsInt()));
            closing.addProperty("closedToLong", daysFromToday(closing.remove("closedToDays").getAsInt()));
            closings.add(closing);
        }
        result.add("temporaryClosing", closings);
        return result;
    }

    private static long daysFromToday(int days) {
        // Midnight in the server JVM's default zone, so the millis depend on that zone.
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The lowest delivery price of any delivering restaurant, by postcode or by zone. */
    private JsonElement deliveryStartPrice() {
        double min = Double.MAX_VALUE;
        for (JsonElement element : data.getAsJsonArray("restaurants")) {
            JsonObject restaurant = element.getAsJsonObject();
            for (String rulesKey : new String[]{"postcodes", "deliveryZones"}) {
                for (JsonElement rule : deliveryRules(restaurant, rulesKey)) {
                    min = Math.min(min, rule.getAsJsonObject().get("price").getAsDouble());
                }
            }
        }
        // The price is 0 when no restaurant delivers.
        return obj("price", min == Double.MAX_VALUE ? 0 : min);
    }

    /** The restaurants the user has ordered from, most recent order first. */
    private JsonElement reorder(JsonObject user) {
        // The set keeps each restaurant's first order and drops repeats, so the result is
        // newest-first only if orders are stored newest-first. An unknown restaurantId fails the
        // whole request with 404.
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement order : array(user, "orders")) {
            ids.add(order.getAsJsonObject().get("restaurantId").getAsString());
        }
        JsonArray result = new JsonArray();
        for (String id : ids) {
            result.add(restaurantForApp(restaurant(id)));
        }
        return result;
    }

    /** Addresses whose description holds every word of the query. */
    private JsonElement searchAddresses(String query) {
        // "Main St, 5" gives the words main, st and 5. A blank query gives [""] and so matches
        // nothing.
        String[] words = query.toLowerCase(Locale.ROOT).replace(",", " ").trim().split("\\s+");
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("addresses")) {
            String description = string(element.getAsJsonObject(), "description");
            boolean matches = !words[0].isEmpty();
            for (String word : words) {
                matches &= description.toLowerCase(Locale.ROOT).contains(word);
            }
            if (matches) {
                result.add(obj("placeId", string(element.getAsJsonObject(), "placeId"), "description", description));
            }
        }
        return result;
    }

    private JsonElement geocode(String placeId) {
        for (JsonElement element : data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            if (string(address, "placeId").equals(placeId)) {
                return obj("geometry", obj("location", obj("lat", address.get("lat"), "lng", address.get("lng"))));
            }
        }
        throw new HttpError(404, "Unknown place " + placeId);
    }

    private JsonElement checkUpdate(Map<String, String> query) {
        checkFamily(query.get("familyId"));
        String version = query.get("version");
        // familyId is checked first. Only platform "1" is answered.
        if (version == null || !"1".equals(query.get("platformId"))) {
            throw new HttpError(400, "platformId 1 and version are needed");
        }
        JsonObject app = data.getAsJsonObject("app");
        return obj("needUpdate", compareVersions(version, string(app, "latestVersion")) < 0,
                "needForceUpdate", compareVersions(version, string(app, "minimumVersion")) < 0);
    }

    /**
     * Parts compare as numbers and a missing part counts as 0: "1.10" > "1.9" and "1.2" equals
     * "1.2.0". Only the sign of the result counts, and a non-numeric part gives 400.
     */
    private static int compareVersions(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int diff = (i < aParts.length ? Integer.parseInt(aParts[i]) : 0) - (i < bParts.length ? Integer.parseInt(bParts[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private JsonElement updateBundleId(JsonObject body) {
        checkFamily(string(body, "familyId"));
        String bundleId = string(body, "bundleId");
        if (bundleId == null || bundleId.isEmpty() || !body.has("platformId")) {
            throw new HttpError(400, "platformId and bundleId are needed");
        }
        JsonObject app = data.getAsJsonObject("app");
        if (!app.has("bundleIds")) {
            // The map is created on first use. A later post for the same platformId replaces its
            // bundle id.
            app.add("bundleIds", new JsonObject());
        }
        app.getAsJsonObject("bundleIds").addProperty(string(body, "platformId"), bundleId);
        return obj("result", true);
    }

    private JsonElement login(JsonObject body) {
        checkFamily(string(body, "familyId"));
        JsonObject user = userByEmail(string(body, "email"));
        String hash = string(body, "passwordMd5");
        // The hex hash compares without case. An unknown email and a wrong hash give the same 401.
        if (user == null || hash == null || !hash.equalsIgnoreCase(string(user, "passwordMd5"))) {
            throw new HttpError(401, "Wrong email or password");
        }
        return userInfo(user);
    }

    private JsonElement createGuest(JsonObject body) {
        checkFamily(string(body, "familyId"));
        // A missing email becomes "null", which the pattern rejects.
        String email = String.valueOf(string(body, "email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, "A valid email is needed");
        }
        // Emails are unique without regard to case.
        if (userByEmail(email) != null) {
            throw new HttpError(409, "The email " + email + " is already in use");
        }
        // The client sends this token back as "Bearer <token>".
        JsonObject user = obj("token", "tok-" + UUID.randomUUID(), "email", email, "guest", true,
                "wishHearNews", body.get("wishHearNews"), "orders", new JsonArray());
        for (String field : PROFILE) {
            user.add(field, body.get(field));
        }
        data.getAsJsonArray("users").add(user);
        return userInfo(user);
    }

    private JsonElement userInfo(JsonObject user) {
        // passwordMd5 and orders are never sent back.
        JsonObject result = obj("token", user.get("token"), "email", user.get("email"), "wishHearNews", user.get("wishHearNews"));
        for (String field : PROFILE) {
            result.add(field, user.get(field));
        }
        return result;
    }

    /** Stores the profile; one without a phone number is refused. */
    private JsonElement updateUser(JsonObject user, JsonObject body) {
        String phone = string(body, "phone");
        // A blank phone stores nothing but still answers 200 with resultIsOK false.
        boolean ok = phone != null && !phone.trim().isEmpty();
        if (ok) {
            for (String field : PROFILE) {
                // PUT never changes the surname.
                if (!field.equals("surname")) {
                    // A profile field left out of the body is stored as null, clearing the old
                    // value.
                    user.add(field, body.get(field));
                }
            }
            if (body.has("optIn")) {
                user.add("wishHearNews", body.getAsJsonObject("optIn").get("wishHearNews"));
            }
        }
        return obj("resultIsOK", ok);
    }

    private JsonElement checkPostcode(JsonObject restaurant, String postcode) {
        for (JsonElement element : deliveryRules(restaurant, "postcodes")) {
            JsonObject rule = element.getAsJsonObject();
            // Spaces and case are ignored, so "sw1a 1aa" matches "SW1A1AA". A missing postcode is
            // compared as "null".
            if (normalizePostcode(string(rule, "zipCode")).equals(normalizePostcode(String.valueOf(postcode)))) {
                return obj("valid", true, "price", rule.get("price"));
            }
        }
        return obj("valid", false, "price", 0);
    }

    private static String normalizePostcode(String postcode) {
        return postcode.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
    }

    /**
     * The smallest zone around the restaurant that holds the point. Error 2000: the restaurant has
     * no delivery zone; 1000: the point lies beyond its largest zone.
     */
    private JsonElement deliveryZone(JsonObject restaurant, double lat, double lng) {
        double distance = haversineMetres(restaurant.get("latitude").getAsDouble(),
                restaurant.get("longitude").getAsDouble(), lat, lng);
        JsonObject zone = null;
        double maxRadiusKm = 0;
        for (JsonElement element : deliveryRules(restaurant, "deliveryZones")) {
            JsonObject candidate = element.getAsJsonObject();
            double radiusKm = candidate.get("radiusKm").getAsDouble();
            maxRadiusKm = Math.max(maxRadiusKm, radiusKm);
            // The smallest radius that holds the point wins. Between equal radii the first listed
            // stays.
            if (distance <= radiusKm * 1000 && (zone == null || radiusKm < zone.get("radiusKm").getAsDouble())) {
                zone = candidate;
            }
        }
        JsonArray destination = new JsonArray();
        destination.add(nearestAddress(lat, lng));
        // For example, 1534.4 m gives distance "1534" and displayDistance "1.5 km".
        JsonObject address = obj("price", zone == null ? 0 : zone.get("price").getAsDouble(),
                "deliveryMinAmount", zone == null ? 0 : zone.get("minAmount").getAsDouble(),
                "distance", String.valueOf(Math.round(distance)),
                "maximumDistance", String.format(Locale.ROOT, "%.1f km", maxRadiusKm),
                "displayDistance", String.format(Locale.ROOT, "%.1f km", distance / 1000),
                "destinationAddress", destination);
        // 2000 takes precedence: no zones, a non-delivering restaurant and zones of radius 0 all
        // leave maxRadiusKm at 0.
        return obj("errorCode", maxRadiusKm == 0 ? 2000 : zone == null ? 1000 : 0, "addressResponse", address);
    }

    /** The known address within 100 m of the point, else the coordinates. */
    private String nearestAddress(double lat, double lng) {
        for (JsonElement element : data.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            // This takes the first address in data order within 100 m, not the nearest one.
            if (haversineMetres(address.get("lat").getAsDouble(), address.get("lng").getAsDouble(), lat, lng) <= 100) {
                return string(address, "description");
            }
        }
        return String.format(Locale.ROOT, "%.5f, %.5f", lat, lng);
    }

    static double haversineMetres(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        // A sphere of radius 6,371 km: 0.01° of latitude is about 1112 m.
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** Accepts the code or tells why not; price is the order total before discounts. */
    private JsonElement checkPromoCode(JsonObject restaurant, String code, double price) {
        for (JsonElement element : data.getAsJsonArray("promoCodes")) {
            JsonObject promo = element.getAsJsonObject();
            // The code is trimmed and compared without case. The first matching code decides, even
            // when it is refused.
            if (!string(promo, "code").equalsIgnoreCase(String.valueOf(code).trim())) {
                continue;
            }
            double minimum = promo.get("minimumOrder").getAsDouble();
            double maximum = promo.get("maximumOrder").getAsDouble();
            String error = null;
            // JSON equality: a string id "5" does not match a numeric 5 in restaurantIds.
            if (promo.has("restaurantIds") && !promo.getAsJsonArray("restaurantIds").contains(restaurant.get("id"))) {
                error = "This promo code is not valid at " + string(restaurant, "name");
            } else if (price < minimum) {
                error = String.format(Locale.ROOT, "You have not reached the minimum order value of %.2f", minimum);
            } else if (maximum > 0 && price > maximum) {
                error = String.format(Locale.ROOT, "You have exceeded the maximum order value of %.2f", maximum);
            }
            if (error != null) {
                return obj("result", false, "error", error);
            }
            return obj("result", true, "promoCode", obj("id", promo.get("id"), "code", promo.get("code"),
                    "discountPercent", promo.get("discountPercent"), "otherOffers", promo.get("otherOffers")));
        }
        return obj("result", false, "error", "The promo code is not valid");
    }

    /** Each method's fee: its fixed part plus its percent of the order amount. */
    private JsonElement paymentFees(JsonObject order) {
        // Called only so that an unknown restaurant gives 404.
        restaurant(string(order, "restaurantId"));
        double amount = order.has("amount") ? order.get("amount").getAsDouble() : 0;
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("paymentMethods")) {
            JsonObject method = element.getAsJsonObject();
            // For example, 1.00 fixed plus 2.5 % of 200 gives 6.00, rounded to cents.
            double fee = method.get("fixedFee").getAsDouble() + amount * method.get("percentFee").getAsDouble() / 100;
            result.add(obj("id", method.get("id"), "name", method.get("name"), "fee", Math.round(fee * 100) / 100.0));
        }
        return result;
    }

    /** A square PNG in the colour the data gives the image name. */
    private byte[] image(String name) throws IOException {
        JsonObject images = data.getAsJsonObject("images");
        if (images == null || !images.has(name)) {
            throw new HttpError(404, "No image " + name);
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        // Color.decode takes forms such as "#RRGGBB". Any other text gives 400.
        graphics.setColor(Color.decode(images.get(name).getAsString()));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void checkFamily(String familyId) {
        if (!string(data.getAsJsonObject("family"), "id").equals(familyId)) {
            throw new HttpError(404, "Unknown family " + familyId);
        }
    }

    private JsonObject restaurant(String id) {
        for (JsonElement element : data.getAsJsonArray("restaurants")) {
            // Ids compare as strings, so a numeric 5 in the data matches "5".
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new HttpError(404, "Unknown restaurant " + id);
    }

    /** The restaurant's postcodes or zones; none when it does not deliver. */
    private static JsonArray deliveryRules(JsonObject restaurant, String name) {
        // canDelivery false hides listed postcodes and zones from every delivery answer. A missing
        // canDelivery gives 400.
        return restaurant.get("canDelivery").getAsBoolean() ? array(restaurant, name) : new JsonArray();
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (string(element.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userByToken(String authorization) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            // The header must be exactly "Bearer " plus the token, with case kept.
            if (("Bearer " + string(element.getAsJsonObject(), "token")).equals(authorization)) {
                return element.getAsJsonObject();
            }
        }
        throw new HttpError(401, "Sign in needed");
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        // A missing or JSON null member gives null. An object or array member throws.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A JSON object of name/value pairs. */
    private JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement
                    ? (JsonElement) pairs[i + 1] : gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Pairs without "=" or with an empty name are dropped. A repeated name keeps its last
        // value, and "+" decodes to a space.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
