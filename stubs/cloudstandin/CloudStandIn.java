// Stands in for the cloud REST server that commands alarm panels (the server the app's cloud/ICAPI
// talks to): a small HTTP server on this machine (the JDK's com.sun.net.httpserver) that keeps one
// account, its sites and each site's panel in memory (CloudState, Panel, SmartHome), answers the
// endpoints the app calls in the reply envelope {"status":200,"result":0,"response":...} and the
// smart-home commands in protobuf, and changes its state as the requests ask.
// Start: java -cp <classes> cloudstandin.CloudStandIn [port]   (default 8090, the port of R.string.elas_url; 0 takes a free port)
package cloudstandin;

import static cloudstandin.CloudState.arr;
import static cloudstandin.CloudState.copy;
import static cloudstandin.CloudState.fmt;
import static cloudstandin.CloudState.lc;
import static cloudstandin.CloudState.now;
import static cloudstandin.CloudState.obj;
import static cloudstandin.CloudState.put;

import com.company.PlaySDK.StandInFrames;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server. Paths are matched without regard to case. Every call but login, registration,
 * password reset, invitations, e-mail verification and the country and time zone lists needs
 * "Authorization: Bearer <accessToken>"; a site's calls also need the sessionToken of a site login
 * (in the body, or in a "sessionToken" header), else they get 401. Errors keep the envelope: a
 * wrong password is status 401, a wrong PIN status 401 with result 51, a site whose subscription
 * has lapsed status 403 with result 403 and the billing details (code 233 for its owner; 232, with
 * the service company to contact, for its other users), invalid input status 422 with
 * validationErrors, and a panel refusal status 200 with the result code the app maps (28 rejected,
 * 77 not allowed, 79 report tag expired, 80 report failed).
 */
public final class CloudStandIn {

    private final HttpServer server;
    private final ExecutorService executor;
    private final CloudState state = new CloudState();
    private boolean verbose;

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        state.baseUrl = url();
    }

    /** Starts a server on the port (0: a free one). */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for the app (R.string.elas_url, RGSystem.setElasURL). */
    public String url() {
        return "http://localhost:" + port();
    }

    public CloudState state() {
        return state;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        cloud.verbose = true;
        System.out.println("Cloud stand-in at " + cloud.url() + " - log in as " + CloudState.EMAIL + " / " + CloudState.PASSWORD);
    }

    // ================================================================ HTTP

    /** An answer: the envelope's parts, or raw bytes. */
    static final class Reply {
        int status = 200, result;
        String errorText, codeId;
        Object response;
        JSONArray validation;
        JSONObject extra;
        byte[] raw;
        String type;
    }

    static Reply ok(Object response) {
        Reply r = new Reply();
        r.response = response;
        return r;
    }

    static Reply fail(int status, int result, String text, String codeId) {
        Reply r = new Reply();
        r.status = status;
        r.result = result;
        r.errorText = text;
        r.codeId = codeId;
        return r;
    }

    /** Refused by the panel: status 200 with the result code (and the panel status). */
    static Reply refused(int result, Object response, String text) {
        Reply r = fail(200, result, text, null);
        r.response = response;
        return r;
    }

    static Reply invalid(String text) {
        Reply r = fail(422, 422, text, null);
        r.validation = arr(obj("errorText", text));
        return r;
    }

    static Reply raw(int status, byte[] body, String type) {
        Reply r = new Reply();
        r.status = status;
        r.raw = body;
        r.type = type;
        return r;
    }

    private static final class Req {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        JSONObject json = new JSONObject();
        String session, bearer;
    }

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getRawPath().toLowerCase().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            String q = ex.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) r.query.put(pair.substring(0, i).toLowerCase(), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
            r.body = readAll(ex.getRequestBody());
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    r.json = new JSONObject(text);
                } catch (JSONException ignored) {
                    // left empty: the endpoint reports what is missing
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();
            r.session = ex.getRequestHeaders().getFirst("sessionToken");
            if (r.session == null) r.session = r.json.optString("sessionToken", null);
            if (r.path.startsWith("/media/")) {
                reply = media(r);
            } else {
                synchronized (state) {
                    reply = route(r);
                }
            }
            if (verbose) System.out.println(r.method + " " + r.path + " -> " + reply.status);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = fail(500, 500, "Internal error: " + t, null);
        }
        try {
            byte[] body;
            String type = reply.type;
            if (reply.raw != null) {
                body = reply.raw;
            } else {
                JSONObject env = obj("status", reply.status, "result", reply.result, "errorText", reply.errorText,
                        "errorTextCodeID", reply.codeId, "validationErrors", reply.validation, "response", reply.response);
                for (Iterator<String> it = reply.extra == null ? null : reply.extra.keys(); it != null && it.hasNext(); ) {
                    String k = it.next();
                    put(env, k, reply.extra.opt(k));
                }
                body = env.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ================================================================ routes

    private Reply route(Req r) {
        CloudState s = state;
        String p = r.path;
        JSONObject b = r.json;
        switch (p) {
            case "/api/auth/login": {
                CloudState.Account a = s.accounts.get(lc(b.optString("userName")));
                if (a == null || !a.password.equals(b.optString("password")))
                    return fail(401, 401, "Wrong user name or password.", null);
                String token = s.newKey("token");
                s.tokens.put(token, a);
                return ok(obj("accessToken", token, "tokenType", "Bearer", "expiresAt", fmt(now().plus(Duration.ofDays(30))),
                        "refreshToken", s.newKey("refresh")));
            }
            case "/api/wuws/register/enroll":
                return enroll(b);
            case "/api/wuws/register/checkemail": {
                CloudState.Account a = s.accounts.get(lc(r.query.get("email")));
                return a != null && a.verified ? fail(422, 422, "This e-mail address is already registered.", "36") : ok(obj());
            }
            case "/api/wuws/register/verify": {
                CloudState.Account a = byKey(b.optString("validationKey"));
                if (a == null) return ok(obj("createResult", 13));
                verified(a);
                return ok(obj("createResult", 0));
            }
            case "/api/ic/invitation/info": {
                String id = r.query.containsKey("invitationidentifier") ? r.query.get("invitationidentifier") : b.optString("invitationIdentifier");
                JSONObject inv = s.invitations.get(id);
                return inv != null ? ok(copy(inv)) : s.usedInvitations.contains(id) ? fail(422, 422, "Invitation already at final state", "18")
                        : fail(422, 422, "The invitation is not valid.", null);
            }
            case "/api/ic/invitation":
                return acceptInvitation(b);
            case "/api/ic/user/passwordreset":
                return r.method.equals("PUT") ? passwordReset(b) : passwordSet(b.optString("resetKey"), b.optString("password"));
            case "/api/ic/user/passwordreset/info":
                return passwordSet(r.query.get("resetkey"), null);
            case "/api/ic/timezone/index": {
                JSONArray rows = new JSONArray();
                for (int i = 0; i < CloudState.TIMEZONES.length; i++) rows.put(obj("id", i + 1, "name", CloudState.TIMEZONES[i][0]));
                return ok(obj("totalRows", rows.length(), "rows", rows));
            }
            case "/api/ic/country/index": {
                int skip = Math.max(0, num(r.query.getOrDefault("skip", "0"))), take = num(r.query.getOrDefault("take", "500"));
                JSONArray rows = new JSONArray();
                for (int i = skip; i < CloudState.COUNTRIES.length && rows.length() < take; i++) rows.put(CloudState.country(CloudState.COUNTRIES[i]));
                return ok(obj("totalRows", CloudState.COUNTRIES.length, "rows", rows));
            }
            default:
                break;
        }
        Matcher m = match(p, "/api/ic/country/(\\d+)(/states)?");
        if (m != null) {
            int id = num(m.group(1));
            for (Object[] c : CloudState.COUNTRIES)
                if ((int) c[0] == id)
                    return m.group(2) == null ? ok(CloudState.country(c))
                            : ok(obj("states", id == 2 ? arr("California", "Florida", "New York", "Texas") : arr()));
            return fail(404, 404, "No such country.", null);
        }
        if (p.equals("/api/ic/user/verify") && r.method.equals("GET")) {
            CloudState.Account a = byKey(r.query.get("validationkey"));
            return a == null ? fail(422, 422, "The validation key is wrong or has expired.", "13")
                    : ok(obj("currentUsername", a.email, "name", a.name, "phone", a.location.optString("phone1", ""),
                    "newEmail", a.newEmail != null ? a.newEmail : a.email));
        }
        if (p.equals("/api/ic/user/verify") && r.method.equals("POST")) return verify(b);

        CloudState.Account a = r.bearer == null ? null : s.tokens.get(r.bearer);
        if (a == null) return fail(401, 401, "Authorization has been denied for this request.", null);
        switch (p) {
            case "/api/ic/user/info":
                return ok(obj("userId", a.userId, "name", a.name, "email", a.email, "emailVerified", a.verified,
                        "unverifiedUserAllowedUntil", fmt(now().plus(Duration.ofDays(14))), "userVerificationPending", !a.verified || a.newEmail != null,
                        "aboveCompanyAccess", false, "termsAndConditionsAccepted", a.terms, "sendUpdates", a.sendUpdates,
                        "location", a.location));
            case "/api/ic/user": {
                if (!b.optString("name").trim().isEmpty()) a.name = b.optString("name").trim();
                JSONObject loc = b.optJSONObject("location");
                for (Iterator<String> it = loc == null ? null : loc.keys(); it != null && it.hasNext(); ) {
                    String k = it.next();
                    put(a.location, k, loc.opt(k));
                }
                return ok(obj());
            }
            case "/api/ic/user/verify": { // PUT: verify a new e-mail address
                String email = b.optString("newEmail", b.optString("NewEmail")).trim();
                if (!email.contains("@")) return invalid("The e-mail address is not valid.");
                CloudState.Account other = s.accounts.get(lc(email));
                if (other != null && other != a) return fail(422, 422, "This e-mail address is already registered.", "36");
                a.newEmail = email.equalsIgnoreCase(a.email) ? null : email;
                a.validationKey = s.newKey("verify");
                return ok(obj());
            }
            case "/api/ic/user/password":
                if (!a.password.equals(b.optString("CurrentPassword"))) return invalid("The current password is wrong.");
                if (b.optString("Password").length() < 8) return invalid("The password must have at least 8 characters.");
                a.password = b.optString("Password");
                return ok(obj());
            case "/api/ic/user/postponepasswordchange":
            case "/api/wuws/user/existinguseracknowledgefreetrial":
                return ok(obj());
            case "/api/ic/user/termsandconditionsaccept":
                a.terms = true;
                return ok(obj());
            case "/api/ic/user/marketingpreferences":
                a.sendUpdates = b.optBoolean("receiveMarketingInfo");
                return ok(obj());
            case "/api/wuws/appversion":
                return ok(obj("minimumVersion", s.minimumVersion, "latestVersion", s.latestVersion));
            case "/api/wuws/billing/verifygooglepurchase":
                return fail(422, 422, "The purchase could not be verified with Google Play.", null);
            case "/api/wuws/site/getall/v2": {
                JSONArray list = new JSONArray();
                for (int id : a.sites) list.put(s.siteJson(s.sites.get(id), a));
                Reply reply = ok(obj("sites", list, "endUserBillingContext", obj("state", 0,
                        "stateEnteredAt", fmt(now().minus(Duration.ofDays(90))), "stateEndsAt", fmt(now().plus(Duration.ofDays(275))))));
                reply.extra = obj("currentLoginAttempt", 0, "maxLoginAttempts", 5);
                return reply;
            }
            case "/api/wuws/site/getallforunverifieduser":
            case "/api/wuws/site/getsiteforunverifieduser":
                return olderLogin(a, b, p.endsWith("getsiteforunverifieduser"));
            case "/api/wuws/register/createnewsite": {
                String eq = b.optString("equipmentId").trim();
                if (b.optString("siteName").trim().isEmpty()) return invalid("The site name is required.");
                if (eq.isEmpty() || s.equipmentInUse(eq, null)) return ok(obj("createResult", eq.isEmpty() ? 3 : 7));
                CloudState.Site site = s.newSite(a, b.optString("siteName").trim(), b.optString("controlPanelPin"), eq,
                        CloudState.siteLocation(b.optJSONObject("siteLocationDetails")));
                site.timeZoneId = b.optInt("timeZoneId", 1);
                return ok(obj("createResult", 0, "siteId", site.id));
            }
            case "/api/wuws/notification/register":
                if (b.optString("deviceToken").isEmpty()) return invalid("The device token is required.");
                a.push = copy(b);
                return ok(obj());
            case "/api/wuws/notification/unregister":
                if (a.push != null && a.push.optString("deviceToken").equals(b.optString("deviceToken"))) a.push = null;
                return ok(obj());
            case "/api/wuws/appsettings/getall": {
                JSONArray list = new JSONArray();
                a.appSettings.forEach((k, v) -> list.put(CloudState.kv(k, v)));
                return ok(obj("settings", list));
            }
            case "/api/wuws/appsettings/set": {
                JSONArray list = b.optJSONArray("settings");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject kv = list.optJSONObject(i);
                    if (kv != null && !kv.optString("key").isEmpty()) a.appSettings.put(kv.optString("key"), kv.optString("val"));
                }
                return ok(obj());
            }
            case "/api/wuws/inbox": {
                int skip = Math.max(0, num(r.query.getOrDefault("skip", "0"))), take = num(r.query.getOrDefault("take", "20"));
                JSONArray page = new JSONArray();
                for (int i = skip; i < a.inbox.size() && page.length() < take; i++) {
                    JSONObject msg = copy(a.inbox.get(i));
                    if (!msg.optString("imageUrl").isEmpty()) put(msg, "imageUrl", s.baseUrl + "/media/inbox/" + msg.optString("imageUrl"));
                    page.put(msg);
                }
                return ok(page);
            }
            case "/api/wuws/inbox/counts": {
                int unread = 0;
                for (JSONObject msg : a.inbox) if (!msg.optBoolean("isRead")) unread++;
                return ok(obj("total", a.inbox.size(), "unread", unread));
            }
            case "/api/wuws/inbox/markasread": {
                JSONArray ids = b.optJSONArray("messageIds");
                for (int i = 0; ids != null && i < ids.length(); i++)
                    for (JSONObject msg : a.inbox) if (msg.optInt("id") == ids.optInt(i)) put(msg, "isRead", true);
                return ok(obj());
            }
            default:
                break;
        }
        if ((m = match(p, "/api/wuws/site/(\\d+)/(.+)")) != null) return site(r, a, num(m.group(1)), m.group(2));
        if ((m = match(p, "/api/ic/site/(\\d+)")) != null && a.sites.contains(num(m.group(1))))
            return ok(s.details(s.sites.get(num(m.group(1))), a));
        return fail(404, 404, "No such endpoint: " + r.method + " " + p, null);
    }

    private CloudState.Account byKey(String key) {
        for (CloudState.Account a : state.accounts.values()) if (key != null && key.equals(a.validationKey)) return a;
        return null;
    }

    private void verified(CloudState.Account a) {
        if (a.newEmail != null) {
            state.accounts.remove(lc(a.email));
            for (CloudState.Site site : state.sites.values()) if (a.email.equals(site.owner)) site.owner = a.newEmail;
            a.email = a.newEmail;
            state.accounts.put(lc(a.email), a);
        }
        a.newEmail = null;
        a.verified = true; // the key stays valid: the app sends it again with the user's details
    }

    /** The answer to the verification e-mail's form: fills in the details and verifies the account. */
    private Reply verify(JSONObject b) {
        if (state.invitations.containsKey(b.optString("validationKey"))) // an invited user confirms
            return acceptInvitation(obj("invitationIdentifier", b.optString("validationKey"), "name", b.optString("Name"),
                    "town", b.optString("City"), "address", b.optString("Address"), "zipCode", b.optString("ZipCode"),
                    "countryId", b.optInt("CountryId"), "countryState", b.optString("State"), "phone", b.optString("Phone"),
                    "sendUpdates", b.optBoolean("agreeToReceiveMarketingInformation")));
        CloudState.Account a = byKey(b.optString("validationKey"));
        if (a == null) return fail(422, 422, "The validation key is wrong or has expired.", "13");
        if (!b.optString("Name").trim().isEmpty()) a.name = b.optString("Name").trim();
        String[][] fields = {{"City", "town"}, {"Phone", "phone1"}, {"Address", "address1"}, {"ZipCode", "zipCode"}, {"State", "state"}};
        for (String[] f : fields) if (b.has(f[0])) put(a.location, f[1], b.optString(f[0]));
        if (b.has("CountryId")) put(a.location, "countryId", b.optInt("CountryId"));
        if (b.has("agreeToReceiveMarketingInformation")) a.sendUpdates = b.optBoolean("agreeToReceiveMarketingInformation");
        verified(a);
        return ok(obj());
    }

    private Reply enroll(JSONObject b) {
        String email = b.optString("userName").trim(), password = b.optString("password"), eq = b.optString("equipmentId").trim();
        if (!email.contains("@") || email.length() < 5) return invalid("The e-mail address is not valid.");
        if (password.length() < 8) return invalid("The password must have at least 8 characters.");
        CloudState.Account a = state.accounts.get(lc(email));
        if (a != null && a.verified) return ok(obj("createResult", 12));
        if (eq.isEmpty()) return ok(obj("createResult", 3));
        if (state.equipmentInUse(eq, a)) return ok(obj("createResult", 7));
        JSONObject contact = b.optJSONObject("userContactDetails");
        if (a == null) {
            a = state.account(email, password, b.optString("name", email), false);
            if (contact != null)
                a.location = obj("town", contact.optString("city"), "address1", contact.optString("address"),
                        "zipCode", contact.optString("zipCode"), "countryId", contact.optInt("countryId"),
                        "state", contact.optString("countryState"), "phone1", contact.optString("phone"), "phone2", "");
            CloudState.Site site = state.newSite(a, b.optString("siteName", "My site"), b.optString("sitePin"), eq,
                    CloudState.siteLocation(b.optJSONObject("siteLocationDetails")));
            site.timeZoneId = b.optInt("timeZoneId", 1);
        } else { // not verified yet: the registration is sent again
            a.password = password;
        }
        a.sendUpdates = b.optBoolean("agreeToReceiveMarketingInformation");
        a.validationKey = state.newKey("verify");
        return ok(obj("createResult", 0, "siteId", a.sites.isEmpty() ? 0 : a.sites.get(0)));
    }

    private Reply acceptInvitation(JSONObject b) {
        String id = b.optString("invitationIdentifier");
        JSONObject inv = state.invitations.get(id);
        if (inv == null) return state.usedInvitations.contains(id) ? fail(422, 422, "Invitation already at final state", "18")
                : fail(422, 422, "The invitation is not valid.", null);
        CloudState.Account a = state.accounts.get(lc(inv.optString("email")));
        if (a == null) {
            if (b.optString("password").length() < 8) return invalid("The password must have at least 8 characters.");
            String name = b.optString("name").trim();
            a = state.account(inv.optString("email"), b.optString("password"), name.isEmpty() ? inv.optString("name") : name, true);
            a.location = obj("town", b.optString("town"), "address1", b.optString("address"), "zipCode", b.optString("zipCode"),
                    "countryId", b.optInt("countryId"), "state", b.optString("countryState"), "phone1", b.optString("phone"), "phone2", "");
            a.sendUpdates = b.optBoolean("sendUpdates");
        }
        CloudState.Site site = state.sites.get(inv.optInt("siteId"));
        site.owner = a.email;
        if (!a.sites.contains(site.id)) a.sites.add(site.id);
        state.invitations.remove(id);
        state.usedInvitations.add(id);
        return ok(obj());
    }

    private Reply passwordReset(JSONObject b) {
        String email = b.optString("email").trim();
        if (email.isEmpty()) return invalid("The e-mail address is required.");
        CloudState.Account a = state.accounts.get(lc(email));
        if (a == null) return fail(422, 422, "No account is registered with this e-mail address.", null);
        state.resetKeys.put(state.newKey("reset"), a.email);
        state.passwordResets.add(a.email);
        return ok(obj("email", a.email, "name", a.name));
    }

    /** With a password: sets it (the reset key is then used up); without: the key's account. */
    private Reply passwordSet(String key, String password) {
        CloudState.Account a = state.accounts.get(lc(state.resetKeys.get(key)));
        if (a == null) return fail(422, 422, "The reset key is wrong or has expired.", null);
        if (password != null) {
            if (password.length() < 8) return invalid("The password must have at least 8 characters.");
            a.password = password;
            state.resetKeys.remove(key);
        }
        return ok(obj("email", a.email, "name", a.name, "userId", a.userId));
    }

    /** The sites of an older login, and adding one of them (with its PIN) to this account. */
    private Reply olderLogin(CloudState.Account a, JSONObject b, boolean take) {
        CloudState.Account old = state.accounts.get(lc(b.optString("UserName")));
        if (old == null || old == a || !old.password.equals(b.optString("Password")))
            return fail(401, 401, "Wrong user name or password.", null);
        if (!take) {
            JSONArray list = new JSONArray();
            for (int id : old.sites) list.put(state.siteJson(state.sites.get(id), old));
            return ok(list);
        }
        int id = num(b.optString("SiteId"));
        CloudState.Site site = state.sites.get(id);
        if (site == null || !old.sites.contains(id)) return fail(404, 404, "The site was not found.", null);
        if (site.pin != null && !site.pin.equals(b.optString("Pin", null))) return fail(401, 51, "Wrong PIN code.", "51");
        old.sites.remove((Integer) id);
        a.sites.add(id);
        site.owner = a.email;
        return ok(obj());
    }

    // ================================================================ a site

    private Reply site(Req r, CloudState.Account a, int id, String rest) {
        CloudState s = state;
        CloudState.Site site = s.sites.get(id);
        JSONObject b = r.json;
        if (site == null || !a.sites.contains(id)) return fail(404, 404, "The site was not found.", null);
        if (rest.equals("login")) {
            if (site.locked()) {
                Reply reply = fail(403, 403, "The subscription of this site is not active.", a.email.equals(site.owner) ? "233" : "232");
                reply.response = obj("sessionId", "", "siteBillingDetails", CloudState.billing(site));
                if (!a.email.equals(site.owner)) { // the service company the other users are sent to
                    put((JSONObject) reply.response, "companyName", "Secure Homes Ltd");
                    put((JSONObject) reply.response, "companyEmail", "service@secure-homes.example");
                    put((JSONObject) reply.response, "companyPhone", "+44 20 7946 0100");
                }
                return reply;
            }
            if (site.pin != null && !site.pin.equals(b.optString("pinCode", null))) {
                site.wrongPins++;
                return fail(401, 51, "Invalid PIN code.", "51");
            }
            site.wrongPins = 0;
            String token = s.newKey("session");
            s.sessions.put(token, new CloudState.Session(a, id));
            return ok(obj("sessionId", token, "expiresAt", fmt(now().plus(Duration.ofDays(1))), "siteBillingDetails", CloudState.billing(site)));
        }
        if (rest.equals("resign")) {
            a.sites.remove((Integer) id);
            s.sessions.values().removeIf(x -> x.site == id && x.account == a);
            return ok(obj());
        }
        Matcher m = match(rest, "follower/(\\d+)");
        CloudState.Session session = s.sessions.get(r.session);
        boolean readFollower = m != null && r.method.equals("GET"); // ICAPI sends no session with it
        if (!readFollower && (session == null || session.site != id || session.account != a))
            return fail(401, 401, "The site session is not valid.", null);
        Panel p = site.panel;
        int res;
        switch (rest) {
            case "logout":
                s.sessions.remove(r.session);
                return ok("OK");
            case "getdetails":
                return ok(s.details(site, a));
            case "updatedetails": {
                if (b.optString("SiteName").trim().isEmpty()) return invalid("The site name is required.");
                site.name = b.optString("SiteName").trim();
                String phone = b.optString("phone", "");
                site.location = obj("address1", b.optString("Address"), "address2", "", "town", b.optString("City"),
                        "zip", b.optString("ZipCode"), "state", b.optString("State"), "countryId", b.optInt("CountryId"),
                        "countryCode", CloudState.countryCode(b.optInt("CountryId")), "phones", phone.isEmpty() ? arr() : arr(phone));
                site.timeZoneId = b.optInt("TimeZoneId", site.timeZoneId);
                return ok(obj());
            }
            case "controlpanel/getstate": {
                Reply reply = ok(obj("id", site.id, "cpid", p.cpid, "isAcomEnabled", false, "state", p.stateJson()));
                reply.status = site.stateStatus;
                return reply;
            }
            case "controlpanel/geteventlog":
                return ok(p.eventLog(b.optString("newerThan", null), b.optInt("offset"), b.optInt("count", 100)));
            case "controlpanel/querylastupdate":
                return ok(obj("isOffline", false, "lastStatusUpdate", fmt(p.statusChanged), "lastEventUpdated", fmt(p.eventsChanged)));
            case "controlpanel/arm":
                res = p.arm(b.optInt("newSystemStatus", -1), site.smartHome);
                return res == 0 ? ok(p.statusJson()) : refused(res, p.statusJson(), "The panel is not ready to arm.");
            case "controlpanel/partarm":
                p.partArm(b.optJSONArray("partitions"), site.smartHome);
                return ok(p.statusJson());
            case "controlpanel/setzonebypassstatus":
                res = p.bypass(b.optJSONArray("zones"));
                return res == 0 ? ok(p.statusJson()) : refused(res, p.statusJson(), "A zone of an armed partition cannot be bypassed.");
            case "controlpanel/setzonepresencemute":
                if (!a.email.equals(site.owner)) return fail(403, 403, "Only the owner of the site may do this.", null);
                res = p.mute(b.optJSONArray("zoneIds"), b.optBoolean("mute"));
                return res == 0 ? ok(p.statusJson()) : refused(res, p.statusJson(), "The zone cannot be muted.");
            case "controlpanel/setoutputstatus":
                p.setOutputs(b.optJSONArray("devices"));
                return ok(p.statusJson());
            case "controlpanel/msdhandle":
                res = p.msdHandle(b.optLong("msdTag"));
                return res == 0 ? ok(obj()) : refused(res, null, res == 79 ? "The event is too old to report." : "The event could not be reported.");
            case "controlpanel/msdsetup":
                return ok(obj());
            case "controlpanel/panicreport": {
                Panel.Panic panic = p.panic(b.optString("gpsCoordinates"), b.optInt("delaySeconds"));
                // a report sent at once can no longer be cancelled
                return ok(put(p.statusJson(), "cancellationToken", panic.delaySeconds > 0 ? panic.token : null));
            }
            case "controlpanel/cancelpanicreport":
                res = p.cancelPanic(b.optString("cancellationToken"));
                return res == 0 ? ok(p.statusJson()) : refused(res, p.statusJson(), "The panic report was already sent.");
            case "controlpanel/triggerzonecamera": {
                JSONObject event = p.triggerCamera(b.optInt("zoneId"));
                return event == null ? invalid("The zone has no camera.") : ok(copy(event));
            }
            case "smarthome/getruletriggers": {
                JSONArray ids = b.optJSONArray("currentNGRuleIDs"), list = new JSONArray();
                for (int i = 0; site.smartHome != null && ids != null && i < ids.length(); i++) {
                    JSONObject t = site.smartHome.triggers.get(ids.optInt(i));
                    if (t != null) list.put(copy(t));
                }
                return ok(obj("ruleTriggers", list));
            }
            case "smarthome/setruletrigger": {
                JSONObject t = b.optJSONObject("NGRuleTriggerEntry");
                if (site.smartHome == null || t == null) return invalid("No scene trigger was given.");
                site.smartHome.triggers.put(t.optInt("ruleId"), copy(t));
                return ok(p.statusJson());
            }
            case "notification/register":
                site.pushRegistrations.add(copy(b));
                return ok(obj());
            case "settings/get":
                return ok(obj("settings", site.settings));
            case "settings/attach":
                site.settings = b.optJSONArray("settings") == null ? new JSONArray() : b.optJSONArray("settings");
                return ok(obj());
            case "follower":
                if (r.method.equals("GET")) return ok(new JSONArray(site.followers));
                return saveFollower(site, b.optJSONObject("follower"), null);
            case "nvr/index":
                return ok(site.nvrs);
            default:
                break;
        }
        if (m != null) {
            JSONObject f = null;
            for (JSONObject x : site.followers) if (x.optInt("followerId") == num(m.group(1))) f = x;
            if (f == null) return fail(404, 404, "The follower was not found.", null);
            if (r.method.equals("DELETE")) {
                site.followers.remove(f);
                return ok(new JSONArray(site.followers));
            }
            return r.method.equals("POST") ? saveFollower(site, b.optJSONObject("follower"), f) : ok(copy(f));
        }
        if ((m = match(rest, "getvideoeventbyuid/(.+)")) != null) {
            JSONObject event = p.videoEvents.get(m.group(1));
            return event == null ? fail(404, 404, "The video event was not found.", null) : ok(copy(event));
        }
        if ((m = match(rest, "smarthome/cmd/risco/?(.*)")) != null) {
            if (site.smartHome == null) return raw(404, "The site has no smart home".getBytes(StandardCharsets.UTF_8), "text/plain");
            SmartHome.Answer answer = site.smartHome.command(r.method, m.group(1), r.body);
            return raw(answer.status, answer.body, answer.status == 200 ? "application/x-protobuf" : "text/plain");
        }
        if ((m = match(rest, "camera/(\\d+)/newp2psession")) != null) {
            JSONObject cam = find(site.cameras, num(m.group(1)));
            if (cam == null) return fail(404, 404, "The camera was not found.", null);
            return ok(obj("p2pUid", "P2P" + id + "C" + cam.optInt("id"), "authenticationToken", s.newKey("p2p"), "p2pSessionTimeOut", 600));
        }
        if ((m = match(rest, "nvr/(\\d+)(/channel/(\\d+))?(/p2psession|/changeadminpassword)?")) != null) {
            int nvrId = num(m.group(1));
            JSONObject nvr = find(site.nvrs, nvrId);
            if (nvr == null) return fail(404, 404, "The NVR was not found.", null);
            if (m.group(4) == null) return ok(copy(nvr));
            if (m.group(4).equals("/changeadminpassword")) {
                if (b.optString("newPassword").length() < 6) return invalid("The password must have at least 6 characters.");
                site.nvrPasswords.put(nvrId, b.optString("newPassword"));
                Reply reply = ok(obj());
                reply.extra = obj("currentLoginAttempt", 0, "maxLoginAttempts", 5);
                return reply;
            }
            JSONArray channels = new JSONArray();
            for (int i = 0; i < site.cameras.length(); i++)
                if (site.cameras.optJSONObject(i).optInt("nvrId") == nvrId) channels.put(site.cameras.optJSONObject(i).optInt("nvrChannelNo"));
            JSONObject p2p = obj("p2pUid", "P2P" + id + "N" + nvrId, "authenticationToken", s.newKey("p2p"),
                    "p2pSessionTimeOut", 600, "channels", channels);
            if (m.group(3) != null) put(p2p, "channelNo", num(m.group(3)));
            return ok(p2p);
        }
        return fail(404, 404, "No such endpoint: " + r.method + " site/" + rest, null);
    }

    private static JSONObject find(JSONArray list, int id) {
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optInt("id") == id) return list.optJSONObject(i);
        return null;
    }

    /** Adds a follower (old null) or changes one; a name and an e-mail or phone are needed. */
    private Reply saveFollower(CloudState.Site site, JSONObject f, JSONObject old) {
        if (f == null || f.optString("name").trim().isEmpty()) return invalid("The follower's name is required.");
        String email = f.optString("email").trim(), phone = f.optString("phone").trim();
        if (email.isEmpty() && phone.isEmpty()) return invalid("An e-mail address or a phone number is required.");
        if (!email.isEmpty() && !email.contains("@")) return invalid("The e-mail address is not valid.");
        JSONObject saved = obj("followerId", old != null ? old.optInt("followerId") : site.nextFollower++,
                "name", f.optString("name").trim(), "email", email, "phone", phone,
                "activeGroupsPerEmail", f.optJSONArray("activeGroupsPerEmail") != null ? f.optJSONArray("activeGroupsPerEmail") : arr(),
                "activeGroupsPerSMS", f.optJSONArray("activeGroupsPerSMS") != null ? f.optJSONArray("activeGroupsPerSMS") : arr());
        if (old != null) site.followers.set(site.followers.indexOf(old), saved);
        else site.followers.add(saved);
        return ok(copy(saved));
    }

    // ================================================================ media

    /** Pictures (JPEG) and clips (the camera stand-ins' picture stream) of video events and the inbox. */
    private Reply media(Req r) {
        String[] s = r.path.split("/");
        if (s.length == 4 && s[2].equals("inbox")) return raw(200, StandInFrames.jpeg(480, 270), "image/jpeg");
        CloudState.Account a;
        JSONObject event = null;
        synchronized (state) {
            a = r.bearer == null ? null : state.tokens.get(r.bearer);
            CloudState.Site site = s.length == 5 ? state.sites.get(num(s[2])) : null;
            if (a != null && site != null && a.sites.contains(site.id)) event = site.panel.videoEvents.get(s[3]);
        }
        if (a == null) return raw(401, new byte[0], "text/plain");
        if (event == null) return raw(404, new byte[0], "text/plain");
        if (s[4].endsWith(".jpg")) return raw(200, StandInFrames.jpeg(640, 360), "image/jpeg");
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        java.time.Instant start = CloudState.parse(event.optString("time"));
        long t0 = start == null ? 0 : start.toEpochMilli();
        for (int i = 0; i < 50; i++) clip.write(StandInFrames.encode(640, 360, t0 + i * 200L, i * 200L), 0, StandInFrames.FRAME_SIZE);
        return raw(200, clip.toByteArray(), "application/octet-stream");
    }
}
