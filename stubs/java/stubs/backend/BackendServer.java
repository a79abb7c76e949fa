// Stand-in for the app's REST backend (api/AppService.kt, base URL Config.defaultApiEndpoint) and
// for the GetPay payment API (payment/api/ on Config.getpayApiEndpoint) and the OK Dollar payment
// page (okdollar/payment, for Config.okDollarEndPoint), written from the app's
// callers. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver + Gson) with one route
// table; its state lives in BackendState, seeded from stubs/backend/seed.json.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.backend.BackendState.Account;
import stubs.backend.BackendState.Friend;
import stubs.backend.BackendState.Note;
import stubs.backend.BackendState.Pack;
import stubs.backend.BackendState.Payment;
import stubs.backend.BackendState.Purchase;
import stubs.backend.BackendState.Registration;
import stubs.backend.BackendState.Transfer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static stubs.backend.BackendState.DAY;
import static stubs.backend.BackendState.bool;
import static stubs.backend.BackendState.now;
import static stubs.backend.BackendState.str;

public class BackendServer {

    private static final Gson GSON = new Gson();
    private static final Pattern PHONE = Pattern.compile("09\\d{7,9}");

    private final HttpServer http;
    private final BackendState state = new BackendState();
    private final List<Route> routes = new ArrayList<>();
    /** Set only by tests: the OK Dollar payment page answers paid (it answers unpaid otherwise). */
    public volatile boolean okDollarPaidForTests;

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.url());
    }

    private BackendServer(int port) throws IOException {
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    // ---- API for tests and the README -------------------------------------------------------

    /** Base URL ending with '/', for Config.defaultApiEndpoint and Config.getpayApiEndpoint. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public BackendState state() {
        return state;
    }

    public Account account(String msisdn) {
        synchronized (state) {
            return state.accounts.get(msisdn);
        }
    }

    /** The last code (OTP, PIN) the server "sent" for this msisdn / customer id. */
    public String lastOtp(String msisdn) {
        synchronized (state) {
            return state.lastOtp.get(msisdn);
        }
    }

    /** Card, wallet and GetPay top-ups recorded so far. */
    public List<Payment> payments() {
        synchronized (state) {
            return new ArrayList<>(state.payments);
        }
    }

    /** What the payment provider's callback would do: credits a pending top-up once. */
    public boolean completePayment(String reference) {
        synchronized (state) {
            for (Payment p : state.payments) {
                if (p.reference.equals(reference) && !p.paid) {
                    p.paid = true;
                    state.credit(state.accounts.get(p.msisdn), p.amount, "Top-up (" + p.type + ")");
                    return true;
                }
            }
            return false;
        }
    }

    public String voucherUsedBy(String code) {
        synchronized (state) {
            return state.usedVouchers.get(code);
        }
    }

    public List<Map<String, Object>> invites() {
        synchronized (state) {
            return new ArrayList<>(state.invites);
        }
    }

    public List<Map<String, Object>> locations() {
        synchronized (state) {
            return new ArrayList<>(state.locations);
        }
    }

    /** Ends every session of this account, as the server does when a login expires. */
    public void expireLogins(String msisdn) {
        synchronized (state) {
            state.tokens.values().removeIf(msisdn::equals);
            state.accounts.get(msisdn).token = null;
        }
    }

    /** Maps a caller IP to a msisdn for register/getMsisdnByIp; sso says whether account/loginSso logs it in. */
    public void mapIp(String ip, String msisdn, boolean sso) {
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", msisdn);
        o.addProperty("sso", sso);
        synchronized (state) {
            state.ipAddresses.put(ip, o);
        }
    }

    // ---- HTTP plumbing ----------------------------------------------------------------------

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path.replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A body that is not JSON (images, pages). */
    private static final class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A 303 answer that sends the browser on to location. */
    private static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        Matcher match;
        Account account;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            path = p;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] s = kv.split("=", 2);
                    query.put(dec(s[0]), s.length > 1 ? dec(s[1]) : "");
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new ApiError(400, null, "JSON object expected");
            return e.getAsJsonObject();
        }

        String param(String name) {
            return match.group(name);
        }

        String ip() {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        /** multipart/form-data parts by name. */
        Map<String, Part> parts() {
            Map<String, Part> parts = new LinkedHashMap<>();
            String type = header("Content-Type");
            Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (b == null || !b.find()) throw new ApiError(400, null, "multipart body expected");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split("--" + Pattern.quote(b.group(1)))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = chunk.substring(0, split);
                String data = chunk.substring(split + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                            data.getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            return parts;
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            Req r = new Req(ex);
            synchronized (state) {
                result = dispatch(r);
            }
        } catch (ApiError e) {
            status = e.status;
            result = error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = error("unknownError", String.valueOf(e.getMessage()));
        }
        if (result instanceof Redirect) {
            ex.getResponseHeaders().set("Location", ((Redirect) result).location);
            status = 303;
            result = new Raw("text/plain", new byte[0]);
        }
        byte[] bytes;
        String type;
        if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            type = ((Raw) result).contentType;
        } else {
            bytes = GSON.toJson(result).replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(Req r) throws Exception {
        String method = r.ex.getRequestMethod();
        String auth = r.header("Authorization");
        r.account = auth == null ? null : state.accounts.get(state.tokens.get(auth));
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!route.method.equals(method) || !m.matches()) continue;
            r.match = m;
            if (route.auth && r.account == null) throw new ApiError(401, "unauthorized", "Please log in again.");
            if (r.account != null && r.header("language") != null) r.account.language = r.header("language");
            return route.handler.handle(r);
        }
        throw new ApiError(404, null, "No such endpoint: " + method + " " + r.path);
    }

    /** The app's ErrorResponse: {"fields":[{"error":code,"message":m}],"message":m}; no field without a code. */
    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        JsonArray fields = new JsonArray();
        if (code != null) {
            JsonObject f = new JsonObject();
            f.addProperty("error", code);
            f.addProperty("message", message);
            fields.add(f);
        }
        o.add("fields", fields);
        o.addProperty("message", message);
        return o;
    }

    private static ApiError bad(String code, String message) {
        return new ApiError(400, code, message);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String require(JsonObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v.trim();
    }

    // ---- route table --------------------------------------------------------------------------

    private void route(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, path, auth, h));
    }

    private void routes() {
        // session
        route("POST", "account/login", false, this::login);
        route("POST", "account/loginSso", false, this::loginSso);
        route("POST", "register/getMsisdnByIp", false, this::msisdnByIp);
        route("POST", "account/resetPassword", false, this::resetPassword);
        route("POST", "account/resetPasswordMobile", false, this::resetPassword);
        route("POST", "account/resetPasswordPin", false, this::resetPasswordPin);
        route("POST", "account/logout", true, this::logout);
        // registration
        route("POST", "register/RegisterUser", false, this::registerUser);
        route("POST", "register/VerifyUser", false, this::verifyUser);
        route("POST", "register/ResendVerificationCode", false, this::resendRegistrationCode);
        route("POST", "register/checkRegistrationFieldValidity", false, this::checkRegistration);
        route("POST", "register/uploadRegistrationDocument", false, this::uploadDocuments);
        route("POST", "register/SendCustomerInformation", false, this::sendCustomerInfo);
        route("POST", "register/sendVerificationCode", false, this::sendVerificationCode);
        route("POST", "register/verifyCode", false, this::verifyCode);
        route("POST", "register/setPassword", false, this::setRegistrationPassword);
        // setups and settings
        route("GET", "setups/occupations", false, r -> state.seed.get("occupations"));
        route("GET", "setups/townships", false, r -> state.seed.get("townships"));
        route("GET", "PaymentSurvey/GetAll", false, r -> state.seed.get("paymentChannels"));
        route("GET", "account/settings/profile", true, r -> profile(r.account));
        route("POST", "account/settings/profile", true, this::updateProfile);
        route("POST", "account/settings/SendProfileValidationCode", true, this::sendProfileCode);
        route("POST", "account/settings/pushNotificationToken", true, this::pushToken);
        route("POST", "account/settings/UploadNRC", true, this::uploadNrc);
        route("POST", "account/settings/password", true, r -> changePassword(r, false));
        route("POST", "account/settings/password/firstTime", true, r -> changePassword(r, true));
        // account
        route("GET", "account/status", true, r -> balances(r.account));
        route("POST", "account/autorenew", true, this::autoRenew);
        route("GET", "account/checkAccountStatus", true, this::blockStatus);
        route("GET", "account/GetEmergencyCreditInformation", true, r -> state.seed.get("emergencyCredit"));
        route("POST", "account/emergencyCredit", true, this::emergencyCredit);
        route("GET", "account/history/usage", true, r -> usageSummaries(r.account, r.account.msisdn));
        route("GET", "account/history/usageBssId", true, this::usageBySim);
        route("GET", "account/history/usage/{year}/{month}", true, this::usageMonth);
        route("GET", "account/history/transactions", true, this::purchaseHistory);
        route("GET", "account/parentChildSims", true, this::sims);
        route("GET", "account/notifications", true, r -> readNotes(r.account.notifications));
        route("GET", "account/promonotifications", true, r -> readNotes(r.account.promoNotifications));
        route("GET", "account/NewNotificationCounts", true, this::notificationCounts);
        // top-up
        route("GET", "account/topup/amounts", true, r -> state.seed.get("topupAmounts"));
        route("GET", "account/topup/cc", true, r -> r.account.creditCards);
        route("POST", "account/topup/cc", true, r -> payment(r, "card", "amount", null));
        route("POST", "account/topup/voucher", true, this::voucher);
        route("POST", "account/topup/updateTopupLatLong", true, this::latLong);
        route("POST", "wavemoney/SendPaymentRequest", true, r -> payment(r, "wavemoney", "amount", "msisdn"));
        route("POST", "SaiSaiPay/RequestPayment", true, r -> payment(r, "saisaipay", "Amount", "PhoneNumber"));
        route("POST", "onepay/DirectPayment", true, r -> payment(r, "onepay", "Amount", "WalletUserID"));
        route("POST", "payment/api", false, this::getPayCreate);
        route("POST", "getOTC/SentNotification", false, this::getPayNotification);
        route("POST", "okdollar/payment", false, this::okDollarPage);
        // data gifting
        route("GET", "account/friends", true, r -> friends(r.account));
        route("POST", "account/friends", true, this::addFriend);
        route("DELETE", "account/friends", true, this::deleteFriend);
        route("POST", "account/friends/transferData", true, this::transferData);
        route("POST", "account/friends/verifyTransferData", true, this::verifyTransfer);
        route("POST", "account/friends/resendVerificationCode", true, this::resendTransferCode);
        // information and support
        route("GET", "information/faq", false, r -> state.seed.get("faq"));
        route("GET", "information/company", false, r -> state.seed.get("company"));
        route("GET", "information/networkCoverage", false, r -> state.seed.get("networkCoverage"));
        route("GET", "information/GetLocationAgreement", false, r -> state.seed.get("locationAgreement"));
        route("GET", "information/shopsearch", false, this::shops);
        route("GET", "information/shops/{id}", false, this::shop);
        route("GET", "information/compatibility/brands", false, this::brands);
        route("GET", "information/compatibility/devices/{brandId}", false, this::compatibleDevices);
        route("GET", "help/details", false, r -> state.seed.get("helpDetails"));
        route("GET", "help/tickets", true, r -> r.account.tickets);
        // shop
        route("GET", "shop/promotionsHome", false, r -> promotions("promotionsHome"));
        route("GET", "shop/generalOffer", false, r -> promotions("generalOffer"));
        route("GET", "shop/promotionsDevices", false, r -> promotions("promotionsDevices"));
        route("GET", "shop/promotionsPlans", false, r -> promotions("promotionsPlans"));
        route("GET", "shop/onlyYouOffers", false, r -> promotions("onlyYouOffers"));
        route("GET", "shop/plans", false, r -> state.seed.get("plans"));
        route("GET", "shop/devices", false, r -> state.seed.get("devices"));
        route("GET", "shop/plans/{id}", false, r -> found(state.item("plans", Long.parseLong(r.param("id")))));
        route("GET", "shop/devices/{id}", false, r -> found(state.item("devices", Long.parseLong(r.param("id")))));
        route("GET", "shop/addons/{id}", false, this::addon);
        route("GET", "shop/BasicOffers", false, this::basicOffers);
        route("GET", "shop/advertisements", false, r -> state.seed.get("advertisements"));
        route("POST", "shop/purchase", true, this::purchase);
        // referral
        route("GET", "referral/getStatus", true, r -> state.seed.get("referral"));
        route("POST", "referral/sendInvites", true, this::sendInvites);
        // images and pages that the seed's {base} URLs point at
        route("GET", "img/{name}", false, this::image);
        route("GET", "pages/{name}", false, r -> new Raw("text/html; charset=utf-8",
                ("<html><body><h1>" + r.param("name") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
        // the sub-app page (Config.subappEndpoint) that SubAppDisplayer opens with ?token=&language=
        route("GET", "subapp", false, this::subApp);
    }

    /** The sub-app account's page; token is the login's authorization without its "Bearer " prefix. */
    private Object subApp(Req r) {
        Account a = state.accounts.get(state.tokens.get("Bearer " + r.query.getOrDefault("token", "")));
        if (a == null) throw new ApiError(401, "unauthorized", "Please log in again.");
        String page = "<html lang=\"" + r.query.getOrDefault("language", "") + "\"><body><h1>" + a.msisdn
                + "</h1><p>" + a.currentBalance + "</p></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Object found(Object o) {
        if (o == null) throw new ApiError(404, null, "Not found");
        return o;
    }

    // ---- session ------------------------------------------------------------------------------

    private JsonObject loginResponse(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("authorization", state.issueToken(a));
        o.addProperty("shouldChangePassword", a.shouldChangePassword);
        o.addProperty("loginName", a.msisdn);
        return o;
    }

    private Object login(Req r) {
        JsonObject b = r.json();
        Account a = state.accounts.get(require(b, "username"));
        if (a == null) throw bad("wrongLoginId", "Unknown customer id.");
        if (!a.password.equals(str(b, "password"))) throw bad("wrongLoginPassword", "Wrong password.");
        return loginResponse(a);
    }

    private Object loginSso(Req r) {
        JsonObject ip = state.ipAddresses.get(r.ip());
        Account a = ip == null ? null : state.accounts.get(str(ip, "msisdn"));
        if (a == null || !bool(ip, "sso")) throw bad("wrongMsisdn", "No automatic login for this connection.");
        return loginResponse(a);
    }

    private Object msisdnByIp(Req r) {
        JsonObject ip = state.ipAddresses.get(r.ip());
        String msisdn = ip == null ? null : str(ip, "msisdn");
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", msisdn);
        o.addProperty("isNewUser", msisdn != null && !state.accounts.containsKey(msisdn));
        return o;
    }

    private Object logout(Req r) {
        state.tokens.remove(r.header("Authorization"));
        if (r.header("Authorization").equals(r.account.token)) r.account.token = null;
        return message("Logged out.");
    }

    /** ResetPassword(msisdn = customer id, dateOfBirth, simId = registered phone): sends a PIN. */
    private Object resetPassword(Req r) {
        JsonObject b = r.json();
        Account a = state.accounts.get(require(b, "msisdn"));
        if (a == null) throw bad("wrongMsisdn", "Unknown customer id.");
        String phone = require(b, "simId");
        if (!phone.equals(a.phoneNumber)) throw bad("wrongMobileNumber", "This is not the registered phone number.");
        state.pendingResets.put(phone, new String[]{a.msisdn, state.newCode(a.msisdn)});
        JsonObject o = new JsonObject();
        o.addProperty("simId", phone);
        return o;
    }

    /** RemindPassword(newPassword, repeatNewPassword, pin, simId). */
    private Object resetPasswordPin(Req r) {
        JsonObject b = r.json();
        String[] pending = state.pendingResets.get(require(b, "simId"));
        if (pending == null || !pending[1].equals(require(b, "pin"))) throw bad("wrongPin", "Wrong PIN.");
        Account a = state.accounts.get(pending[0]);
        checkNewPassword(str(b, "newPassword"), str(b, "repeatNewPassword"));
        a.password = str(b, "newPassword");
        state.pendingResets.remove(require(b, "simId"));
        return message("Password changed.");
    }

    private void checkNewPassword(String password, String repeat) {
        if (password == null || password.length() < state.setting("passwordMinLength")) {
            throw bad("wrongNewPassword", "The password needs at least " + state.setting("passwordMinLength") + " characters.");
        }
        if (!password.equals(repeat)) throw bad("wrongRepeatPassword", "The passwords do not match.");
    }

    private Object changePassword(Req r, boolean firstTime) {
        JsonObject b = r.json();
        Account a = r.account;
        if (!firstTime && !a.password.equals(str(b, "oldPassword"))) throw bad("wrongOldPassword", "Wrong current password.");
        checkNewPassword(str(b, "newPassword"), str(b, "repeatNewPassword"));
        a.password = str(b, "newPassword");
        a.shouldChangePassword = false;
        return message("Password changed.");
    }

    // ---- registration -------------------------------------------------------------------------

    /** Checks that msisdn is an unregistered SIM with this PUK. */
    private void checkSim(String msisdn, String puk) {
        if (state.accounts.containsKey(msisdn)) throw bad("alreadyActivatedAccount", "This SIM is already registered.");
        if (!state.unregisteredSims.containsKey(msisdn)) throw bad("wrongMsisdn", "Unknown customer id.");
        if (!state.unregisteredSims.get(msisdn).equals(puk)) throw bad("wrongPUK", "Wrong PUK.");
    }

    private Registration registration(String msisdn) {
        Registration reg = state.registrations.get(msisdn);
        if (reg == null) throw bad("wrongMsisdn", "No registration for this customer id.");
        return reg;
    }

    private Account createAccount(Registration reg, String password, boolean shouldChange) {
        JsonObject o = new JsonObject();
        o.addProperty("msisdn", reg.msisdn);
        o.addProperty("phoneNumber", reg.phoneNumber);
        o.addProperty("password", password);
        o.addProperty("shouldChangePassword", shouldChange);
        JsonObject p = new JsonObject();
        p.addProperty("fullName", reg.name);
        p.addProperty("email", reg.info == null ? null : str(reg.info, "email"));
        p.addProperty("customerType", "normal");
        o.add("profile", p);
        Account a = new Account(o);
        a.nrc = reg.documents.values().stream().findFirst().orElse(null); // NRC front or passport on file
        state.accounts.put(a.msisdn, a);
        state.unregisteredSims.remove(a.msisdn);
        state.registrations.remove(a.msisdn);
        return a;
    }

    /** Multipart Msisdn, Puk, PhoneNumber, Name; sends a code to the phone. */
    private Object registerUser(Req r) {
        Map<String, Part> parts = r.parts();
        String msisdn = text(parts, "Msisdn");
        checkSim(msisdn, text(parts, "Puk"));
        String phone = text(parts, "PhoneNumber");
        if (!PHONE.matcher(phone).matches()) throw bad("wrongMobileNumber", "Wrong phone number.");
        String name = text(parts, "Name");
        if (name.isEmpty()) throw bad("wrongCardHolderName", "Please enter your name.");
        Registration reg = new Registration(msisdn);
        reg.phoneNumber = phone;
        reg.name = name;
        reg.code = state.newCode(msisdn);
        state.registrations.put(msisdn, reg);
        // No message leaves this process, unlike the real backend, which sends the code to the
        // phone. The code is only kept in the pending registration, and tests read it through
        // lastOtp.
        return message("A verification code was sent to " + phone + ".");
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : p.text().trim();
    }

    /**
     * VerifyUser(Msisdn, Code, PhoneNumber): creates the account; its first password is the phone number
     * (the form's warning_phonenoaspassword), which must be changed first.
     */
    private Object verifyUser(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "Msisdn"));
        if (!reg.code.equals(require(b, "Code"))) throw bad("wrongVerificationCode", "Wrong verification code.");
        Account a = createAccount(reg, reg.phoneNumber, true);
        return loginResponse(a);
    }

    /** ResendVerification(msisdn, phoneNo). */
    private Object resendRegistrationCode(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "msisdn"));
        reg.code = state.newCode(reg.msisdn);
        return message("A new verification code was sent to " + reg.phoneNumber + ".");
    }

    /** RegistrationValidation(customerId, puk): starts the document flow. */
    private Object checkRegistration(Req r) {
        JsonObject b = r.json();
        String msisdn = require(b, "customerId");
        checkSim(msisdn, require(b, "puk"));
        state.registrations.put(msisdn, new Registration(msisdn));
        return message("OK");
    }

    /** Multipart msisdn, isPassport, firstFile, secondFile. */
    private Object uploadDocuments(Req r) {
        Map<String, Part> parts = r.parts();
        Registration reg = registration(text(parts, "msisdn"));
        reg.documents.clear();
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            if (e.getValue().filename != null && e.getValue().data.length > 0) reg.documents.put(e.getKey(), e.getValue().data);
        }
        boolean passport = "true".equals(text(parts, "isPassport"));
        if (reg.documents.size() < (passport ? 1 : 2)) throw bad("wrongDocumentFile", "Please add the document photos.");
        return message("Documents received.");
    }

    /** RegistrationInfo(customerId, dateOfBirth, phoneNumber, email, isViber, isWhatsApp, isWeChat). */
    private Object sendCustomerInfo(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "customerId"));
        String phone = require(b, "phoneNumber");
        if (!PHONE.matcher(phone).matches()) throw bad("wrongMobileNumber", "Wrong phone number.");
        String email = require(b, "email");
        if (!email.isEmpty() && !email.contains("@")) throw bad("wrongEmail", "Wrong e-mail address.");
        reg.info = b;
        reg.phoneNumber = phone;
        reg.code = state.newCode(reg.msisdn);
        return message("A verification code was sent to " + phone + ".");
    }

    /** RegistrationSendVerification(customerId, phoneNumber). */
    private Object sendVerificationCode(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "customerId"));
        String phone = require(b, "phoneNumber");
        if (!PHONE.matcher(phone).matches()) throw bad("wrongMobileNumber", "Wrong phone number.");
        reg.phoneNumber = phone;
        reg.code = state.newCode(reg.msisdn);
        return message("A verification code was sent to " + phone + ".");
    }

    /** RegistrationVerify(customerId, verificationCode). */
    private Object verifyCode(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "customerId"));
        if (reg.code == null || !reg.code.equals(require(b, "verificationCode"))) {
            throw bad("wrongVerificationCode", "Wrong verification code.");
        }
        reg.verified = true;
        return message("Verified.");
    }

    /** RegistrationPassword(customerId, password, repeatPassword): creates the account. */
    private Object setRegistrationPassword(Req r) {
        JsonObject b = r.json();
        Registration reg = registration(require(b, "customerId"));
        if (!reg.verified) throw bad("wrongVerificationCode", "The phone number is not verified yet.");
        checkNewPassword(str(b, "password"), str(b, "repeatPassword"));
        return loginResponse(createAccount(reg, str(b, "password"), false));
    }

    // ---- profile ------------------------------------------------------------------------------

    private static final String[] PROFILE_FIELDS = {"email", "streetName", "houseNo", "fullName", "ward", "gender",
            "dateOfBirth", "township", "occupation", "address", "viberNumber", "isAgreed", "preferredPayment"};

    private JsonObject profile(Account a) {
        JsonObject p = a.profile.deepCopy();
        p.addProperty("phoneNumber", a.phoneNumber);
        p.addProperty("customerId", a.msisdn);
        p.addProperty("isUploadedNRC", a.nrc != null || bool(a.profile, "isUploadedNRC"));
        p.addProperty("isAgreed", bool(a.profile, "isAgreed"));
        p.addProperty("needToFillOut", !bool(a.profile, "isAgreed") || str(a.profile, "preferredPayment") == null);
        return p;
    }

    private Object updateProfile(Req r) {
        JsonObject b = r.json();
        Account a = r.account;
        String phone = require(b, "phoneNumber");
        if (!PHONE.matcher(phone).matches()) throw bad("wrongMobileNumber", "Wrong phone number.");
        if (!phone.equals(a.phoneNumber)
                && (!phone.equals(a.pendingPhone) || !require(b, "pin").equals(a.pendingPhonePin))) {
            throw bad("wrongPin", "Wrong verification PIN.");
        }
        String email = require(b, "email");
        if (!email.isEmpty() && !email.contains("@")) throw bad("wrongProfileEmail", "Wrong e-mail address.");
        String viber = require(b, "viberNumber");
        if (!viber.isEmpty() && !PHONE.matcher(viber).matches()) throw bad("wrongViberNumber", "Wrong Viber number.");
        if (bool(state.seed.get("locationAgreement"), "display") && !bool(b, "isAgreed")) {
            throw bad("agreementRequired", "Please accept the agreement.");
        }
        if (require(b, "preferredPayment").isEmpty()) throw bad("preferredPaymentRequire", "Please choose a payment channel.");
        for (String f : PROFILE_FIELDS) a.profile.add(f, b.has(f) ? b.get(f) : JsonNull.INSTANCE);
        a.phoneNumber = phone;
        a.pendingPhone = null;
        a.pendingPhonePin = null;
        return message("Profile saved.");
    }

    private Object sendProfileCode(Req r) {
        String phone = require(r.json(), "phoneNumber");
        if (!PHONE.matcher(phone).matches()) throw bad("wrongMobileNumber", "Wrong phone number.");
        r.account.pendingPhone = phone;
        r.account.pendingPhonePin = state.newCode(r.account.msisdn);
        return message("A PIN was sent to " + phone + ".");
    }

    private Object pushToken(Req r) {
        r.account.pushToken = str(r.json(), "token");
        return message("OK");
    }

    private Object uploadNrc(Req r) {
        Part p = r.parts().get("firstFile");
        if (p == null || p.data.length == 0) throw bad("wrongDocumentFile", "Please add the NRC photo.");
        r.account.nrc = p.data;
        return message("NRC received.");
    }

    // ---- account ------------------------------------------------------------------------------

    /**
     * At the end of its period an auto-renewing plan starts again (the plan chosen for the next
     * renewal, else the same plan), paid from the main then the wallet balance; without the money
     * it just ends.
     */
    private void renew(Account a) {
        if (a.mainPack == null || a.mainPack.validUntil >= now() || !a.autoRenew) return;
        JsonObject plan = a.renewPlanId != null ? state.item("plans", a.renewPlanId) : null;
        for (JsonElement g : state.seed.getAsJsonArray("plans")) {
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("groupItems")) {
                if (plan == null && a.mainPack.title.equals(str(i, "title"))) plan = i.getAsJsonObject();
            }
        }
        if (plan == null) return;
        double price = plan.get("price").getAsDouble();
        if (a.currentBalance + a.walletBalance < price) return;
        double fromMain = Math.min(a.currentBalance, price);
        a.currentBalance -= fromMain;
        a.walletBalance -= price - fromMain;
        Double data = BackendState.dbl(plan, "dataLimit");
        String title = str(plan, "title");
        a.mainPack = new Pack(title, data, data, now() + plan.get("duration").getAsLong() * DAY,
                a.mainPack.primaryColor, a.mainPack.secondaryColor, data == null);
        a.renewPlanId = null;
        a.addPurchase(title + " (renewal)", "balance", -price);
        if (data != null) a.addPurchase(title + " (renewal)", "data", data);
    }

    private JsonObject balances(Account a) {
        renew(a);
        String status = a.status();
        if (!status.equals(a.lastStatus)) {
            a.lastStatus = status;
            a.statusStartDate = now();
        }
        JsonObject o = new JsonObject();
        o.addProperty("autorenew", a.autoRenew);
        o.addProperty("showEmergency", a.emergencyOwed == 0 && a.currentBalance < state.setting("emergencyShowBelow"));
        o.addProperty("emergencyCreditPrice", Double.parseDouble(str(state.seed.get("emergencyCredit"), "price")));
        o.addProperty("current_balance", a.currentBalance);
        o.addProperty("wallet_balance", a.walletBalance);
        o.addProperty("refreshed_at", now());
        o.addProperty("status", status);
        o.addProperty("status_start_date", a.statusStartDate);
        o.addProperty("speed_limit", a.speedLimit);
        o.addProperty("payAsYouGo_price", a.payAsYouGoPrice);
        o.addProperty("account-expire-date", a.accountExpireDate);
        if (a.blocked) o.addProperty("first-level-disclaimer", a.blockMessage);
        o.addProperty("new-notifications", a.notifications.stream().filter(n -> n.isNew).count());
        o.addProperty("isRenewablePlan", a.isRenewablePlan);
        o.addProperty("isSubapp", a.isSubapp);
        o.add("main_data_pack", GSON.toJsonTree(a.mainPack));
        o.add("data_packs", GSON.toJsonTree(a.dataPacks));
        return o;
    }

    private Object autoRenew(Req r) {
        r.account.autoRenew = bool(r.json(), "enabled");
        return message("OK");
    }

    private Object blockStatus(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("status", r.account.blocked);
        o.addProperty("message", r.account.blockMessage);
        return o;
    }

    /** Gives the emergency data pack that GetEmergencyCreditInformation describes; its price is taken from the next top-up. */
    private Object emergencyCredit(Req r) {
        Account a = r.account;
        JsonObject info = state.seed.getAsJsonObject("emergencyCredit");
        if (a.emergencyOwed > 0 || a.currentBalance >= state.setting("emergencyShowBelow")) {
            throw bad(null, "Emergency credit is not available now.");
        }
        double gb = info.get("dataGb").getAsDouble();
        a.dataPacks.add(new Pack("Emergency credit", gb, gb, now() + info.get("days").getAsLong() * DAY, null, null, false));
        a.emergencyOwed = Double.parseDouble(str(info, "price"));
        a.addPurchase("Emergency credit", "data", gb);
        return message("Emergency credit added.");
    }

    private List<JsonObject> usageSummaries(Account a, String sim) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : a.usage) {
            if (!sim.equals(str(u, "sim"))) continue;
            JsonObject s = new JsonObject();
            for (String k : new String[]{"id", "amount", "month", "day", "year"}) s.add(k, u.get(k));
            out.add(s);
        }
        out.sort(Comparator.comparingInt((JsonObject u) -> u.get("year").getAsInt() * 12 + u.get("month").getAsInt()).reversed());
        return out;
    }

    private Object usageBySim(Req r) {
        String sim = r.query.getOrDefault("bssid", "");
        if (!sim.equals(r.account.msisdn) && !r.account.childSims.contains(sim)) throw bad("wrongMsisdn", "Unknown SIM.");
        return usageSummaries(r.account, sim);
    }

    private Object usageMonth(Req r) {
        int year = Integer.parseInt(r.param("year"));
        int month = Integer.parseInt(r.param("month"));
        for (JsonObject u : r.account.usage) {
            if (r.account.msisdn.equals(str(u, "sim")) && u.get("year").getAsInt() == year && u.get("month").getAsInt() == month) {
                return u;
            }
        }
        throw new ApiError(404, null, "No usage for this month.");
    }

    /** Newest first, page size from the seed, grouped by month ("MMMM yyyy"). */
    private Object purchaseHistory(Req r) {
        int page = Integer.parseInt(r.query.getOrDefault("page", "0"));
        int size = state.setting("purchasePageSize");
        List<Purchase> all = new ArrayList<>(r.account.purchases);
        all.sort(Comparator.comparingLong((Purchase p) -> p.time).reversed());
        DateTimeFormatter month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH).withZone(ZoneId.systemDefault());
        Map<String, List<Purchase>> groups = new LinkedHashMap<>();
        for (Purchase p : all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size))) {
            groups.computeIfAbsent(month.format(Instant.ofEpochSecond(p.time)), k -> new ArrayList<>()).add(p);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Purchase>> g : groups.entrySet()) {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("groupName", g.getKey());
            group.put("groupItems", g.getValue());
            out.add(group);
        }
        return out;
    }

    private Object sims(Req r) {
        JsonObject o = new JsonObject();
        o.add("child_sims", GSON.toJsonTree(r.account.childSims));
        o.addProperty("orignal_sim", r.account.msisdn);
        return o;
    }

    /** Returns the notifications newest first as they were, then marks them read. */
    private Object readNotes(List<Note> notes) {
        notes.sort(Comparator.comparingLong((Note n) -> n.time).reversed());
        JsonElement out = GSON.toJsonTree(notes);
        notes.forEach(n -> n.isNew = false);
        return out;
    }

    private Object notificationCounts(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("notifications", r.account.notifications.stream().filter(n -> n.isNew).count());
        o.addProperty("promoNotifications", r.account.promoNotifications.stream().filter(n -> n.isNew).count());
        return o;
    }

    // ---- top-up -------------------------------------------------------------------------------

    private Object voucher(Req r) {
        String code = require(r.json(), "voucherNumber");
        Double amount = state.vouchers.get(code);
        if (amount == null || state.usedVouchers.containsKey(code)) {
            throw bad("refillWithVoucherFailed", "This voucher is not valid or was used already.");
        }
        state.usedVouchers.put(code, r.account.msisdn);
        state.credit(r.account, amount, "Voucher top-up");
        return message("Top-up of " + amount.longValue() + " done.");
    }

    /** Records a card or wallet top-up; completePayment credits it when the provider confirms. */
    private Object payment(Req r, String type, String amountKey, String accountKey) {
        JsonObject b = r.json();
        double amount;
        try {
            amount = Double.parseDouble(require(b, amountKey));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) throw bad(null, "Please enter an amount.");
        String wallet = accountKey == null ? null : require(b, accountKey);
        if (accountKey != null && wallet.isEmpty()) throw bad("wrongMobileNumber", "Please enter the wallet account.");
        String reference = type.toUpperCase(Locale.ENGLISH) + "-" + now() + "-" + (state.payments.size() + 1);
        // No card or wallet provider is contacted, unlike the real backend. The request is only
        // recorded as unpaid, and the account is credited only when a test calls completePayment
        // with this reference.
        state.payments.add(new Payment(type, reference, r.account.msisdn, amount, wallet));
        if (!type.equals("card")) return message("Payment request " + reference + " sent.");
        JsonObject o = new JsonObject();
        o.addProperty("uniqueTransactionCode", reference);
        o.addProperty("desc", "Top-up " + (long) amount + " for " + r.account.msisdn);
        return o;
    }

    private Object latLong(Req r) {
        JsonObject b = r.json();
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("msisdn", r.account.msisdn);
        l.put("lat", str(b, "Lat"));
        l.put("long", str(b, "Long"));
        l.put("time", now());
        state.locations.add(l);
        return message("OK");
    }

    /**
     * GetPay: the sign is the lowercase hex HMAC-SHA1 (key getpay.secretKey of the seed) of
     * "key=value&..." over the JSON keys in their order, leaving out empty strings and the sign
     * itself, as utilities/GetPayServiceUtils.generateSign builds it.
     */
    static String getPaySign(JsonObject o, String secret) throws Exception {
        StringBuilder q = new StringBuilder();
        List<String> keys = new ArrayList<>(o.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            JsonElement v = o.get(k);
            String value = v.isJsonNull() ? "null" : v.getAsString();
            if (k.equals("sign") || (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && value.isEmpty())) continue;
            q.append(k).append('=').append(value);
            if (i < keys.size() - 1) q.append('&');
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(q.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private Object getPayCreate(Req r) throws Exception {
        JsonObject b = r.json();
        JsonObject cfg = state.seed.getAsJsonObject("getpay");
        long amount;
        try {
            amount = Long.parseLong(require(b, "amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        Account a = state.accounts.get(require(b, "remark"));
        int code;
        String description;
        if (!getPaySign(b, str(cfg, "secretKey")).equals(str(b, "sign"))) {
            code = 17002;
            description = "Invalid sign";
        } else if (!str(cfg, "merchantCode").equals(str(b, "merchantCode"))
                || !str(cfg, "otcMerchantCode").equals(str(b, "otcMerchantCode"))) {
            code = 17003;
            description = "Unknown merchant";
        } else if (!"get.payment.create".equals(str(b, "method"))) {
            code = 17004;
            description = "Unknown method";
        } else if (amount <= 0 || a == null) {
            code = 17005;
            description = amount <= 0 ? "Invalid amount" : "Unknown customer";
        } else {
            code = 17033;
            description = "Order created";
        }
        long submit = System.currentTimeMillis();
        String orderId = code == 17033 ? "OTC" + submit + (state.payments.size() + 1) : "";
        if (code == 17033) state.payments.add(new Payment("getpay", orderId, a.msisdn, amount / 100.0, require(b, "phoneNumber")));
        JsonObject o = new JsonObject();
        o.addProperty("amount", amount);
        o.addProperty("code", code);
        o.addProperty("codeDescription", description);
        o.addProperty("currencyCode", require(b, "currencyCode"));
        o.addProperty("expiredTime", submit + (b.has("expired") ? b.get("expired").getAsLong() : 3600) * 1000);
        o.addProperty("logId", Long.toHexString(submit));
        o.addProperty("merchantTradeNo", require(b, "merchantTradeNo"));
        o.addProperty("nonceStr", require(b, "nonceStr"));
        o.addProperty("orderId", orderId);
        o.addProperty("phoneNumber", require(b, "phoneNumber"));
        o.addProperty("qrCode", orderId);
        o.addProperty("sign", "");
        o.addProperty("signType", "HmacSHA1");
        o.addProperty("submitTime", submit);
        o.addProperty("sign", getPaySign(o, str(cfg, "secretKey")));
        return o;
    }

    /** GetPayOtcSuccessNotiRequest: tells the customer where and until when to pay. */
    private Object getPayNotification(Req r) {
        JsonObject b = r.json();
        Account a = state.accounts.get(require(b, "CustomerID"));
        if (a == null) throw bad("wrongMsisdn", "Unknown customer id.");
        a.notifications.add(new Note(now(), true, "Pay " + require(b, "Amount") + " at a counter with reference "
                + require(b, "ReferenceNo") + " before " + require(b, "ExpireDate") + ".", null, null, null));
        return message("OK");
    }

    /**
     * OK Dollar's payment page, posted by TopupOkFragment: requestToJson = "data,IV,destination" where
     * data is Base64 of AES/CBC (key okDollar.encryptionKey of the seed) over JSON {Destination,
     * Amount, Source, ApiKey, MerchantName, RefNumber}; RefNumber is "1" + customer id + a 12-digit
     * time. Records the payment and sends the browser on to a page whose URL says ok=success or
     * ok=fail. It answers unpaid unless a test set okDollarPaidForTests; paid credits the account.
     */
    private Object okDollarPage(Req r) throws Exception {
        String form = new String(r.body, StandardCharsets.UTF_8);
        String[] fields = dec(form.substring(form.indexOf('=') + 1)).split(",");
        JsonObject cfg = state.seed.getAsJsonObject("okDollar");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(str(cfg, "encryptionKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(fields[1].getBytes(StandardCharsets.UTF_8), 16)));
        JsonObject b = JsonParser.parseString(new String(cipher.doFinal(Base64.getMimeDecoder().decode(fields[0])),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String ref = require(b, "RefNumber");
        Account a = ref.length() > 13 ? state.accounts.get(ref.substring(1, ref.length() - 12)) : null;
        double amount;
        try {
            amount = Double.parseDouble(require(b, "Amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        boolean valid = a != null && amount > 0 && str(cfg, "apiKey").equals(str(b, "ApiKey"))
                && str(cfg, "destination").equals(str(b, "Destination")) && fields[2].equals(str(b, "Destination"));
        boolean paid = valid && okDollarPaidForTests;
        if (valid) {
            Payment p = new Payment("okdollar", ref, a.msisdn, amount, str(b, "Destination"));
            state.payments.add(p);
            if (paid) {
                p.paid = true;
                state.credit(a, amount, "Top-up (okdollar)");
            }
        }
        return new Redirect(url() + "pages/okdollar?ok=" + (paid ? "success" : "fail") + "&ref=" + ref);
    }

    // ---- data gifting -------------------------------------------------------------------------

    private List<Map<String, Object>> friends(Account a) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Friend f : a.friends) {
            Account other = state.accounts.get(f.simId);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", f.id);
            o.put("simId", Long.parseLong(f.simId));
            o.put("phoneNumber", other != null ? other.phoneNumber : f.simId);
            o.put("name", f.name);
            out.add(o);
        }
        return out;
    }

    private Object addFriend(Req r) {
        JsonObject b = r.json();
        Account a = r.account;
        String simId = require(b, "simId");
        if (!simId.matches("\\d{6,15}") || simId.equals(a.msisdn)) throw bad("wrongContactId", "Wrong customer id.");
        if (a.friend(simId) != null) throw bad("wrongContactId", "This friend is in your list already.");
        String name = require(b, "name");
        if (name.length() > 30) throw bad("wrongContactName", "The name is too long.");
        a.friends.add(new Friend(a.nextFriendId++, simId, name.isEmpty() ? null : name));
        return friends(a);
    }

    private Object deleteFriend(Req r) {
        String simId = r.query.getOrDefault("simId", "");
        if (!r.account.friends.removeIf(f -> f.simId.equals(simId))) throw new ApiError(404, null, "No such friend.");
        return friends(r.account);
    }

    /** TransferDataRequest(simId, amount GB, password): checks it and sends an OTP to the sender. */
    private Object transferData(Req r) {
        JsonObject b = r.json();
        Account a = r.account;
        String simId = require(b, "simId");
        double amount = b.has("amount") ? b.get("amount").getAsDouble() : 0;
        if (!a.password.equals(str(b, "password"))) throw bad("wrongDataPassword", "Wrong password.");
        if (a.friend(simId) == null) throw bad("wrongContactId", "This friend is not in your list.");
        Account to = state.accounts.get(simId);
        if (to == null || to.blocked) throw bad("gifteeNotActive", "Your friend's SIM is not active.");
        a.status();
        if (a.mainPack == null || a.mainPack.isUnlimited || a.mainPack.remainingData == null) {
            throw bad("unlimitedPlanError", "Data of this plan cannot be gifted.");
        }
        if (amount <= 0 || amount > a.mainPack.remainingData) throw bad("wrongDataAmount", "Wrong amount of data.");
        if (amount > state.setting("dataTransferLimitGb")) {
            throw bad("dataTransferLimitError", "At most " + state.setting("dataTransferLimitGb") + " GB at a time.");
        }
        a.pendingTransfer = new Transfer(simId, amount, state.newCode(a.msisdn));
        JsonObject o = new JsonObject();
        o.addProperty("phonenumber", a.phoneNumber);
        return o;
    }

    /** TransferDataOTPVerifyRequest(code, phoneNo): moves the data. */
    private Object verifyTransfer(Req r) {
        Account a = r.account;
        Transfer t = a.pendingTransfer;
        if (t == null || !t.code.equals(require(r.json(), "code"))) throw bad("wrongVerificationCode", "Wrong verification code.");
        a.status();
        if (a.mainPack == null || a.mainPack.remainingData == null || t.amount > a.mainPack.remainingData) {
            throw bad("wrongDataAmount", "Not enough data left.");
        }
        Account to = state.accounts.get(t.toSimId);
        a.mainPack.remainingData -= t.amount;
        a.addPurchase("Data gift to " + to.phoneNumber, "data", -t.amount);
        to.dataPacks.add(new Pack("Data gift from " + a.phoneNumber, t.amount, t.amount, now() + 7 * DAY, null, null, false));
        to.addPurchase("Data gift from " + a.phoneNumber, "data", t.amount);
        a.pendingTransfer = null;
        return message("Data sent.");
    }

    private Object resendTransferCode(Req r) {
        Account a = r.account;
        if (a.pendingTransfer == null) throw bad("wrongVerificationCode", "No data gift is waiting for a code.");
        a.pendingTransfer.code = state.newCode(a.msisdn);
        return message("A new code was sent to " + a.phoneNumber + ".");
    }

    // ---- information --------------------------------------------------------------------------

    private Object shops(Req r) {
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonElement s : state.seed.getAsJsonArray("shops")) {
            String text = (str(s, "name") + " " + str(s, "address")).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || text.contains(q)) out.add(s);
        }
        return out;
    }

    private Object shop(Req r) {
        long id = Long.parseLong(r.param("id"));
        for (JsonElement s : state.seed.getAsJsonArray("shops")) {
            if (s.getAsJsonObject().get("id").getAsLong() == id) return s;
        }
        throw new ApiError(404, null, "No such shop.");
    }

    private Object brands(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement b : state.seed.getAsJsonArray("compatibility")) {
            JsonObject o = b.getAsJsonObject().deepCopy();
            o.remove("devices");
            out.add(o);
        }
        return out;
    }

    private Object compatibleDevices(Req r) {
        long id = Long.parseLong(r.param("brandId"));
        for (JsonElement b : state.seed.getAsJsonArray("compatibility")) {
            if (b.getAsJsonObject().get("id").getAsLong() == id) return b.getAsJsonObject().get("devices");
        }
        throw new ApiError(404, null, "No such brand.");
    }

    /** A plain one-colour PNG for the image URLs of the seed. */
    private Object image(Req r) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Any name gives the same kind of 64 by 64 one-colour picture, with its shade taken from
        // the name's hash, rather than a stored image.
        int rgb = 0x406080 + (r.param("name").hashCode() & 0x3f3f3f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray());
    }

    // ---- shop ---------------------------------------------------------------------------------

    private Object promotions(String key) {
        return state.seed.getAsJsonObject("promotions").get(key);
    }

    private Object addon(Req r) {
        long id = Long.parseLong(r.param("id"));
        for (JsonElement a : state.seed.getAsJsonArray("addons")) {
            if (a.getAsJsonObject().get("id").getAsLong() == id) return a;
        }
        throw new ApiError(404, null, "No such add-on.");
    }

    private Object basicOffers(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : state.seed.getAsJsonArray("basicOffers")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.add("plan", state.item("plans", o.remove("planId").getAsLong()));
            out.add(o);
        }
        return out;
    }

    /** PurchasePlan(planId, autoRenew): pays from the main then the wallet balance and adds the pack. */
    private Object purchase(Req r) {
        JsonObject b = r.json();
        Account a = r.account;
        JsonObject plan = state.item("plans", b.get("planId").getAsLong());
        if (plan == null) throw new ApiError(404, null, "No such plan.");
        if (a.blocked) throw bad(null, a.blockMessage);
        String title = str(plan, "title");
        if (!bool(plan, "canBePurchased")) {
            a.autoRenew = bool(b, "autoRenew");
            a.renewPlanId = plan.get("id").getAsLong();
            return message(title + " starts with your next renewal.");
        }
        double price = plan.get("price").getAsDouble();
        if (a.currentBalance + a.walletBalance < price) throw bad(null, "Your balance is not enough for " + title + ".");
        double fromMain = Math.min(a.currentBalance, price);
        a.currentBalance -= fromMain;
        a.walletBalance -= price - fromMain;
        Double data = BackendState.dbl(plan, "dataLimit");
        Pack pack = new Pack(title, data, data, now() + plan.get("duration").getAsLong() * DAY, null, null, data == null);
        if (bool(plan, "isPlan")) {
            a.mainPack = pack;
            a.autoRenew = bool(b, "autoRenew");
        } else {
            a.dataPacks.add(pack);
        }
        a.addPurchase(title, "balance", -price);
        if (data != null) a.addPurchase(title, "data", data);
        return message(title + " bought.");
    }

    // ---- referral -----------------------------------------------------------------------------

    /** ReferralContacts(numbers): sorts each number into passed, failed or alreadyRegistered. */
    private Object sendInvites(Req r) {
        List<String> passed = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<String> registered = new ArrayList<>();
        JsonElement numbers = r.json().get("numbers");
        for (JsonElement n : numbers == null || numbers.isJsonNull() ? new JsonArray() : numbers.getAsJsonArray()) {
            String raw = n.getAsString();
            String digits = raw.replaceAll("\\D", "");
            String phone = digits.startsWith("959") ? "0" + digits.substring(2) : digits;
            boolean known = state.accounts.values().stream().anyMatch(a -> a.phoneNumber.equals(phone));
            (known ? registered : PHONE.matcher(phone).matches() ? passed : failed).add(raw);
        }
        Map<String, Object> invite = new LinkedHashMap<>();
        invite.put("msisdn", r.account.msisdn);
        invite.put("passed", passed);
        invite.put("failed", failed);
        invite.put("alreadyRegistered", registered);
        state.invites.add(invite);
        Map<String, Object> out = new LinkedHashMap<>(invite);
        out.remove("msisdn");
        return out;
    }
}
