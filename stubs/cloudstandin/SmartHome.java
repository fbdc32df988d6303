// Part of the cloud stand-in (see CloudStandIn): a site's smart-home gateway, answering the
// .../SmartHome/cmd/risco/<command> requests with RiscoProtoBuffer messages.
package cloudstandin;

import static cloudstandin.CloudState.arr;
import static cloudstandin.CloudState.obj;

import com.fendavel.irisco.cloud.RiscoProtoBuffer.ActionAddress;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DateTime;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Device;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Function;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Group;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.GroupArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Property;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.PropertyValue;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.RuleArray;
import com.fendavel.irisco.cloud.RiscoProtoBuffer.Schedule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices, groups and scenes (rules) of one gateway. Version 1 carries values in
 * Property.valueFloat (switches 0/255, door lock 0/255, barrier 0/255), version 2 in
 * Property.value (switches 0/100, door lock "DOOR_SECURED"/"DOOR_UNSECURED", barrier
 * "CLOSED"/"OPEN"). A command sets the properties it names on the device's function of the same
 * name (a _SET and a _GET name count as one) and moves the device's lastUpdated on. A device whose
 * status is not 1 does not answer. A scene runs its actions when asked, or when a panel event
 * that its trigger names happens.
 */
final class SmartHome {

    /** A command's answer: an HTTP status and the body (protobuf bytes, or text for an error). */
    static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        static Answer ok(byte[] body) {
            return new Answer(200, body == null ? new byte[0] : body);
        }

        static Answer error(int status, String text) {
            return new Answer(status, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    final int version;
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final List<Group> groups = new ArrayList<>();
    final Map<Integer, Rule> rules = new LinkedHashMap<>();
    final Map<Integer, JSONObject> triggers = new LinkedHashMap<>();
    final List<Integer> ruleRuns = new ArrayList<>();
    private int lastUpdated = 1000;
    private int nextRule = 1;

    SmartHome(int version) {
        this.version = version;
    }

    Answer command(String method, String command, byte[] body) {
        String c = command.toLowerCase().replaceAll("/+", "/").replaceAll("^/|/$", "");
        String[] s = c.split("/");
        try {
            switch (method + " " + c) {
                case "GET device":
                case "GET device/info":
                    return Answer.ok(DeviceArray.newBuilder().addAllDevice(devices.values()).build().toByteArray());
                case "GET device/lastupdate": {
                    DeviceArray.Builder b = DeviceArray.newBuilder();
                    for (Device d : devices.values()) b.addDevice(Device.newBuilder().setUid(d.getUid()).setLastUpdated(d.getLastUpdated()));
                    return Answer.ok(b.build().toByteArray());
                }
                case "POST device/function": {
                    Device d = Device.parseFrom(body);
                    String error = apply(d);
                    return error != null ? Answer.error(500, error) : Answer.ok(devices.get(d.getUid()).toByteArray());
                }
                case "POST device":
                case "POST device/functions": {
                    for (Device d : DeviceArray.parseFrom(body).getDeviceList()) {
                        String error = apply(d);
                        if (error != null) return Answer.error(500, error);
                    }
                    return Answer.ok(null);
                }
                case "GET group":
                    return Answer.ok(GroupArray.newBuilder().addAllGroup(groups).build().toByteArray());
                case "GET rule":
                    return Answer.ok(RuleArray.newBuilder().addAllRule(rules.values()).build().toByteArray());
                case "PUT rule": {
                    Rule r = Rule.parseFrom(body).toBuilder().setUid(nextRule++).clearEvent().build();
                    rules.put(r.getUid(), r);
                    return Answer.ok(r.toByteArray());
                }
                case "POST rule": {
                    for (Rule r : RuleArray.parseFrom(body).getRuleList()) {
                        if (!rules.containsKey(r.getUid())) return Answer.error(500, "Unknown scene " + r.getUid());
                        rules.put(r.getUid(), r.toBuilder().clearEvent().build());
                    }
                    return Answer.ok(null);
                }
                default:
                    break;
            }
            if (method.equals("GET") && s.length == 3 && c.startsWith("device/info/"))
                return devices.containsKey(num(s[2])) ? Answer.ok(devices.get(num(s[2])).toByteArray()) : Answer.error(404, "Unknown device");
            if (method.equals("DELETE") && s.length == 2 && s[0].equals("rule")) {
                triggers.remove(num(s[1]));
                return rules.remove(num(s[1])) != null ? Answer.ok(null) : Answer.error(500, "Unknown scene");
            }
            if (method.equals("POST") && s.length == 3 && c.startsWith("rule/status/")) {
                Rule r = rules.get(num(s[2]));
                if (r == null) return Answer.error(500, "Unknown scene");
                run(r);
                return Answer.ok(null);
            }
            return Answer.error(404, "Unknown command " + command);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            return Answer.error(500, "Bad message: " + e.getMessage());
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String family(String name) {
        return name == null ? "" : name.replaceAll("_(SET|GET)$", "");
    }

    /** Sets the named properties on the device; an error text, or null. */
    String apply(Device request) {
        Device current = devices.get(request.getUid());
        if (current == null) return "Unknown device " + request.getUid();
        if (current.hasStatus() && current.getStatus() != 1) return "The device is not responding";
        Device.Builder b = current.toBuilder();
        for (Function f : request.getFunctionList()) {
            int fi = -1;
            for (int i = 0; i < b.getFunctionCount(); i++)
                if (family(b.getFunction(i).getName()).equals(family(f.getName()))) fi = i;
            if (fi < 0) return "The device has no function " + f.getName();
            Function.Builder fb = b.getFunction(fi).toBuilder();
            for (Property p : f.getPropertyList()) {
                int pi = -1;
                for (int i = 0; i < fb.getPropertyCount(); i++) if (fb.getProperty(i).getUid() == p.getUid()) pi = i;
                Property.Builder pb = pi >= 0 ? fb.getProperty(pi).toBuilder() : Property.newBuilder().setUid(p.getUid());
                if (version >= 2 && p.hasValue()) pb.setValue(p.getValue());
                else pb.setValueFloat(p.hasValueFloat() ? p.getValueFloat() : p.getValue().getIntValue());
                if (pi >= 0) fb.setProperty(pi, pb);
                else fb.addProperty(pb);
                // a barrier's position follows the open/closed command
                if (version >= 2 && family(f.getName()).equals("BARRIER_OPERATOR") && p.getUid() == 1)
                    for (int i = 0; i < fb.getPropertyCount(); i++)
                        if (fb.getProperty(i).getUid() == 2)
                            fb.setProperty(i, fb.getProperty(i).toBuilder().setValue(iv("OPEN".equals(p.getValue().getStringValue()) ? 100 : 0)));
            }
            b.setFunction(fi, fb);
        }
        devices.put(b.getUid(), b.setLastUpdated(++lastUpdated).build());
        return null;
    }

    void run(Rule rule) {
        for (ActionAddress a : rule.getActionList()) {
            Function.Builder f = Function.newBuilder().setName(a.getFunctionName());
            if (a.getValuesCount() > 0) f.addAllProperty(a.getValuesList());
            else f.addProperty(Property.newBuilder().setUid(a.hasPropertyUid() ? a.getPropertyUid() : 1).setValueFloat(a.getFloatValue()));
            apply(Device.newBuilder().setUid(a.getDeviceUid()).addFunction(f).build());
        }
        ruleRuns.add(rule.getUid());
    }

    /** Runs the enabled scenes whose trigger names this panel event (and partition, 0 = any). */
    void onPanelEvent(int eventId, int partitionId) {
        for (Rule r : new ArrayList<>(rules.values())) {
            JSONObject t = triggers.get(r.getUid());
            if (t == null || (t.optInt("type") & 4) == 0 || (r.hasIsEnabled() && !r.getIsEnabled())) continue;
            if (!contains(t.optJSONArray("cpEventIds"), eventId)) continue;
            JSONArray parts = t.optJSONArray("partitions");
            if (parts == null || parts.length() == 0 || partitionId == 0 || contains(parts, partitionId)) run(r);
        }
    }

    private static boolean contains(JSONArray a, int v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) == v) return true;
        return false;
    }

    // ---- fixture building

    static PropertyValue iv(int v) {
        return PropertyValue.newBuilder().setType(2).setIntValue(v).build();
    }

    static PropertyValue fv(float v) {
        return PropertyValue.newBuilder().setType(3).setFloatValue(v).build();
    }

    static PropertyValue sv(String v) {
        return PropertyValue.newBuilder().setType(5).setStringValue(v).build();
    }

    /** A version 2 property. */
    private static Property p(int uid, String name, PropertyValue v, boolean editable, String... choices) {
        Property.Builder b = Property.newBuilder().setUid(uid).setName(name).setValue(v).setIsEditable(editable);
        for (String c : choices) b.addValueStrEnum(c);
        return b.build();
    }

    /** A version 1 property. */
    private static Property p1(int uid, String name, float v, float min, float max) {
        return Property.newBuilder().setUid(uid).setName(name).setValueFloat(v).setValueMin(min).setValueMax(max).setIsEditable(true).build();
    }

    private static Function fn(String name, Property... ps) {
        Function.Builder b = Function.newBuilder().setName(name);
        for (Property p : ps) b.addProperty(p);
        return b.build();
    }

    private void add(int uid, String name, int category, String type, String description, int status, Function... fs) {
        Device.Builder b = Device.newBuilder().setUid(uid).setName(name).setType(type).setStatus(status)
                .setVendor("Z-Wave device").setVersion("1.0").setProductDescription(description)
                .setSerialNumber("SN" + (100000 + uid)).setProtocol("ZWAVE").setProtocolId(uid).setSubDeviceId(0)
                .setLastUpdated(++lastUpdated);
        if (category > 0) b.setCategory(category);
        for (Function f : fs) b.addFunction(f);
        devices.put(uid, b.build());
    }

    private void group(int uid, String name, int... members) {
        Group.Builder b = Group.newBuilder().setUid(uid).setName(name);
        for (int m : members) b.addDevice(m);
        groups.add(b.build());
    }

    private void rule(String name, boolean manual, Schedule schedule, JSONObject trigger, ActionAddress... actions) {
        Rule.Builder b = Rule.newBuilder().setUid(nextRule++).setName(name).setIsManually(manual).setIsEnabled(true);
        for (ActionAddress a : actions) b.addAction(a);
        if (schedule != null) b.addSchedule(schedule);
        rules.put(b.getUid(), b.build());
        if (trigger != null) triggers.put(b.getUid(), CloudState.put(trigger, "ruleId", b.getUid()));
    }

    private static Schedule at(int hour, int minutes, int... days) {
        Schedule.Builder b = Schedule.newBuilder().setDateTime(DateTime.newBuilder().setHour(hour).setMinutes(minutes));
        for (int d : days) b.addDayOfWeek(d);
        return b.build();
    }

    private static ActionAddress act(int device, String function, PropertyValue v) {
        return ActionAddress.newBuilder().setDeviceUid(device).setFunctionName(function)
                .addValues(Property.newBuilder().setUid(1).setValue(v)).build();
    }

    private static ActionAddress act1(int device, String function, float v) {
        return ActionAddress.newBuilder().setDeviceUid(device).setFunctionName(function).setPropertyUid(1).setFloatValue(v).build();
    }

    /** Version 2: a device of each kind the version 2 screens handle. */
    static SmartHome v2() {
        SmartHome h = new SmartHome(2);
        Function battery80 = fn("BATTERY_GET", p(1, "Battery", iv(80), false));
        h.add(1, "Living room light", 13, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Wall switch", 1,
                fn("SWITCH_BINARY_SET", p(1, "Switch", iv(100), true)));
        h.add(2, "Dining room dimmer", 13, "1,MULTILEVEL_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_MULTILEVEL", "Dimmer", 1,
                fn("SWITCH_MULTILEVEL_SET", p(1, "Level", iv(40), true)));
        h.add(3, "Bedroom shutter", 14, "1,MULTILEVEL_SWITCH,SPECIFIC_TYPE_MOTOR_MULTIPOSITION", "Roller shutter", 1,
                fn("ROLLER_SHUTTER_SET", p(1, "Position", iv(99), true)));
        h.add(4, "Front door lock", 17, "1,GENERIC_TYPE_ENTRY_CONTROL,SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK", "Door lock", 1,
                fn("DOOR_LOCK_OPERATION_SET", p(1, "Lock", sv("DOOR_SECURED"), true, "DOOR_SECURED", "DOOR_UNSECURED")), battery80);
        h.add(5, "Garage door", 17, "1,GENERIC_TYPE_ENTRY_CONTROL,SPECIFIC_TYPE_SECURE_BARRIER_ADDON", "Garage door opener", 1,
                fn("BARRIER_OPERATOR_SET", p(1, "State", sv("CLOSED"), true, "OPEN", "CLOSED"), p(2, "Position", iv(0), false)));
        h.add(6, "Water heater", 19, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Boiler controller", 1,
                fn("BASIC_SET", p(1, "Basic", iv(0), true)));
        h.add(7, "Living room AC", 18, "1,GENERIC_TYPE_THERMOSTAT,SPECIFIC_TYPE_THERMOSTAT_GENERAL_V2", "Air conditioner", 1,
                fn("THERMOSTAT_MODE_SET", p(1, "Mode", sv("COOL"), true, "OFF", "HEAT", "COOL", "AUTO", "DRY", "FAN")),
                fn("THERMOSTAT_FAN_MODE_SET", p(1, "Fan", sv("AUTO_LOW"), true, "AUTO_LOW", "LOW", "MEDIUM", "HIGH")),
                fn("THERMOSTAT_SETPOINT_SET", p(1, "Heat", fv(21f), true), p(2, "Cool", fv(24f), true),
                        p(21, "Heat max", fv(30f), false), p(22, "Heat min", fv(10f), false),
                        p(31, "Cool min", fv(16f), false), p(32, "Cool max", fv(30f), false),
                        p(23, "State", sv("COOLING"), true, "HEATING", "COOLING"),
                        p(50, "Heat units", sv("CELCIUS"), true), p(33, "Cool units", sv("CELCIUS"), true)),
                fn("SENSOR_MULTILEVEL_GET", p(256, "Temperature", fv(23.5f), false)));
        h.add(8, "Hall sensor", 16, "1,GENERIC_TYPE_SENSOR_MULTILEVEL,SPECIFIC_TYPE_ROUTING_SENSOR_MULTILEVEL", "Multisensor", 1,
                fn("SENSOR_MULTILEVEL_GET", p(256, "Temperature", fv(21.0f), false), p(0x0501, "Humidity", fv(45f), false)),
                fn("BATTERY_GET", p(1, "Battery", iv(65), false)), fn("WAKE_UP_INTERVAL_SET", p(1, "Wake up", iv(0), false)));
        h.add(9, "Patio light", 13, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Outdoor switch", 0,
                fn("SWITCH_BINARY_SET", p(1, "Switch", iv(0), true)));
        h.add(10, "Radiator valve", 20, "1,GENERIC_TYPE_THERMOSTAT,SPECIFIC_TYPE_SETBACK_THERMOSTAT", "Valve", 1,
                fn("SWITCH_BINARY_SET", p(1, "Switch", iv(0), true)), fn("WAKE_UP_INTERVAL_SET", p(1, "Wake up", iv(4), false)),
                fn("BATTERY_GET", p(1, "Battery", iv(90), false)));
        h.group(1, "Living room", 1, 2, 7, 8);
        h.group(2, "Bedroom", 3, 10);
        h.group(3, "Entrance", 4, 5, 9);
        h.rule("Good night", true, at(22, 30, 1, 2, 3, 4, 5), obj("type", 3, "cpEventIds", arr(), "partitions", arr()),
                act(1, "SWITCH_BINARY_SET", iv(0)), act(4, "DOOR_LOCK_OPERATION_SET", sv("DOOR_SECURED")));
        h.rule("Welcome home", false, null, obj("type", 4, "cpEventIds", arr(16), "partitions", arr(1)),
                act(1, "SWITCH_BINARY_SET", iv(100)), act(3, "ROLLER_SHUTTER_SET", iv(99)));
        h.rule("Away", true, null, obj("type", 5, "cpEventIds", arr(13), "partitions", arr()),
                act(7, "THERMOSTAT_MODE_SET", sv("OFF")), act(2, "SWITCH_MULTILEVEL_SET", iv(0)));
        return h;
    }

    /** Version 1: switches, a dimmer, a shutter, a boiler, a lock, a garage door and a thermostat. */
    static SmartHome v1() {
        SmartHome h = new SmartHome(1);
        h.add(1, "Porch light", 0, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Wall switch", 1,
                fn("SWITCH_BINARY", p1(1, "Switch", 255, 0, 255)));
        h.add(2, "Lounge dimmer", 0, "1,MULTILEVEL_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_MULTILEVEL", "Dimmer", 1,
                fn("SWITCH_MULTILEVEL", p1(1, "Level", 40, 0, 99)));
        h.add(3, "Lounge shutter", 0, "1,MULTILEVEL_SWITCH,SPECIFIC_TYPE_MOTOR_MULTIPOSITION", "Roller shutter", 1,
                fn("SWITCH_MULTILEVEL", p1(1, "Position", 99, 0, 99)));
        h.add(4, "Boiler", 0, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Boiler controller", 1,
                fn("SWITCH_BINARY", p1(1, "Switch", 0, 0, 255)));
        h.add(5, "Front door lock", 0, "1,GENERIC_TYPE_ENTRY_CONTROL,SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK", "Door lock", 1,
                fn("DOOR_LOCK_OPERATION_SET", p1(1, "Lock", 255, 0, 255)), fn("BATTERY", p1(1, "Battery", 75, 0, 100)));
        h.add(6, "Garage door", 0, "1,GENERIC_TYPE_ENTRY_CONTROL,SPECIFIC_TYPE_SECURE_BARRIER_ADDON", "Garage door opener", 1,
                fn("BARRIER_OPERATOR_SET", p1(1, "State", 0, 0, 255)));
        h.add(7, "Thermostat", 0, "1,GENERIC_TYPE_THERMOSTAT,SPECIFIC_TYPE_THERMOSTAT_GENERAL_V2", "Thermostat", 1,
                fn("THERMOSTAT_SETPOINT", p1(1, "Setpoint", 21, 14, 30)), fn("SENSOR_MULTILEVEL", p1(1, "Temperature", 19.5f, -20, 50)),
                fn("BATTERY", p1(1, "Battery", 70, 0, 100)), fn("WAKE_UP", p1(1, "Wake up", 3600, 0, 86400)));
        h.add(8, "Terrace light", 0, "1,BINARY_SWITCH,SPECIFIC_TYPE_POWER_SWITCH_BINARY", "Outdoor switch", 0,
                fn("SWITCH_BINARY", p1(1, "Switch", 0, 0, 255)));
        h.group(1, "Ground floor", 1, 2, 3, 7);
        h.group(2, "Outside", 5, 6, 8);
        h.rule("Evening", true, at(19, 0, 0, 1, 2, 3, 4, 5, 6), obj("type", 3, "cpEventIds", arr(), "partitions", arr()),
                act1(1, "SWITCH_BINARY", 255), act1(2, "SWITCH_MULTILEVEL", 60));
        h.rule("Leaving", false, null, obj("type", 4, "cpEventIds", arr(13), "partitions", arr()),
                act1(4, "SWITCH_BINARY", 0), act1(5, "DOOR_LOCK_OPERATION_SET", 255));
        return h;
    }
}
