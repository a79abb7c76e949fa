/*
 * Stand-in for the loyalty reward API that the app reaches through Config.rewardApiEndpoint
 * (com.selsalix.amara.loyalty.Api.ApiHelper, Volley form POSTs). The real API cannot be had; this
 * small server keeps the same state in memory: per-customer point lots with expiry dates, reward
 * categories, partners (with the cashier PIN), promos, banners and ads, the customers' bought
 * rewards and their point history. Seed data: stubs/resources/stubs/reward/seed.json.
 *
 * Endpoints (all on url(), which ends with "/" because ApiHelper appends the name directly):
 *   POST loyality        customer_id                                    -> LoyaltyModel
 *   POST reward_purchase customer_id, promo_id                          -> RewardPurchaseModel
 *   POST my-rewards      customer_id                                    -> MyRewardsModel
 *   POST redeem-varify   customer_id, secret_code, customer_purchase_id -> ReedemVarifyModel
 *   POST user-log        customer_id                                    -> HistoryModel
 *   GET  images/NAME.png (a plain one-colour picture), ads/ID (the ad's page)
 * The customer is the form parameter customer_id, which the app fills with the stored login name;
 * there is no token. The Content-Language header the app sends is not used: messages are English.
 * A customer the seed does not know is enrolled with no points on first use. Every API answer is
 * HTTP 200 with the result in meta.status (200, or 400/404 with response.message), because the
 * app only shows a failure message from a parsed body and ignores HTTP errors.
 * Binds 127.0.0.1 only.
 */
package stubs.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds every map from the seed resource when constructed, dating promos, lots and seeded
 * purchases from the start day. It then serves requests through handle, which answers image and ad
 * paths itself. Other paths merge form and query fields, fetch the customer (created if unknown,
 * expired lots dropped) and call one synchronized endpoint method. Buying spends the
 * soonest-expiring lots first and logs the purchase. Eligibility compares the customer's and
 * everyone's purchase counts with promo_per_usage and limit. Redeeming checks the partner PIN, or
 * the promo's secret code when it has no partner. The public accessors share this state under the
 * object lock for tests.
 */
public class RewardServer {
    public static final String SEED = "/stubs/reward/seed.json";

    /** AppConst log types. */
    static final int LOG_PURCHASE = 1, LOG_EXPIRED = 2, LOG_EARNED = 3, LOG_EARNED_CHUNK_USER = 4, LOG_CUSTOMER_CARE = 5;
    /** AppConst promo status and types. */
    static final int PROMO_UN_USED = 1, PROMO_USED = 2, PROMO_TYPE_VOUCHER = 3;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final LocalDateTime started = LocalDateTime.now();

    private String defaultCustomerType;
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> partners = new LinkedHashMap<>();
    private final Map<Integer, Promo> promos = new LinkedHashMap<>();
    private final List<JsonObject> ads = new ArrayList<>();
    private final Map<String, Customer> customers = new HashMap<>();
    private final Map<Integer, Purchase> purchases = new LinkedHashMap<>();
    private int nextPurchaseId = 1;

    static class Promo {
        JsonObject seed;
        int id, categoryId, typeId, limit, perUser;
        Integer partnerId;
        double points;
        LocalDate start, end;
        String createdAt;
    }

    static class Lot {
        double points;
        LocalDate expiry;
    }

    static class Log {
        int type;
        double point;
        String message;
        LocalDateTime at;
    }

    static class Customer {
        String id, type;
        final List<Lot> lots = new ArrayList<>();
        final List<Log> logs = new ArrayList<>();
    }

    static class Purchase {
        int id, promoId, status;
        String customerId, voucherCode;
        LocalDateTime at, updatedAt;
    }

    private RewardServer(int port) throws IOException {
        loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static RewardServer start(int port) throws IOException {
        return new RewardServer(port);
    }

    /** Base URL for Config.rewardApiEndpoint, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- state accessors for tests ----

    /** The customer's current (unexpired) points. */
    public synchronized double points(String customerId) {
        return currentPoints(customer(customerId));
    }

    /** Ids (customer_purchase_id) of the customer's bought rewards, newest first. */
    public synchronized List<Integer> purchaseIds(String customerId) {
        List<Integer> ids = new ArrayList<>();
        for (Purchase p : purchasesOf(customer(customerId).id)) {
            ids.add(p.id);
        }
        return ids;
    }

    /** Promo id of one bought reward. */
    public synchronized int purchasePromoId(int customerPurchaseId) {
        return purchases.get(customerPurchaseId).promoId;
    }

    /** Status of one bought reward: 1 unused, 2 used. */
    public synchronized int rewardStatus(int customerPurchaseId) {
        return purchases.get(customerPurchaseId).status;
    }

    /** Types of the customer's history logs, newest first. */
    public synchronized List<Integer> logTypes(String customerId) {
        List<Integer> types = new ArrayList<>();
        for (Log log : sortedLogs(customer(customerId))) {
            types.add(log.type);
        }
        return types;
    }

    /** The code redeem-varify expects for a promo: its partner's cashier PIN, else its secret code. */
    public synchronized String cashierPin(int promoId) {
        Promo promo = promos.get(promoId);
        return promo.partnerId != null ? str(partners.get(promo.partnerId), "pin") : str(promo.seed, "promo_secret_code");
    }

    // ---- seed ----

    private void loadSeed() throws IOException {
        JsonObject seed;
        try (InputStream in = RewardServer.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IOException("seed not on the class path: " + SEED);
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        defaultCustomerType = seed.get("default_customer_type").getAsString();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            categories.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("partners")) {
            partners.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        LocalDate today = started.toLocalDate();
        for (JsonElement e : seed.getAsJsonArray("promos")) {
            JsonObject o = e.getAsJsonObject();
            Promo p = new Promo();
            p.seed = o;
            p.id = o.get("id").getAsInt();
            p.categoryId = o.get("category_id").getAsInt();
            p.typeId = o.get("type_id").getAsInt();
            p.partnerId = o.get("partner_id").isJsonNull() ? null : o.get("partner_id").getAsInt();
            p.points = Double.parseDouble(o.get("points").getAsString());
            p.limit = o.get("limit").getAsInt();
            p.perUser = Integer.parseInt(o.get("promo_per_usage").getAsString());
            p.start = today.plusDays(o.get("start_offset_days").getAsInt());
            p.end = today.plusDays(o.get("end_offset_days").getAsInt());
            p.createdAt = p.start.atStartOfDay().format(DATE_TIME);
            promos.put(p.id, p);
        }
        for (JsonElement e : seed.getAsJsonArray("ads")) {
            ads.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject o = e.getAsJsonObject();
            Customer c = new Customer();
            c.id = o.get("customer_id").getAsString();
            c.type = o.get("customer_type").getAsString();
            customers.put(c.id, c);
            for (JsonElement l : o.getAsJsonArray("lots")) {
                JsonObject lo = l.getAsJsonObject();
                Lot lot = new Lot();
                lot.points = lo.get("points").getAsDouble();
                lot.expiry = today.plusDays(lo.get("expires_in_days").getAsInt());
                c.lots.add(lot);
                int type = lo.get("type").getAsInt();
                addLog(c, type, lot.points, earnMessage(type, lot.points), started.minusDays(lo.get("days_ago").getAsInt()));
            }
            expire(c);
            for (JsonElement pe : o.getAsJsonArray("purchases")) {
                JsonObject po = pe.getAsJsonObject();
                Purchase p = buy(c, promos.get(po.get("promo_id").getAsInt()), started.minusDays(po.get("days_ago").getAsInt()));
                if (po.get("used").getAsBoolean()) {
                    p.status = PROMO_USED;
                }
            }
        }
    }

    // ---- rules ----

    private Customer customer(String id) {
        Customer c = customers.get(id);
        if (c == null) {
            c = new Customer();
            c.id = id;
            c.type = defaultCustomerType;
            customers.put(id, c);
        }
        expire(c);
        return c;
    }

    /** Lots whose expiry day has passed are removed and logged as expired. */
    private void expire(Customer c) {
        LocalDate today = LocalDate.now();
        for (Lot lot : new ArrayList<>(c.lots)) {
            if (lot.expiry.isBefore(today)) {
                c.lots.remove(lot);
                if (lot.points > 0) {
                    addLog(c, LOG_EXPIRED, lot.points, fmt(lot.points) + " points expired on " + lot.expiry.format(DATE),
                            lot.expiry.plusDays(1).atStartOfDay());
                }
            }
        }
    }

    private double currentPoints(Customer c) {
        double sum = 0;
        for (Lot lot : c.lots) {
            sum += lot.points;
        }
        return sum;
    }

    private List<Purchase> purchasesOf(String customerId) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.customerId.equals(customerId)) {
                list.add(0, p);
            }
        }
        return list;
    }

    /** Purchases of the promo by one customer, or by everyone when customerId is null. */
    private int countPurchases(Promo promo, String customerId) {
        int n = 0;
        for (Purchase p : purchases.values()) {
            if (p.promoId == promo.id && (customerId == null || p.customerId.equals(customerId))) {
                n++;
            }
        }
        return n;
    }

    /** 0 when the customer may buy the promo, 1 when the customer's own limit is used up, 2 when the promo's. */
    private int limitEndType(Customer c, Promo promo) {
        if (countPurchases(promo, c.id) >= promo.perUser) {
            return 1;
        }
        if (countPurchases(promo, null) >= promo.limit) {
            return 2;
        }
        return 0;
    }

    private boolean active(Promo promo) {
        LocalDate today = LocalDate.now();
        return !today.isBefore(promo.start) && !today.isAfter(promo.end);
    }

    /** Takes the points from the lots that expire first and records the reward. */
    private Purchase buy(Customer c, Promo promo, LocalDateTime at) {
        double left = promo.points;
        c.lots.sort(Comparator.comparing((Lot l) -> l.expiry));
        for (Lot lot : c.lots) {
            double take = Math.min(lot.points, left);
            lot.points -= take;
            left -= take;
        }
        c.lots.removeIf(l -> l.points <= 0);
        Purchase p = new Purchase();
        p.id = nextPurchaseId++;
        p.promoId = promo.id;
        p.customerId = c.id;
        p.status = PROMO_UN_USED;
        p.at = at;
        p.updatedAt = at;
        if (promo.typeId == PROMO_TYPE_VOUCHER) {
            p.voucherCode = str(promo.seed, "promo_code") + "-" + String.format("%04d", p.id);
        }
        purchases.put(p.id, p);
        addLog(c, LOG_PURCHASE, promo.points, "Purchased <b>" + str(promo.seed, "promo_name") + "</b> with "
                + fmt(promo.points) + " points", at);
        return p;
    }

    private void addLog(Customer c, int type, double point, String message, LocalDateTime at) {
        Log log = new Log();
        log.type = type;
        log.point = point;
        log.message = message;
        log.at = at;
        c.logs.add(log);
    }

    private static String earnMessage(int type, double points) {
        if (type == LOG_CUSTOMER_CARE) {
            return "Customer care added " + fmt(points) + " points";
        }
        return "You earned " + fmt(points) + " points";
    }

    private List<Log> sortedLogs(Customer c) {
        List<Log> logs = new ArrayList<>(c.logs);
        logs.sort(Comparator.comparing((Log l) -> l.at).reversed());
        return logs;
    }

    // ---- endpoints ----

    private synchronized JsonObject loyalty(Customer c) {
        JsonObject r = new JsonObject();
        r.addProperty("customer_type", c.type);
        r.addProperty("current_points", currentPoints(c));
        r.addProperty("message", "Success");
        Lot first = null;
        double expiring = 0;
        for (Lot lot : c.lots) {
            if (first == null || lot.expiry.isBefore(first.expiry)) {
                first = lot;
            }
        }
        for (Lot lot : c.lots) {
            if (lot.expiry.equals(first.expiry)) {
                expiring += lot.points;
            }
        }
        r.addProperty("expiry_point", expiring);
        r.addProperty("expiry_date", first == null ? "" : first.expiry.format(DATE));

        JsonArray special = new JsonArray();
        JsonArray plans = new JsonArray();
        JsonArray all = new JsonArray();
        Map<Integer, JsonArray> byCategory = new LinkedHashMap<>();
        for (Integer id : categories.keySet()) {
            byCategory.put(id, new JsonArray());
        }
        for (Promo promo : promos.values()) {
            if (!active(promo)) {
                continue;
            }
            JsonObject item = promoJson(promo, c);
            byCategory.get(promo.categoryId).add(item);
            if (promo.seed.get("feature_status").getAsInt() == 1) {
                JsonObject banner = item.deepCopy();
                banner.addProperty("banner_type", "promo");
                special.add(banner);
            }
            if (promo.typeId == 1) {
                JsonObject plan = item.deepCopy();
                plan.addProperty("feature_status", String.valueOf(promo.seed.get("feature_status").getAsInt()));
                plan.add("partner", promo.partnerId == null ? JsonNull.INSTANCE
                        : partners.get(promo.partnerId).get("partner_name"));
                plan.add("category", categoryJson(categories.get(promo.categoryId)));
                plans.add(plan);
            }
            JsonObject one = item.deepCopy();
            one.add("category", categoryJson(categories.get(promo.categoryId)));
            all.add(one);
        }
        for (JsonObject ad : ads) {
            JsonObject banner = new JsonObject();
            banner.addProperty("id", ad.get("id").getAsInt());
            banner.addProperty("banner_type", "ads");
            banner.addProperty("title", str(ad, "title"));
            banner.addProperty("link", url() + str(ad, "link"));
            banner.addProperty("image", url() + str(ad, "image"));
            banner.addProperty("can_purchase", 0);
            special.add(banner);
        }
        JsonArray categoryPromo = new JsonArray();
        for (Map.Entry<Integer, JsonArray> e : byCategory.entrySet()) {
            JsonObject cat = categoryJson(categories.get(e.getKey()));
            cat.add("promo_data", e.getValue());
            categoryPromo.add(cat);
        }
        r.add("special_deals", special);
        r.add("plan_promo", plans);
        r.add("category_promo", categoryPromo);
        r.add("all_promo", all);
        return ok(r);
    }

    private synchronized JsonObject purchase(Customer c, String promoId) {
        Promo promo = null;
        try {
            promo = promos.get(Integer.parseInt(promoId));
        } catch (NumberFormatException ignored) {
        }
        if (promo == null || !active(promo)) {
            return fail(404, "This reward is not available.");
        }
        int limitEnd = limitEndType(c, promo);
        if (limitEnd == 1) {
            return fail(400, "Your limit is over for this promo.");
        }
        if (limitEnd == 2) {
            return fail(400, "This promo limit is over.");
        }
        if (currentPoints(c) < promo.points) {
            return fail(400, "You do not have enough points. You have " + fmt(currentPoints(c)) + " points and this reward needs "
                    + fmt(promo.points) + ".");
        }
        buy(c, promo, LocalDateTime.now());
        JsonObject r = new JsonObject();
        r.addProperty("message", "You have bought " + str(promo.seed, "promo_name") + " for " + fmt(promo.points)
                + " points. Points left: " + fmt(currentPoints(c)) + ".");
        r.add("rewards", rewardsJson(c));
        return ok(r);
    }

    private synchronized JsonObject myRewards(Customer c) {
        JsonObject r = new JsonObject();
        r.add("rewards", rewardsJson(c));
        return ok(r);
    }

    private synchronized JsonObject redeem(Customer c, String secretCode, String purchaseId) {
        Purchase p = null;
        try {
            p = purchases.get(Integer.parseInt(purchaseId));
        } catch (NumberFormatException ignored) {
        }
        if (p == null || !p.customerId.equals(c.id)) {
            return fail(404, "This reward was not found.");
        }
        if (p.status == PROMO_USED) {
            return fail(400, "This reward has already been used.");
        }
        Promo promo = promos.get(p.promoId);
        String expected = cashierPin(promo.id);
        if (expected == null || !expected.equals(secretCode)) {
            return fail(400, "Wrong PIN. Please ask the cashier to enter the PIN again.");
        }
        p.status = PROMO_USED;
        p.updatedAt = LocalDateTime.now();
        JsonObject r = new JsonObject();
        r.addProperty("message", str(promo.seed, "promo_name") + " has been used.");
        return ok(r);
    }

    private synchronized JsonObject userLog(Customer c) {
        JsonArray list = new JsonArray();
        int id = c.logs.size();
        for (Log log : sortedLogs(c)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id--);
            o.addProperty("customer_id", c.id);
            o.addProperty("type", String.valueOf(log.type));
            o.addProperty("point", fmt(log.point));
            o.addProperty("message", log.message);
            o.addProperty("created_at", log.at.format(DATE_TIME));
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("logs_separate", list);
        return ok(r);
    }

    // ---- JSON shapes ----

    private JsonObject promoJson(Promo promo, Customer c) {
        JsonObject s = promo.seed;
        JsonObject o = new JsonObject();
        o.addProperty("id", promo.id);
        o.addProperty("promo_code", str(s, "promo_code"));
        o.addProperty("category_id", promo.categoryId);
        o.addProperty("type_id", promo.typeId);
        o.addProperty("promo_name", str(s, "promo_name"));
        o.addProperty("promo_name_burmese", str(s, "promo_name_burmese"));
        o.addProperty("points", fmt(promo.points));
        o.addProperty("promo_description", str(s, "promo_description"));
        o.addProperty("promo_description_burmese", str(s, "promo_description_burmese"));
        o.addProperty("limit", promo.limit);
        o.addProperty("promo_per_usage", String.valueOf(promo.perUser));
        o.addProperty("image", url() + "images/promo_" + promo.id + ".png");
        o.addProperty("start_date", promo.start.format(DATE));
        o.addProperty("end_date", promo.end.format(DATE));
        o.addProperty("redem_duration", s.get("redem_duration").getAsInt());
        o.addProperty("partner_ids", promo.partnerId == null ? null : String.valueOf(promo.partnerId));
        o.addProperty("feature_status", s.get("feature_status").getAsInt());
        o.addProperty("status", 1);
        o.addProperty("base_plan", str(s, "base_plan"));
        o.addProperty("promo_image_logo", promo.partnerId == null ? null : url() + "images/partner_" + promo.partnerId + ".png");
        o.addProperty("promo_image_title", str(s, "promo_image_title"));
        o.addProperty("promo_image_title_burmese", str(s, "promo_image_title_burmese"));
        o.addProperty("created_at", promo.createdAt);
        o.addProperty("updated_at", promo.createdAt);
        if (c != null) {
            int limitEnd = limitEndType(c, promo);
            o.addProperty("can_purchase", limitEnd == 0 ? 1 : 0);
            o.addProperty("limit_end_type", limitEnd);
        }
        o.add("partner", promo.partnerId == null ? JsonNull.INSTANCE : partnerJson(partners.get(promo.partnerId)));
        return o;
    }

    /** A partner as the app sees it: the cashier PIN and password stay on the server. */
    private JsonObject partnerJson(JsonObject partner) {
        JsonObject o = new JsonObject();
        o.addProperty("id", partner.get("id").getAsInt());
        o.addProperty("category_id", partner.get("category_id").getAsInt());
        o.addProperty("partner_name", str(partner, "partner_name"));
        o.addProperty("owner_name", str(partner, "owner_name"));
        o.addProperty("location", str(partner, "location"));
        return o;
    }

    private JsonObject categoryJson(JsonObject category) {
        JsonObject o = new JsonObject();
        o.addProperty("id", category.get("id").getAsInt());
        o.addProperty("category_name", str(category, "category_name"));
        o.addProperty("category_name_burmese", str(category, "category_name_burmese"));
        o.addProperty("category_icon", url() + str(category, "category_icon"));
        return o;
    }

    private JsonArray rewardsJson(Customer c) {
        JsonArray list = new JsonArray();
        for (Purchase p : purchasesOf(c.id)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("customer_id", p.customerId);
            o.addProperty("promo_id", p.promoId);
            o.addProperty("status", p.status);
            o.addProperty("created_at", p.at.format(DATE_TIME));
            o.addProperty("updated_at", p.updatedAt.format(DATE_TIME));
            o.add("promo", promoJson(promos.get(p.promoId), null));
            if (p.voucherCode != null) {
                JsonObject voucher = new JsonObject();
                voucher.addProperty("voucher_code", p.voucherCode);
                o.add("voucher", voucher);
            } else {
                o.add("voucher", JsonNull.INSTANCE);
            }
            list.add(o);
        }
        return list;
    }

    private static JsonObject ok(JsonObject response) {
        return envelope(200, response);
    }

    private static JsonObject fail(int status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("message", message);
        return envelope(status, r);
    }

    private static JsonObject envelope(int status, JsonObject response) {
        JsonObject meta = new JsonObject();
        meta.addProperty("status", status);
        JsonObject o = new JsonObject();
        o.add("meta", meta);
        o.add("response", response);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** 150.0 -> "150", 12.5 -> "12.5". */
    static String fmt(double points) {
        return points == Math.rint(points) ? String.valueOf((long) points) : String.valueOf(points);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            if (path.startsWith("/ads/")) {
                JsonObject ad = null;
                for (JsonObject a : ads) {
                    if (("/" + str(a, "link")).equals(path)) {
                        ad = a;
                    }
                }
                if (ad == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=utf-8",
                            ("<html><body><h1>" + str(ad, "title") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> form = form(ex);
            String customerId = form.get("customer_id");
            JsonObject body;
            if (!path.equals("/loyality") && !path.equals("/reward_purchase") && !path.equals("/my-rewards")
                    && !path.equals("/redeem-varify") && !path.equals("/user-log")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (customerId == null || customerId.isEmpty()) {
                body = fail(400, "customer_id is required.");
            } else {
                Customer c;
                synchronized (this) {
                    c = customer(customerId);
                }
                switch (path) {
                    case "/loyality":
                        body = loyalty(c);
                        break;
                    case "/reward_purchase":
                        body = purchase(c, form.get("promo_id"));
                        break;
                    case "/my-rewards":
                        body = myRewards(c);
                        break;
                    case "/redeem-varify":
                        body = redeem(c, form.get("secret_code"), form.get("customer_purchase_id"));
                        break;
                    default:
                        body = userLog(c);
                        break;
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Form fields of the body (application/x-www-form-urlencoded, as Volley sends them) and the query. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : new String[]{query, buf.toString("UTF-8")}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 64x64 one-colour PNG whose light colour comes from the file name. */
    private static byte[] png(String name) throws IOException {
        int h = name.hashCode();
        byte r = (byte) (160 + (h & 0x3f)), g = (byte) (160 + ((h >> 6) & 0x3f)), b = (byte) (160 + ((h >> 12) & 0x3f));
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Runs the server on the port given as the first argument (default: a free one) until killed. */
    public static void main(String[] args) throws Exception {
        RewardServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Reward API stand-in on " + s.url());
        Thread.currentThread().join();
    }
}
