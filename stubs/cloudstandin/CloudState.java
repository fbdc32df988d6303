// Part of the cloud stand-in (see CloudStandIn): the accounts, sites and panels it keeps in memory,
// the fixture it starts with, and a few plain methods for tests to set things up and check results.
package cloudstandin;

import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Function;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The fixture: the account {@link #EMAIL} / {@link #PASSWORD} with three sites:
 * <ul>
 * <li>{@link #HOME} "Home", PIN {@link #PIN}: a panel with partitions 1 "House" and 2 "Garage",
 * zones 1-7 (zone 3 bypassed, zone 5 "Garage door" open so the Garage is not ready, zone 7 in
 * trouble, zone 4 a PIR camera, zones 2, 4 and 6 interior, zone 8 not in use), outputs 1 porch
 * light and 2 sprinkler (on/off), 3 gate (pulse), 4 and 5 door locks, 165 events with alarms and
 * troubles, two followers, cameras 1 (P2P), 2 (RTSP), 3 (direct) and NVR 1 with cameras 11-16 on
 * channels 0-5, smart home version 2 (devices 1-10, groups, scenes), quick buttons under camera 1;</li>
 * <li>{@link #BEACH_HOUSE} "Beach House", no PIN: a panel without partitions that can be
 * perimeter armed, smart home version 1 with a thermostat;</li>
 * <li>{@link #OFFICE} "Office": its subscription has expired, so its login is refused.</li>
 * </ul>
 * Also: the older login {@link #LEGACY_EMAIL} / {@link #LEGACY_PASSWORD} holding site
 * {@link #WORKSHOP} (PIN {@link #WORKSHOP_PIN}), to be retrieved into the account; and the
 * invitation {@link #INVITATION} that makes {@link #INVITED_EMAIL} the owner of site
 * {@link #COTTAGE}.
 */
public final class CloudState {

    public static final String EMAIL = "user@example.com", PASSWORD = "Passw0rd!", PIN = "1234";
    public static final int HOME = 1001, BEACH_HOUSE = 1002, OFFICE = 1003, COTTAGE = 1004, WORKSHOP = 1005;
    public static final String LEGACY_EMAIL = "panel.user@example.com", LEGACY_PASSWORD = "Legacy123", WORKSHOP_PIN = "4321";
    public static final String INVITATION = "INV-OWNER-1", INVITED_EMAIL = "new.owner@example.com";
    static final int[] LOCKED_STATES = {4, 5, 6, 7, 9, 10};

    static final class Account {
        final int userId;
        String email, password, name, validationKey, newEmail;
        boolean verified, terms = true, sendUpdates;
        JSONObject location = obj();
        final List<Integer> sites = new ArrayList<>();
        final Map<String, String> appSettings = new LinkedHashMap<>();
        final List<JSONObject> inbox = new ArrayList<>();
        JSONObject push;

        Account(int userId, String email, String password, String name, boolean verified) {
            this.userId = userId;
            this.email = email;
            this.password = password;
            this.name = name;
            this.verified = verified;
        }
    }

    static final class Site {
        final int id;
        final String uuid = UUID.randomUUID().toString();
        final Panel panel;
        final SmartHome smartHome;
        String name, pin, owner;
        int subscription, timeZoneId = 1, companyId, stateStatus = 200;
        JSONObject location;
        JSONArray cameras = new JSONArray(), nvrs = new JSONArray(), settings = new JSONArray();
        final Map<Integer, String> nvrPasswords = new LinkedHashMap<>();
        final List<JSONObject> followers = new ArrayList<>(), pushRegistrations = new ArrayList<>();
        int nextFollower = 1, wrongPins;

        Site(int id, String name, String pin, String owner, Panel panel, SmartHome smartHome) {
            this.id = id;
            this.name = name;
            this.pin = pin;
            this.owner = owner;
            this.panel = panel;
            this.smartHome = smartHome;
        }

        boolean locked() {
            for (int s : LOCKED_STATES) if (s == subscription) return true;
            return false;
        }
    }

    static final class Session {
        final Account account;
        final int site;

        Session(Account account, int site) {
            this.account = account;
            this.site = site;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Site> sites = new LinkedHashMap<>();
    final Map<String, Account> tokens = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, JSONObject> invitations = new LinkedHashMap<>();
    final List<String> usedInvitations = new ArrayList<>();
    final Map<String, String> resetKeys = new LinkedHashMap<>();
    final List<String> passwordResets = new ArrayList<>();
    String minimumVersion = "5.0.0.0000", latestVersion = "5.7.0.0022";
    String baseUrl = "";
    private int nextUserId = 501, nextSiteId = 1100, nextKey = 1;

    CloudState() {
        fixture();
    }

    // ================================================================ helpers for tests

    /** The ids of the sites an account holds, in order. */
    public synchronized List<Integer> siteIds(String email) {
        Account a = accounts.get(lc(email));
        return a == null ? new ArrayList<>() : new ArrayList<>(a.sites);
    }

    /** Starts an alarm in a partition of a site's panel (0: the whole panel). */
    public synchronized void setAlarm(int siteId, int partitionId) {
        Site s = sites.get(siteId);
        s.panel.alarm(partitionId, s.smartHome);
    }

    /** Opens or closes a zone. */
    public synchronized void setZoneOpen(int siteId, int zoneId, boolean open) {
        Panel p = sites.get(siteId).panel;
        p.zone(zoneId).open = open;
        p.statusChanged = now();
    }

    /** Puts a zone in trouble or clears its trouble. */
    public synchronized void setZoneTrouble(int siteId, int zoneId, boolean trouble) {
        Panel p = sites.get(siteId).panel;
        p.zone(zoneId).trouble = trouble;
        p.statusChanged = now();
    }

    /** Seconds of exit delay after each arm (0 by default). */
    public synchronized void setExitDelay(int siteId, int seconds) {
        sites.get(siteId).panel.exitDelay = seconds;
    }

    /** A zone's status as the panel reports it: 0 closed, 1 open, 2 bypassed; also its presence mute. */
    public synchronized int zoneStatus(int siteId, int zoneId) {
        Panel.Zone z = sites.get(siteId).panel.zone(zoneId);
        return z.bypassed ? 2 : z.open ? 1 : 0;
    }

    public synchronized boolean zoneMuted(int siteId, int zoneId) {
        return sites.get(siteId).panel.zone(zoneId).presence == 1;
    }

    /** Arms a partition at the panel's keypad (3 armed, 2 partially), whatever its zones. */
    public synchronized void armAtKeypad(int siteId, int partitionId, int armedState) {
        Panel p = sites.get(siteId).panel;
        p.part(partitionId).armed = armedState;
        p.part(partitionId).armedAt = now();
        p.statusChanged = now();
    }

    /** The names of a site's logged events, newest first. */
    public synchronized List<String> eventNames(int siteId) {
        List<String> names = new ArrayList<>();
        for (Panel.Event e : sites.get(siteId).panel.events) names.add(e.name);
        return names;
    }

    /** 1 disarmed, 2 partially armed, 3 armed; for a panel without partitions its system status. */
    public synchronized int armedState(int siteId, int partitionId) {
        Panel p = sites.get(siteId).panel;
        return p.parts.isEmpty() ? p.systemStatus() : p.part(partitionId).armed;
    }

    public synchronized boolean inAlarm(int siteId) {
        return sites.get(siteId).panel.inAlarm();
    }

    /** An output's last command: on/off 1/0, door lock 1 locked / 0 unlocked. */
    public synchronized int outputCommand(int siteId, int deviceId) {
        for (Panel.Output o : sites.get(siteId).panel.outputs) if (o.id == deviceId) return o.last;
        return -1;
    }

    /** The last panic report of a site: {delaySeconds, gpsCoordinates, cancelled, sent}, or null. */
    public synchronized JSONObject lastPanicReport(int siteId) {
        List<Panel.Panic> list = sites.get(siteId).panel.panics;
        if (list.isEmpty()) return null;
        sites.get(siteId).panel.updatePanics(); // sends the reports whose delay ran out
        Panel.Panic p = list.get(list.size() - 1);
        return obj("delaySeconds", p.delaySeconds, "gpsCoordinates", p.gps, "cancelled", p.cancelled, "sent", p.sent);
    }

    /** The tags of the alarms reported to the monitoring station. */
    public synchronized List<Long> reportedAlarms(int siteId) {
        return new ArrayList<>(sites.get(siteId).panel.reportedMsd);
    }

    /** The followers of a site, as the cloud keeps them. */
    public synchronized List<JSONObject> followers(int siteId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : sites.get(siteId).followers) list.add(copy(f));
        return list;
    }

    /** The last Notification/Register body of an account (deviceToken, notificationSound, overrideMute...), or null. */
    public synchronized JSONObject pushRegistration(String email) {
        Account a = accounts.get(lc(email));
        return a == null || a.push == null ? null : copy(a.push);
    }

    /** The admin password the cloud last set on an NVR of a site. */
    public synchronized String nvrPassword(int siteId, int nvrId) {
        return sites.get(siteId).nvrPasswords.get(nvrId);
    }

    public synchronized String appSetting(String email, String key) {
        Account a = accounts.get(lc(email));
        return a == null ? null : a.appSettings.get(key);
    }

    /** Unread inbox messages of an account. */
    public synchronized int unreadMessages(String email) {
        int n = 0;
        for (JSONObject m : accounts.get(lc(email)).inbox) if (!m.optBoolean("isRead")) n++;
        return n;
    }

    /** The key of the last verification e-mail sent to an account, or null. */
    public synchronized String validationKey(String email) {
        Account a = accounts.get(lc(email));
        return a == null ? null : a.validationKey;
    }

    public synchronized boolean isVerified(String email) {
        Account a = accounts.get(lc(email));
        return a != null && a.verified;
    }

    /** The e-mails a password reset was asked for, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    public synchronized String siteName(int siteId) {
        return sites.get(siteId).name;
    }

    public synchronized JSONObject siteLocation(int siteId) {
        return copy(sites.get(siteId).location);
    }

    /** Whether the account has accepted the current terms and conditions (user/info's termsAndConditionsAccepted). */
    public synchronized void setTermsAccepted(String email, boolean accepted) {
        accounts.get(lc(email)).terms = accepted;
    }

    public synchronized boolean termsAccepted(String email) {
        return accounts.get(lc(email)).terms;
    }

    /** What /api/wuws/appVersion answers. */
    public synchronized void setAppVersion(String minimum, String latest) {
        minimumVersion = minimum;
        latestVersion = latest;
    }

    /** A smart-home device as the gateway keeps it, or null. */
    public synchronized Device device(int siteId, int uid) {
        return sites.get(siteId).smartHome.devices.get(uid);
    }

    /**
     * Changes property 1 of a device function as if done at the device (e.g. "SWITCH_BINARY_SET", 0):
     * an int value in version 2, the float value in version 1.
     */
    public synchronized void setDeviceValue(int siteId, int uid, String function, int value) {
        SmartHome h = sites.get(siteId).smartHome;
        Property.Builder p = Property.newBuilder().setUid(1);
        if (h.version >= 2) p.setValue(SmartHome.iv(value));
        else p.setValueFloat(value);
        h.apply(Device.newBuilder().setUid(uid).addFunction(Function.newBuilder().setName(function).addProperty(p)).build());
    }

    /** The scenes' names by uid. */
    public synchronized Map<Integer, String> scenes(int siteId) {
        Map<Integer, String> map = new LinkedHashMap<>();
        sites.get(siteId).smartHome.rules.forEach((uid, r) -> map.put(uid, r.getName()));
        return map;
    }

    /** Adds, through the gateway, a scene that runs only when asked (no schedule, no trigger); its uid. */
    public synchronized int addManualScene(int siteId, String name, int deviceUid, String function, int value) {
        com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule rule = com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule.newBuilder()
                .setName(name).setIsManually(true).setIsEnabled(true)
                .addAction(com.fendavel.irisco.cloud.RiscoProtoBuffer.ActionAddress.newBuilder().setDeviceUid(deviceUid).setFunctionName(function)
                        .addValues(Property.newBuilder().setUid(1).setValue(SmartHome.iv(value))))
                .build();
        try {
            return com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule.parseFrom(sites.get(siteId).smartHome.command("PUT", "rule", rule.toByteArray()).body).getUid();
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uids of the scenes that ran, in order. */
    public synchronized List<Integer> sceneRuns(int siteId) {
        return new ArrayList<>(sites.get(siteId).smartHome.ruleRuns);
    }

    /** A scene's trigger {ruleId, type, cpEventIds, partitions}, or null. */
    public synchronized JSONObject sceneTrigger(int siteId, int ruleUid) {
        JSONObject t = sites.get(siteId).smartHome.triggers.get(ruleUid);
        return t == null ? null : copy(t);
    }

    /** Sets a site's subscription state (the app's SubscriptionState keys); in states 4-7, 9 and 10 its login is refused. */
    public synchronized void setSubscription(int siteId, int subscriptionState) {
        sites.get(siteId).subscription = subscriptionState;
    }

    /** The envelope status of a site's ControlPanel/GetState answers (200 by default); the panel's state stays in them. */
    public synchronized void setGetStateStatus(int siteId, int status) {
        sites.get(siteId).stateStatus = status;
    }

    /** Sets the PIN that a site asks for, or none with null. */
    public synchronized void setPin(int siteId, String pin) {
        sites.get(siteId).pin = pin;
    }

    /** Hands a site to another owner; the accounts that hold it keep it, no longer as its grand master. */
    public synchronized void setOwner(int siteId, String email) {
        sites.get(siteId).owner = email;
    }

    /** Whether an account has an open session on a site. */
    public synchronized boolean hasSession(String email, int siteId) {
        for (Session x : sessions.values()) if (x.site == siteId && x.account.email.equalsIgnoreCase(email)) return true;
        return false;
    }

    // ================================================================ JSON and time

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject kv(String key, String val) {
        return obj("key", key, "val", val);
    }

    static String lc(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /** The wall clock (java.time, so a host that fakes System.currentTimeMillis leaves it alone). */
    static Instant now() {
        return Instant.now();
    }

    static String fmt(Instant t) {
        return t == null ? null : DATE.format(LocalDateTime.ofInstant(t, ZoneOffset.UTC));
    }

    /** A date in the API's format, read as UTC; null when missing or unreadable. */
    static Instant parse(String s) {
        try {
            return s == null || s.length() < 19 ? null : LocalDateTime.parse(s.substring(0, 19), DATE).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    String newKey(String prefix) {
        return prefix + "-" + (nextKey++) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    // ================================================================ accounts and sites

    Account account(String email, String password, String name, boolean verified) {
        Account a = new Account(nextUserId++, email, password, name, verified);
        accounts.put(lc(email), a);
        return a;
    }

    Site addSite(Site s, Account owner) {
        sites.put(s.id, s);
        if (owner != null) owner.sites.add(s.id);
        return s;
    }

    /** A new site on new equipment: one partition and two zones. */
    Site newSite(Account owner, String name, String pin, String equipmentId, JSONObject location) {
        int id = nextSiteId++;
        Panel p = smallPanel(id, equipmentId, "Main", "Entrance", "Living room");
        p.log(3, "Panel connected to the cloud");
        Site s = new Site(id, name, pin == null || pin.isEmpty() ? null : pin, owner.email, p, null);
        s.location = location;
        return addSite(s, owner);
    }

    /** The equipment id is taken by a site of another account. */
    boolean equipmentInUse(String equipmentId, Account a) {
        for (Site s : sites.values())
            if (s.panel.cpid.equalsIgnoreCase(equipmentId) && (a == null || !a.email.equals(s.owner))) return true;
        return false;
    }

    /** A site location (Location shape) from a registration's LocationPerson or ContactDetails/SiteDetails. */
    static JSONObject siteLocation(JSONObject person) {
        JSONObject p = person == null ? obj() : person;
        int countryId = p.optInt("countryId");
        String phone = p.optString("phone1", p.optString("phone", ""));
        return obj("address1", p.optString("address1", p.optString("address", "")), "address2", p.optString("address2", ""),
                "town", p.optString("town", p.optString("city", "")), "zip", p.optString("zipCode", ""),
                "state", p.optString("state", p.optString("countryState", "")),
                "countryId", countryId, "countryCode", countryCode(countryId), "phones", phone.isEmpty() ? arr() : arr(phone));
    }

    JSONObject siteJson(Site s, Account a) {
        return obj("id", s.id, "name", s.name, "requirePin", s.pin != null, "siteDetailsMissing", s.location == null,
                "userGrandMaster", a.email.equals(s.owner), "siteBillingDetails", billing(s));
    }

    static JSONObject billing(Site s) {
        boolean lapsed = s.locked();
        return obj("classVersion", 1, "basicAccess", obj("siteSubscriptionState", s.subscription,
                "userHaveSubscription", false, "productId", "",
                "autoRenewProductId", "", "subscriptionId", "", "subscriptionPlatform", 0,
                "subscriptionExpireDate", lapsed ? fmt(now().minus(Duration.ofDays(10))) : null,
                "gracePeriodEndDate", lapsed ? fmt(now().minus(Duration.ofDays(3))) : null));
    }

    /** The response of site/GetDetails. */
    JSONObject details(Site s, Account a) {
        Account owner = accounts.get(lc(s.owner));
        int ownerId = owner == null ? 0 : owner.userId;
        JSONObject o = obj("id", s.id, "name", s.name, "siteUUID", s.uuid, "timeZoneId", s.timeZoneId,
                "windowsTzName", TIMEZONES[Math.max(0, Math.min(TIMEZONES.length - 1, s.timeZoneId - 1))][1],
                "ownerUserId", ownerId, "masterUserId", ownerId, "companyId", s.companyId, "userId", a.userId,
                "panicButtonUserPermission", true, "pirSkip1stImage", false, "location", s.location,
                "company", obj("proprietor", false), "controlPanel", obj("cpid", s.panel.cpid),
                "ipCameras", s.cameras, "nvrs", s.nvrs,
                "assignedMS", arr(obj("onDemand", obj("type", 1, "schedStart", "00:00", "schedEnd", "23:59"))),
                "eventGroupsAlertTypes", arr(obj("id", 1, "name", "Alarms"), obj("id", 2, "name", "Troubles"),
                        obj("id", 3, "name", "Arm and disarm"), obj("id", 4, "name", "Other events")),
                "profileFeatures", arr(kv("smsalerts", "true")),
                "rcConfigurationParameters", arr(kv("dahua.cloudurl", "p2p.standin.invalid"), kv("dahua.serverport", "8800"),
                        kv("dahua.secret", "standin-secret"), kv("dahua.secret.30", "standin-secret-30"),
                        kv("dahua.username.30", "standin")));
        if (s.smartHome != null) put(o, "smartHome", obj("versionMajor", s.smartHome.version, "versionMinor", 0));
        return o;
    }

    static final Object[][] COUNTRIES = {
            {1, "United Kingdom", "GB", "GBR", 826}, {2, "United States", "US", "USA", 840},
            {3, "Germany", "DE", "DEU", 276}, {4, "France", "FR", "FRA", 250}, {5, "Italy", "IT", "ITA", 380},
            {6, "Spain", "ES", "ESP", 724}, {7, "Israel", "IL", "ISR", 376}};
    static final String[][] TIMEZONES = {
            {"(UTC+00:00) Dublin, Edinburgh, Lisbon, London", "GMT Standard Time"},
            {"(UTC+01:00) Amsterdam, Berlin, Rome, Paris", "W. Europe Standard Time"},
            {"(UTC-05:00) Eastern Time (US & Canada)", "Eastern Standard Time"},
            {"(UTC-08:00) Pacific Time (US & Canada)", "Pacific Standard Time"},
            {"(UTC+02:00) Jerusalem", "Israel Standard Time"},
            {"(UTC) Coordinated Universal Time", "UTC"}};

    static JSONObject country(Object[] c) {
        return obj("id", c[0], "name", c[1], "isoAlpha2", c[2], "isoAlpha3", c[3], "isoNumeric", c[4]);
    }

    static String countryCode(int id) {
        for (Object[] c : COUNTRIES) if ((int) c[0] == id) return (String) c[2];
        return "";
    }

    // ================================================================ fixture

    private void fixture() {
        Account user = account(EMAIL, PASSWORD, "Sam Taylor", true);
        user.location = obj("town", "London", "address1", "12 Garden Road", "zipCode", "N1 7AB", "countryId", 1,
                "state", "", "phone1", "+44 20 7946 0001", "phone2", "");
        JSONObject homeLocation = obj("address1", "12 Garden Road", "address2", "", "town", "London", "zip", "N1 7AB",
                "state", "", "countryCode", "GB", "countryId", 1, "phones", arr("+44 20 7946 0001"));

        // Home: the full panel, cameras and NVR, smart home version 2
        Panel p = new Panel(HOME, 5, "CP1001A7F3");
        p.parts.add(new Panel.Part(1, "House"));
        p.parts.add(new Panel.Part(2, "Garage"));
        p.zones.add(new Panel.Zone(1, "Front door", 1, 0, 1, false, false));
        p.zones.add(new Panel.Zone(2, "Living room", 1, 1, 2, true, false));
        p.zones.add(new Panel.Zone(3, "Kitchen window", 1, 0, 1, false, false));
        p.zones.add(new Panel.Zone(4, "Hallway camera", 1, 1, 2, true, true));
        p.zones.add(new Panel.Zone(5, "Garage door", 2, 2, 1, false, false));
        p.zones.add(new Panel.Zone(6, "Garage motion", 2, 3, 2, true, false));
        p.zones.add(new Panel.Zone(7, "Bedroom window", 1, 0, 1, false, false));
        p.zones.add(new Panel.Zone(8, "Zone 8", 0, 0, 0, false, false));
        p.zone(3).bypassed = true;
        p.zone(5).open = true;
        p.zone(7).trouble = true;
        p.outputs.add(new Panel.Output(1, "Porch light", 1, 0));
        p.outputs.add(new Panel.Output(2, "Garden sprinkler", 0, 0));
        p.outputs.add(new Panel.Output(3, "Gate opener", 2, 0));
        p.outputs.add(new Panel.Output(4, "Front door lock", 3, 1));
        p.outputs.add(new Panel.Output(5, "Back door lock", 3, 1));
        history(p, 165);
        Site home = addSite(new Site(HOME, "Home", PIN, EMAIL, p, SmartHome.v2()), user);
        home.location = homeLocation;
        home.companyId = 12;
        home.cameras = arr(
                camera(1, "Front door", 22, 0, 0, false, arr(1), kv("authType", "30"), kv("model", "IPC-A26H")),
                camera(2, "Garden", 19, 0, 0, false, arr(1), kv("lookinUri", "rtsp://garden-cam.local:554/stream1"),
                        kv("user", "viewer"), kv("pass", "Garden#1"), kv("model", "ONVIF camera")),
                camera(3, "Garage", 21, 0, 0, false, arr(2), kv("lookinUri", "http://garage-cam.local"),
                        kv("dahuaTCPPort", "37777"), kv("user", "admin"), kv("pass", "Garage#1"), kv("model", "IPC-HFW1230S")));
        for (int ch = 0; ch < 6; ch++)
            home.cameras.put(camera(11 + ch, "NVR camera " + (ch + 1), 22, 1, ch, true, arr(ch < 3 ? 1 : 2),
                    kv("authType", "30"), kv("model", ch == 0 ? "SD49225T-HN" : "IPC-HDW1230S")));
        home.nvrs = arr(obj("id", 1, "name", "Home NVR", "authType", 30));
        home.nvrPasswords.put(1, "Nvr#Admin1");
        home.followers.add(obj("followerId", home.nextFollower++, "name", "Anna Taylor", "email", "anna@example.com",
                "phone", "+44 7700 900001", "activeGroupsPerEmail", arr(1, 2, 3, 4), "activeGroupsPerSMS", arr(1)));
        home.followers.add(obj("followerId", home.nextFollower++, "name", "Ben Clarke", "email", "ben@example.com",
                "phone", "", "activeGroupsPerEmail", arr(1), "activeGroupsPerSMS", arr()));
        user.appSettings.put("quickbuttons_" + HOME, arr(
                obj("actionType", 1, "label", "Arm", "camId", 1, "partitionId", -1, "uoDeviceId", -1, "haDeviceUid", -1, "iconId", 2, "ruleUid", -1),
                obj("actionType", 14, "label", "Front door", "camId", 1, "partitionId", -1, "uoDeviceId", -1, "haDeviceUid", 4, "iconId", 1, "ruleUid", -1)
        ).toString());

        // Beach House: a panel without partitions (perimeter arm), smart home version 1, no PIN
        Panel el = new Panel(BEACH_HOUSE, 1, "EL1002B2C4");
        el.zones.add(new Panel.Zone(1, "Entrance", 0, 0, 1, false, false));
        el.zones.add(new Panel.Zone(2, "Lounge motion", 0, 0, 2, true, false));
        el.zones.add(new Panel.Zone(3, "Terrace door", 0, 0, 1, false, false));
        el.zones.add(new Panel.Zone(4, "Bedroom motion", 0, 0, 2, true, false));
        el.outputs.add(new Panel.Output(1, "Hall light", 1, 0));
        history(el, 40);
        Site beach = addSite(new Site(BEACH_HOUSE, "Beach House", null, EMAIL, el, SmartHome.v1()), user);
        beach.location = obj("address1", "3 Shore Lane", "address2", "", "town", "Brighton", "zip", "BN1 1AA",
                "state", "", "countryCode", "GB", "countryId", 1, "phones", arr());

        // Office: subscription expired
        Panel office = smallPanel(OFFICE, "CP1003D9E1", "Office", "Main door", "Server room");
        history(office, 12);
        Site officeSite = addSite(new Site(OFFICE, "Office", null, EMAIL, office, null), user);
        officeSite.subscription = 5;
        officeSite.location = obj("address1", "1 Market Street", "address2", "", "town", "London", "zip", "EC1 2AB",
                "state", "", "countryCode", "GB", "countryId", 1, "phones", arr());

        // an older login with a site to retrieve
        Account legacy = account(LEGACY_EMAIL, LEGACY_PASSWORD, "Sam Taylor", false);
        Panel workshop = smallPanel(WORKSHOP, "CP1005F0A2", "Workshop", "Roller door", "Bench motion");
        history(workshop, 12);
        addSite(new Site(WORKSHOP, "Workshop", WORKSHOP_PIN, LEGACY_EMAIL, workshop, null), legacy).location =
                obj("address1", "8 Mill Road", "address2", "", "town", "Leeds", "zip", "LS1 4AP", "state", "",
                        "countryCode", "GB", "countryId", 1, "phones", arr());

        // an invitation to own a site
        Panel cottage = smallPanel(COTTAGE, "CP1004C3B7", "Cottage", "Front door", "Kitchen motion");
        history(cottage, 12);
        addSite(new Site(COTTAGE, "Cottage", "2468", INVITED_EMAIL, cottage, null), null).location =
                obj("address1", "4 Orchard Way", "address2", "", "town", "York", "zip", "YO1 7HH", "state", "",
                        "countryCode", "GB", "countryId", 1, "phones", arr());
        invitations.put(INVITATION, obj("name", "Robin Lee", "email", INVITED_EMAIL, "phone1", "+44 7700 900123",
                "phone2", "", "countryId", 1, "countryState", "", "city", "York", "address", "4 Orchard Way",
                "zipCode", "YO1 7HH", "siteName", "Cottage", "newUser", true, "siteId", COTTAGE));

        // the installer's inbox
        String[][] messages = {
                {"Service visit", "Your yearly service visit is due next week.", "0", ""},
                {"New camera offer", "Add an outdoor camera to your system this month.", "20", "promo.jpg"},
                {"Battery replaced", "The battery of the bedroom window detector was replaced.", "50", ""},
                {"Monitoring update", "Our monitoring centre has new opening hours.", "100", ""},
                {"Welcome", "Welcome to your new alarm system.", "400", "welcome.jpg"},
                {"Holiday tips", "Arm your system and set a schedule for the lights.", "700", ""}};
        for (int i = 0; i < messages.length; i++)
            user.inbox.add(obj("id", 100 + messages.length - i, "title", messages[i][0], "body", messages[i][1],
                    "createdAt", fmt(now().minus(Duration.ofHours(Long.parseLong(messages[i][2])))),
                    "imageUrl", messages[i][3], "isRead", i >= 2));
    }

    static JSONObject camera(int id, String name, int type, int nvrId, int channel, boolean onlyViaNvr, JSONArray partitions, JSONObject... params) {
        return obj("id", id, "name", name, "type", type, "nvrId", nvrId, "nvrChannelNo", channel,
                "onlyViaNvr", onlyViaNvr, "partitions", partitions, "cameraParameters", arr((Object[]) params));
    }

    static Panel smallPanel(int siteId, String cpid, String partition, String... zoneNames) {
        Panel p = new Panel(siteId, 5, cpid);
        p.parts.add(new Panel.Part(1, partition));
        for (int i = 0; i < zoneNames.length; i++)
            p.zones.add(new Panel.Zone(i + 1, zoneNames[i], 1, 0, i == 0 ? 1 : 2, i > 0, false));
        return p;
    }

    /** A log of past events, about three hours apart: arming, troubles and now and then an alarm. */
    static void history(Panel p, int count) {
        String part = p.parts.isEmpty() ? "System" : p.parts.get(0).name;
        String[] info = {"Armed - " + part + " by user", "Disarmed - " + part + " by user",
                "Partially armed - " + part + " by user", "Remote login", "Disarmed - " + part + " by keyfob"};
        String[] troubles = {"Low battery - ", "AC power loss", "AC power restored", "Communication failure", "Tamper - ", "Zone trouble - "};
        List<String> zones = new ArrayList<>();
        for (Panel.Zone z : p.zones) if (z.type != 0) zones.add(z.name);
        Instant t0 = now().minus(Duration.ofMinutes(20));
        for (int i = 0; i < count; i++) {
            Instant t = t0.minus(Duration.ofMinutes(i * 173L));
            String zone = zones.get(i % zones.size());
            String trouble = troubles[(i / 7) % troubles.length];
            if (i % 13 == 2) p.logAlarm(t, (i % 39 == 28 ? "Fire alarm - " : "Burglary alarm - ") + zone, i % 26 == 2 && p.siteId == HOME);
            else if (i % 7 == 3) p.add(new Panel.Event(t, 1, trouble.endsWith(" ") ? trouble + zone : trouble, null, 0));
            else p.add(new Panel.Event(t, i % 5 == 0 ? 3 : 2, info[i % info.length], null, 0));
        }
    }
}
