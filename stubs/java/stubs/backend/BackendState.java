// Stand-in for the app's REST backend (api/AppService.kt) and the GetPay payment API, written from
// the app's callers. This file holds the server's state: accounts, vouchers, registrations,
// payments and the catalogue, loaded from the classpath resource stubs/backend/seed.json.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the server side in the fields of one object in this process rather than behind a networked
 * REST service: each new BackendState rereads seed.json, so every instance starts from the seed
 * alone, and each seed time given as days, hours or months ago becomes an absolute time fixed when
 * the instance is built.
 */
public class BackendState {

    static final long DAY = 86400;
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject seed;
    final JsonObject settings;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Authorization header value -> msisdn. */
    final Map<String, String> tokens = new HashMap<>();
    /** Caller IP -> {msisdn, sso}. */
    final Map<String, JsonObject> ipAddresses = new HashMap<>();
    /** Unregistered SIM msisdn -> PUK. */
    final Map<String, String> unregisteredSims = new LinkedHashMap<>();
    /** Voucher code -> amount; usedVouchers holds code -> msisdn that used it. */
    final Map<String, Double> vouchers = new LinkedHashMap<>();
    public final Map<String, String> usedVouchers = new LinkedHashMap<>();
    final Map<String, Registration> registrations = new HashMap<>();
    /** Registered phone (simId of ResetPassword) -> msisdn and pin of a pending reset. */
    final Map<String, String[]> pendingResets = new HashMap<>();
    final Map<String, String> lastOtp = new HashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<Map<String, Object>> invites = new ArrayList<>();
    public final List<Map<String, Object>> locations = new ArrayList<>();

    BackendState() {
        try (Reader in = new InputStreamReader(
                BackendState.class.getResourceAsStream("/stubs/backend/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stubs/backend/seed.json not readable", e);
        }
        settings = seed.getAsJsonObject("settings");
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = new Account(e.getAsJsonObject());
            accounts.put(a.msisdn, a);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("ipAddresses").entrySet()) {
            ipAddresses.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("unregisteredSims")) {
            unregisteredSims.put(str(e, "msisdn"), str(e, "puk"));
        }
        for (JsonElement e : seed.getAsJsonArray("vouchers")) {
            vouchers.put(str(e, "code"), e.getAsJsonObject().get("amount").getAsDouble());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    static String str(JsonElement o, String key) {
        JsonElement v = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static Double dbl(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsDouble();
    }

    static boolean bool(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    int setting(String key) {
        return settings.get(key).getAsInt();
    }

    String issueToken(Account a) {
        String token = "Bearer " + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.msisdn);
        a.token = token;
        return token;
    }

    String newCode(String msisdn) {
        String c = code();
        lastOtp.put(msisdn, c);
        return c;
    }

    /** Adds a top-up to the main balance and takes back an emergency credit still owed. */
    void credit(Account a, double amount, String title) {
        a.currentBalance += amount;
        a.addPurchase(title, "balance", amount);
        if (a.emergencyOwed > 0) {
            a.currentBalance -= a.emergencyOwed;
            a.addPurchase("Emergency credit repayment", "balance", -a.emergencyOwed);
            a.emergencyOwed = 0;
        }
    }

    /** Plan details (PlanItemInfo) of every plan group, found by id. */
    JsonObject item(String groups, long id) {
        for (JsonElement g : seed.getAsJsonArray(groups)) {
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("groupItems")) {
                if (i.getAsJsonObject().get("id").getAsLong() == id) return i.getAsJsonObject();
            }
        }
        return null;
    }

    public static class Pack {
        public String title;
        public Double remainingData;
        public Double maxData;
        public long validUntil;
        public String primaryColor;
        public String secondaryColor;
        public boolean isUnlimited;

        Pack(String title, Double remainingData, Double maxData, long validUntil, String primaryColor,
             String secondaryColor, boolean isUnlimited) {
            this.title = title;
            this.remainingData = remainingData;
            this.maxData = maxData;
            this.validUntil = validUntil;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.isUnlimited = isUnlimited;
        }

        static Pack of(JsonElement o) {
            if (o == null || o.isJsonNull()) return null;
            return new Pack(str(o, "title"), dbl(o, "remainingData"), dbl(o, "maxData"),
                    now() + o.getAsJsonObject().get("validDays").getAsLong() * DAY,
                    str(o, "primaryColor"), str(o, "secondaryColor"), bool(o, "isUnlimited"));
        }
    }

    /** One row of the purchase history (the app's Purchase): time in seconds, amount GB or money. */
    public static class Purchase {
        public long time;
        public String title;
        public String type;
        public double amount;

        Purchase(long time, String title, String type, double amount) {
            this.time = time;
            this.title = title;
            this.type = type;
            this.amount = amount;
        }
    }

    /** The app's Notification. */
    public static class Note {
        public long time;
        public boolean isNew;
        public String text;
        public String uri;
        public String mediaType;
        public String mediaUrl;

        Note(long time, boolean isNew, String text, String uri, String mediaType, String mediaUrl) {
            this.time = time;
            this.isNew = isNew;
            this.text = text;
            this.uri = uri;
            this.mediaType = mediaType;
            this.mediaUrl = mediaUrl;
        }
    }

    public static class Friend {
        public final long id;
        public final String simId;
        public final String name;

        Friend(long id, String simId, String name) {
            this.id = id;
            this.simId = simId;
            this.name = name;
        }
    }

    /** A data gift waiting for its OTP. */
    public static class Transfer {
        public final String toSimId;
        public final double amount;
        public String code;

        Transfer(String toSimId, double amount, String code) {
            this.toSimId = toSimId;
            this.amount = amount;
            this.code = code;
        }
    }

    /** A registration in progress (new SIM flow and the document flow). */
    static class Registration {
        final String msisdn;
        String phoneNumber;
        String name;
        String code;
        boolean verified;
        JsonObject info;
        final Map<String, byte[]> documents = new LinkedHashMap<>();

        Registration(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    /** A card, wallet or GetPay top-up waiting for the provider's confirmation (completePayment). */
    public static class Payment {
        public final String type;
        public final String reference;
        public final String msisdn;
        public final double amount;
        public final String account;
        public boolean paid;

        Payment(String type, String reference, String msisdn, double amount, String account) {
            this.type = type;
            this.reference = reference;
            this.msisdn = msisdn;
            this.amount = amount;
            this.account = account;
        }
    }

    public static class Account {
        public final String msisdn;
        public String phoneNumber;
        public String password;
        public boolean shouldChangePassword;
        public double currentBalance;
        public double walletBalance;
        public boolean autoRenew;
        public Long renewPlanId;
        public long statusStartDate;
        public String lastStatus;
        public final long accountExpireDate;
        public final double speedLimit;
        public final double payAsYouGoPrice;
        public final boolean isRenewablePlan;
        public final boolean isSubapp;
        public boolean blocked;
        public String blockMessage;
        public Pack mainPack;
        public final List<Pack> dataPacks = new ArrayList<>();
        public final List<String> childSims = new ArrayList<>();
        public final List<Friend> friends = new ArrayList<>();
        public final List<Purchase> purchases = new ArrayList<>();
        public final List<Note> notifications = new ArrayList<>();
        public final List<Note> promoNotifications = new ArrayList<>();
        /** Per SIM and month: the app's UsageMonth fields plus "sim". */
        public final List<JsonObject> usage = new ArrayList<>();
        public final List<JsonObject> tickets = new ArrayList<>();
        public final List<JsonObject> creditCards = new ArrayList<>();
        public final JsonObject profile;
        public byte[] nrc;
        public String pushToken;
        public String language;
        /** Latest token issued by a login (null after logout). */
        public String token;
        public double emergencyOwed;
        public Transfer pendingTransfer;
        public String pendingPhone;
        public String pendingPhonePin;
        long nextFriendId = 1;

        Account(JsonObject o) {
            long now = now();
            msisdn = str(o, "msisdn");
            phoneNumber = str(o, "phoneNumber");
            password = str(o, "password");
            shouldChangePassword = bool(o, "shouldChangePassword");
            currentBalance = orZero(dbl(o, "currentBalance"));
            walletBalance = orZero(dbl(o, "walletBalance"));
            autoRenew = bool(o, "autoRenew");
            statusStartDate = now - (long) orZero(dbl(o, "statusStartDaysAgo")) * DAY;
            accountExpireDate = now + (o.has("accountExpireDays") ? o.get("accountExpireDays").getAsLong() : 365) * DAY;
            speedLimit = o.has("speedLimit") ? o.get("speedLimit").getAsDouble() : 0.5;
            payAsYouGoPrice = o.has("payAsYouGoPrice") ? o.get("payAsYouGoPrice").getAsDouble() : 3;
            isRenewablePlan = !o.has("isRenewablePlan") || bool(o, "isRenewablePlan");
            isSubapp = bool(o, "isSubapp");
            blocked = bool(o, "blocked");
            blockMessage = o.has("blockMessage") ? str(o, "blockMessage") : "";
            mainPack = Pack.of(o.get("mainPack"));
            for (JsonElement e : array(o, "dataPacks")) dataPacks.add(Pack.of(e));
            for (JsonElement e : array(o, "childSims")) childSims.add(e.getAsString());
            for (JsonElement e : array(o, "friends")) friends.add(new Friend(nextFriendId++, str(e, "simId"), str(e, "name")));
            for (JsonElement e : array(o, "purchases")) {
                purchases.add(new Purchase(now - e.getAsJsonObject().get("daysAgo").getAsLong() * DAY,
                        str(e, "title"), str(e, "type"), dbl(e, "amount")));
            }
            for (JsonElement e : array(o, "notifications")) notifications.add(note(e, now));
            for (JsonElement e : array(o, "promoNotifications")) promoNotifications.add(note(e, now));
            long id = 1;
            for (JsonElement e : array(o, "usage")) {
                JsonObject u = e.getAsJsonObject().deepCopy();
                LocalDate first = LocalDate.now().minusMonths(u.remove("monthsAgo").getAsLong()).withDayOfMonth(1);
                ZoneId zone = ZoneId.systemDefault();
                u.addProperty("id", id++);
                u.addProperty("year", first.getYear());
                u.addProperty("month", first.getMonthValue());
                u.addProperty("day", 1);
                u.addProperty("start", first.atStartOfDay(zone).toEpochSecond());
                u.addProperty("end", first.plusMonths(1).atStartOfDay(zone).toEpochSecond() - 1);
                usage.add(u);
            }
            for (JsonElement e : array(o, "tickets")) {
                JsonObject t = new JsonObject();
                t.addProperty("number", str(e, "number"));
                t.addProperty("status", str(e, "status"));
                t.addProperty("creationDate", now - e.getAsJsonObject().get("createdDaysAgo").getAsLong() * DAY);
                Double resolved = dbl(e, "resolvedDaysAgo");
                if (resolved != null) t.addProperty("resolutionDate", now - resolved.longValue() * DAY);
                t.addProperty("subCategory", str(e, "subCategory"));
                t.addProperty("text", str(e, "text"));
                tickets.add(t);
            }
            for (JsonElement e : array(o, "creditCards")) creditCards.add(e.getAsJsonObject());
            profile = o.has("profile") ? o.getAsJsonObject("profile").deepCopy() : new JsonObject();
            lastStatus = status();
        }

        private static double orZero(Double d) {
            return d == null ? 0 : d;
        }

        private static JsonArray array(JsonObject o, String key) {
            return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
        }

        private static Note note(JsonElement e, long now) {
            return new Note(now - e.getAsJsonObject().get("hoursAgo").getAsLong() * 3600, bool(e, "isNew"),
                    str(e, "text"), str(e, "uri"), str(e, "mediaType"), str(e, "mediaUrl"));
        }

        void addPurchase(String title, String type, double amount) {
            purchases.add(new Purchase(now(), title, type, amount));
        }

        /** Drops expired packs and names the account's status as Balances.Status does. */
        String status() {
            long now = now();
            if (mainPack != null && mainPack.validUntil < now) mainPack = null;
            dataPacks.removeIf(p -> p.validUntil < now);
            if (blocked) return "suspended";
            if (mainPack == null) return "payAsYouGo";
            if (mainPack.isUnlimited) return "unlimitedPlan";
            return mainPack.remainingData != null && mainPack.remainingData <= 0 ? "zeroGB" : "active";
        }

        public Friend friend(String simId) {
            for (Friend f : friends) if (f.simId.equals(simId)) return f;
            return null;
        }

        /** Main balance, as account/status shows it. */
        public double balance() {
            return currentBalance;
        }

        /** Remaining GB of the main pack, or null without one. */
        public Double mainDataRemaining() {
            return mainPack == null ? null : mainPack.remainingData;
        }
    }
}
