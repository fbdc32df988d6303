// Part of the cloud stand-in (see CloudStandIn): the alarm panel behind one site, kept in memory.
package cloudstandin;

import static cloudstandin.CloudState.arr;
import static cloudstandin.CloudState.fmt;
import static cloudstandin.CloudState.now;
import static cloudstandin.CloudState.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One panel: partitions (armed 1 disarmed, 2 partial, 3 full; alarm 0 none, 1 alarm), zones (open,
 * bypassed, interior zones that a partial arm leaves out), utility outputs (type 0/1 on-off, 2
 * pulse, 3 door lock), the event log (newest first) and the media of its video events. A panel
 * without partitions (type 0-2) is armed as a whole: system status 0 disarmed, 1 armed, 2 partial,
 * 4 perimeter. A partition is armed only when its zones allow it; otherwise it stays as it was and
 * reports why in lastArmFailReasons.
 */
final class Panel {

    static final class Part {
        final int id;
        final String name;
        int armed = 1;
        int alarm;
        Instant armedAt = Instant.EPOCH;

        Part(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Zone {
        final int id, part, group, type;
        final String name;
        final boolean interior, pir;
        boolean open, bypassed, trouble;
        int presence; // 0 not muted, 1 muted, 2 cannot be muted

        Zone(int id, String name, int part, int group, int type, boolean interior, boolean pir) {
            this.id = id;
            this.name = name;
            this.part = part;
            this.group = group;
            this.type = type;
            this.interior = interior;
            this.pir = pir;
            this.presence = interior ? 0 : 2;
        }
    }

    static final class Output {
        final int id, type;
        final String name;
        int last;

        Output(int id, String name, int type, int last) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.last = last;
        }
    }

    static final class Event {
        final Instant time;
        final int priority; // 0 alarm, 1 trouble, 2 arming, 3 other
        final String name;
        final String viUid;
        final long msdTag;

        Event(Instant time, int priority, String name, String viUid, long msdTag) {
            this.time = time;
            this.priority = priority;
            this.name = name;
            this.viUid = viUid;
            this.msdTag = msdTag;
        }
    }

    /** A panic report: sent to the monitoring station once its delay has run out, unless cancelled. */
    static final class Panic {
        final String token;
        final Instant due;
        final int delaySeconds;
        final String gps;
        boolean cancelled, sent;

        Panic(String token, int delaySeconds, String gps) {
            this.token = token;
            this.delaySeconds = delaySeconds;
            this.gps = gps;
            this.due = now().plusSeconds(delaySeconds);
        }
    }

    final int siteId, type;
    final String cpid;
    final List<Part> parts = new ArrayList<>();
    final List<Zone> zones = new ArrayList<>();
    final List<Output> outputs = new ArrayList<>();
    final LinkedList<Event> events = new LinkedList<>();
    final Map<String, JSONObject> videoEvents = new LinkedHashMap<>();
    final List<Panic> panics = new ArrayList<>();
    final List<Long> reportedMsd = new ArrayList<>();
    int systemStatus; // panels without partitions
    boolean wholeAlarm;
    Instant wholeArmedAt = Instant.EPOCH;
    int exitDelay;
    Instant statusChanged = now(), eventsChanged = now();
    private long nextTag = 7000;
    private int nextVideo = 1;

    Panel(int siteId, int type, String cpid) {
        this.siteId = siteId;
        this.type = type;
        this.cpid = cpid;
    }

    // ---- state

    Part part(int id) {
        for (Part p : parts) if (p.id == id) return p;
        return null;
    }

    Zone zone(int id) {
        for (Zone z : zones) if (z.id == id) return z;
        return null;
    }

    private List<Zone> openZones(int partId, boolean withInterior) {
        List<Zone> list = new ArrayList<>();
        for (Zone z : zones)
            if (z.type != 0 && z.open && !z.bypassed && (partId < 0 || z.part == partId) && (withInterior || !z.interior))
                list.add(z);
        return list;
    }

    /** 2 ready for any arm, 1 ready only for a partial arm (open interior zones), 0 not ready. */
    int readyState(int partId) {
        return openZones(partId, true).isEmpty() ? 2 : openZones(partId, false).isEmpty() ? 1 : 0;
    }

    private int exitLeft(Instant armedAt, int armed) {
        if (armed < 2 || exitDelay <= 0) return 0;
        long left = exitDelay - Duration.between(armedAt, now()).getSeconds();
        return (int) Math.max(0, left);
    }

    int systemStatus() {
        if (parts.isEmpty()) return systemStatus;
        int full = 0, any = 0;
        for (Part p : parts) {
            if (p.armed == 3) full++;
            if (p.armed >= 2) any++;
        }
        return full == parts.size() ? 1 : any > 0 ? 2 : 0;
    }

    boolean inAlarm() {
        if (parts.isEmpty()) return wholeAlarm;
        for (Part p : parts) if (p.alarm != 0) return true;
        return false;
    }

    private void changed() {
        statusChanged = now();
    }

    // ---- JSON

    JSONObject partitionJson(Part p) {
        JSONArray groups = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        for (Zone z : zones) {
            if (z.type == 0 || z.part != p.id || seen.contains(z.group)) continue;
            seen.add(z.group);
            boolean open = false, onlyInterior = true;
            for (Zone g : zones)
                if (g.type != 0 && g.part == p.id && g.group == z.group) {
                    open |= g.open && !g.bypassed;
                    onlyInterior &= g.interior;
                }
            int state = p.armed == 3 || (p.armed == 2 && !onlyInterior) ? 3 : open ? 1 : 2;
            groups.put(obj("id", z.group, "partId", p.id, "state", state));
        }
        int ready = readyState(p.id);
        JSONArray reasons = new JSONArray();
        if (ready != 2 && p.armed == 1) {
            for (Zone z : openZones(p.id, true))
                reasons.put(obj("source", "Sensor", "id", z.id, "reasonCodes", arr("ZoneOpen")));
        }
        return obj("id", p.id, "armedState", p.armed, "alarmState", p.alarm, "readyState", ready,
                "exitDelayTO", exitLeft(p.armedAt, p.armed), "groups", groups, "lastArmFailReasons", reasons);
    }

    JSONObject zoneJson(Zone z) {
        JSONObject o = obj("zoneID", z.id, "zoneType", z.type, "status", z.bypassed ? 2 : z.open ? 1 : 0,
                "trouble", z.trouble, "zoneName", z.name, "part", z.part,
                "partAssocMask", z.part > 0 ? 1 << (z.part - 1) : 0, "partAssocCSV", z.part > 0 ? String.valueOf(z.part) : "",
                "presenceMuted", z.presence);
        if (z.pir)
            CloudState.put(o, "pirCam", obj("zoneId", z.id, "resolution", "640x480", "numOfImages", 2));
        return o;
    }

    /** The panel status: the "response" of Arm, PartArm and the other set requests. */
    JSONObject statusJson() {
        updatePanics();
        JSONArray ps = new JSONArray(), zs = new JSONArray(), outs = new JSONArray(), names = new JSONArray();
        int exitTimeout = exitLeft(wholeArmedAt, systemStatus == 0 ? 1 : 2);
        boolean trouble = false;
        for (Part p : parts) {
            JSONObject pj = partitionJson(p);
            ps.put(pj);
            names.put(obj("num", p.id, "desc", p.name));
            exitTimeout = Math.max(exitTimeout, pj.optInt("exitDelayTO"));
        }
        for (Zone z : zones) {
            zs.put(zoneJson(z));
            trouble |= z.type != 0 && z.trouble;
        }
        for (Output o : outputs)
            outs.put(obj("deviceID", o.id, "deviceType", o.type, "deviceName", o.name, "lastCommand", o.last));
        boolean ready = readyState(-1) == 2;
        return obj("partitions", ps, "systemStatus", systemStatus(), "systemReady", ready, "trouble", trouble,
                "bellStatus", inAlarm() ? 1 : 0, "alarmPending", inAlarm(), "batteryLow", false, "acLost", false,
                "haEnabled", true, "bellOn", inAlarm(), "zones", zs, "haDevices", outs, "users", new JSONArray(),
                "devCollection", arr(obj("devType", 21, "devList", names)), "exitDelayTimeout", exitTimeout,
                "armNotAllowed", false, "disarmNotAllowed", false, "cpTime", fmt(now()), "partReadySupported", true,
                "partFullReady", ready, "part1Ready", parts.size() > 0 && readyState(parts.get(0).id) == 2,
                "part2Ready", parts.size() > 1 && readyState(parts.get(1).id) == 2, "type", type);
    }

    /** The panel state: the "state" of ControlPanel/GetState. */
    JSONObject stateJson() {
        return obj("isOnline", true, "type", type, "media", 1, "lastConnectedTime", fmt(now()),
                "lastLogUpdate", fmt(eventsChanged), "lastStatusUpdate", fmt(statusChanged),
                "lastEvReported", fmt(events.isEmpty() ? eventsChanged : events.getFirst().time),
                "features", "", "status", statusJson());
    }

    // ---- arming

    /** Arms or disarms the listed partitions; 0 (perimeter) counts as partial. */
    void partArm(JSONArray request, SmartHome smartHome) {
        for (int i = 0; request != null && i < request.length(); i++) {
            JSONObject r = request.optJSONObject(i);
            Part p = r == null ? null : part(r.optInt("id"));
            if (p != null) setArmed(p, r.optInt("armedState") == 0 ? 2 : r.optInt("armedState"), smartHome);
        }
    }

    /** The whole system: 0 disarm, 1 full arm, 2 partial, 4 perimeter. Answers a result code. */
    int arm(int newSystemStatus, SmartHome smartHome) {
        if (newSystemStatus != 0 && newSystemStatus != 1 && newSystemStatus != 2 && newSystemStatus != 4) return 28;
        int target = newSystemStatus == 0 ? 1 : newSystemStatus == 1 ? 3 : 2;
        if (!parts.isEmpty()) {
            for (Part p : parts) setArmed(p, target, smartHome);
            return 0;
        }
        if (target > 1 && readyState(-1) < (target == 3 ? 2 : 1)) return 28;
        systemStatus = newSystemStatus;
        wholeArmedAt = now();
        if (target == 1) wholeAlarm = false;
        changed();
        log(2, target == 1 ? "Disarmed by remote user" : target == 3 ? "Armed by remote user"
                : newSystemStatus == 4 ? "Perimeter armed by remote user" : "Partially armed by remote user");
        if (smartHome != null) smartHome.onPanelEvent(target == 1 ? 16 : target == 3 ? 13 : 14, 0);
        return 0;
    }

    private void setArmed(Part p, int target, SmartHome smartHome) {
        if (target < 1 || target > 3) return;
        if (target > 1 && p.armed != target && readyState(p.id) < (target == 3 ? 2 : 1)) return;
        if (p.armed == target && (target != 1 || p.alarm == 0)) return;
        p.armed = target;
        p.armedAt = now();
        if (target == 1) p.alarm = 0;
        changed();
        log(2, (target == 1 ? "Disarmed" : target == 3 ? "Armed" : "Partially armed") + " - " + p.name + " by remote user");
        if (smartHome != null) smartHome.onPanelEvent(target == 1 ? 16 : target == 3 ? 13 : 14, p.id);
    }

    /** Starts an alarm in a partition (0: the whole panel) and logs it with pictures and a report tag. */
    void alarm(int partId, SmartHome smartHome) {
        Part p = part(partId);
        if (p != null) p.alarm = 1;
        else wholeAlarm = true;
        changed();
        Zone cause = null;
        for (Zone z : zones) if (z.type != 0 && (p == null || z.part == p.id)) { cause = z; break; }
        logAlarm(now(), "Burglary alarm - " + (cause != null ? cause.name : "Zone"), true);
        if (smartHome != null) smartHome.onPanelEvent(3, partId);
    }

    /** Result 0, or 28 when a zone of an armed partition is asked to change. */
    int bypass(JSONArray request) {
        for (int i = 0; request != null && i < request.length(); i++) {
            JSONObject r = request.optJSONObject(i);
            Zone z = r == null ? null : zone(r.optInt("zoneID"));
            if (z == null) continue;
            Part p = part(z.part);
            if ((p != null && p.armed != 1) || (p == null && systemStatus != 0)) return 28;
            boolean bypass = r.optInt("status") == 2;
            if (bypass != z.bypassed) {
                z.bypassed = bypass;
                log(3, (bypass ? "Zone bypassed - " : "Zone unbypassed - ") + z.name);
            }
        }
        changed();
        return 0;
    }

    /** Result 0, or 77 (function disabled) for a zone that cannot be muted. */
    int mute(JSONArray ids, boolean mute) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Zone z = zone(ids.optInt(i));
            if (z == null || z.presence == 2) return 77;
            z.presence = mute ? 1 : 0;
        }
        changed();
        return 0;
    }

    void setOutputs(JSONArray request) {
        for (int i = 0; request != null && i < request.length(); i++) {
            JSONObject r = request.optJSONObject(i);
            if (r == null) continue;
            for (Output o : outputs) {
                if (o.id != r.optInt("deviceID")) continue;
                int cmd = r.optInt("lastCommand");
                if (o.type != 2) o.last = cmd; // a pulse output falls back by itself
                log(3, o.type == 3 ? (cmd == 1 ? "Door locked - " : "Door unlocked - ") + o.name
                        : o.type == 2 ? "Output pulsed - " + o.name : "Output " + (cmd == 1 ? "on - " : "off - ") + o.name);
            }
        }
        changed();
    }

    // ---- event log, reports, pictures

    Event log(int priority, String name) {
        return add(new Event(now(), priority, name, null, 0));
    }

    Event add(Event e) {
        int i = 0;
        while (i < events.size() && events.get(i).time.isAfter(e.time)) i++;
        events.add(i, e);
        eventsChanged = now();
        return e;
    }

    /** An alarm event with a report tag and, if asked, pictures and a clip. */
    Event logAlarm(Instant time, String name, boolean withMedia) {
        String uid = withMedia ? videoEvent(time, name, 1, 2, true) : null;
        return add(new Event(time, 0, name, uid, nextTag++));
    }

    /** A video event with pictures (and a clip) of a camera; its uid. */
    String videoEvent(Instant time, String name, int cameraId, int images, boolean clip) {
        String uid = "ve-" + siteId + "-" + (nextVideo++);
        JSONArray imgs = new JSONArray(), videos = new JSONArray();
        for (int i = 0; i < images; i++)
            imgs.put(obj("cameraId", cameraId, "url", "/media/" + siteId + "/" + uid + "/image_" + i + ".jpg"));
        if (clip)
            videos.put(obj("cameraId", cameraId, "url", "/media/" + siteId + "/" + uid + "/video_0.dav"));
        videoEvents.put(uid, obj("uid", uid, "eventName", name, "time", fmt(time), "images", imgs, "videos", videos));
        return uid;
    }

    JSONObject eventLog(String newerThan, int offset, int count) {
        updatePanics();
        Instant after = CloudState.parse(newerThan);
        List<Event> matching = new ArrayList<>();
        for (Event e : events) if (after == null || e.time.isAfter(after)) matching.add(e);
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, offset); i < matching.size() && i < offset + Math.max(0, count); i++) {
            Event e = matching.get(i);
            JSONObject o = obj("logTime", fmt(e.time), "priority", e.priority, "eventName", e.name);
            if (e.viUid != null) CloudState.put(o, "viUID", e.viUid);
            if (e.msdTag != 0) CloudState.put(o, "msd", obj("msdTag", e.msdTag));
            list.put(o);
        }
        return obj("totalCount", matching.size(), "controlPanelEventsList", list);
    }

    /** Reports an alarm to the monitoring station: 0, 79 when the tag is older than a day, 80 unknown. */
    int msdHandle(long tag) {
        for (Event e : events) {
            if (e.msdTag != tag) continue;
            if (e.time.isBefore(now().minus(Duration.ofDays(1)))) return 79;
            reportedMsd.add(tag);
            log(3, "Event reported to the monitoring station");
            return 0;
        }
        return 80;
    }

    /** A PIR camera picture: the video event that holds it, also logged. */
    JSONObject triggerCamera(int zoneId) {
        Zone z = zone(zoneId);
        if (z == null || !z.pir) return null;
        String uid = videoEvent(now(), "PIR camera picture - " + z.name, z.id, 1, false);
        add(new Event(now(), 3, "PIR camera picture - " + z.name, uid, 0));
        return videoEvents.get(uid);
    }

    Panic panic(String gps, int delaySeconds) {
        Panic p = new Panic("panic-" + siteId + "-" + (panics.size() + 1), Math.max(0, delaySeconds), gps);
        panics.add(p);
        updatePanics();
        return p;
    }

    /** 0 when cancelled, 77 when the report was already sent or is unknown. */
    int cancelPanic(String token) {
        updatePanics();
        for (Panic p : panics)
            if (p.token.equals(token) && !p.sent && !p.cancelled) {
                p.cancelled = true;
                log(3, "Panic report cancelled by remote user");
                return 0;
            }
        return 77;
    }

    void updatePanics() {
        for (Panic p : panics)
            if (!p.sent && !p.cancelled && !now().isBefore(p.due)) {
                p.sent = true;
                add(new Event(p.due, 0, "Panic alarm - remote user", null, nextTag++));
            }
    }
}
