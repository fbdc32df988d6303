/*
 * Holds a full status snapshot of a control panel: system flags and codes, plus lists of
 * partitions, zones, home-automation outputs, users and device groups, all filled by fromJson.
 * fromJson reads each key only when it is present and non-null. For each array key it builds a
 * fresh list, creating one child object per element and letting that child's own fromJson parse
 * it. A JSONException anywhere, including an array element that is not an object, is printed and
 * ends parsing, so keys handled later keep their earlier values. Lists whose key was absent stay
 * null, except partitions, whose getter creates an empty list on demand.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelStatus {

	/**
	 * Null until fromJson sees "partitions" or setPartitions is called; getPartitions fills that
	 * gap with an empty list.
	 */
	private ArrayList<Partition> partitions;
	private int systemStatus;
	private boolean systemReady;
	private boolean trouble;
	private int bellStatus;
	private boolean alarmPending;
	private boolean batteryLow;
	private boolean acLost;
	private boolean haEnabled;
	private boolean bellOn;
	/**
	 * Unlike partitions, these four list fields have no lazy default: their getters return null
	 * when the matching key never arrived, so callers must check.
	 */
	private ArrayList<Zone> zones;
	private ArrayList<UtilityOutput> haDevices;
	private ArrayList<User> users;
	private ArrayList<DevCollection> devCollection;
	private int exitDelayTimeout;
	private boolean armNotAllowed;
	private boolean disarmNotAllowed;
	private String cpTime;
	private boolean partReadySupported;
	private boolean partFullReady;
	private boolean part1Ready;
	private boolean part2Ready;
	private int type;

	/**
	 * Keys are read in a fixed order, and the first JSONException stops the whole method. A
	 * malformed early key such as "partitions" therefore leaves every later field, for example
	 * systemStatus and zones, untouched. A second call only overwrites the fields whose keys
	 * appear in the new object.
	 */
	public void fromJson(JSONObject jsonObject) {
		try {

			// A new list replaces any earlier one, so a second call does not append; an empty
			// array yields an empty, non-null list.
			if (!jsonObject.isNull("partitions")) {
				partitions = new ArrayList<Partition>();
				JSONArray array = jsonObject.getJSONArray("partitions");
				int length = array.length();
				// Elements keep the JSON array order: element 0 of the array becomes index 0 of
				// the list.
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					Partition partition = new Partition();
					partition.fromJson(object);
					partitions.add(partition);
				}
			}
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// keeps the previous or default value (0 or false).
			if(!jsonObject.isNull("systemStatus"))
				setSystemStatus(jsonObject.getInt("systemStatus"));
			
			if(!jsonObject.isNull("systemReady"))
				setSystemReady(jsonObject.getBoolean("systemReady"));

			if(!jsonObject.isNull("trouble"))
					setTrouble(jsonObject.getBoolean("trouble"));
			
			if(!jsonObject.isNull("bellStatus"))
				setBellStatus(jsonObject.getInt("bellStatus"));
			
			if(!jsonObject.isNull("alarmPending"))
				setAlarmPending(jsonObject.getBoolean("alarmPending"));
			
			if(!jsonObject.isNull("batteryLow"))
				setBatteryLow(jsonObject.getBoolean("batteryLow"));
			
			if(!jsonObject.isNull("acLost"))
				setAcLost(jsonObject.getBoolean("acLost"));
			
			
			if(!jsonObject.isNull("haEnabled"))
				setHaEnabled(jsonObject.getBoolean("haEnabled"));
			
			if(!jsonObject.isNull("bellOn"))
				setBellOn(jsonObject.getBoolean("bellOn"));
			
			// Same pattern as partitions: one Zone per array element, each filled by Zone.fromJson
			// before it is added.
			if(!jsonObject.isNull("zones"))
			{
				zones = new ArrayList<Zone>();
				JSONArray array = jsonObject.getJSONArray("zones");
				
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					Zone zone = new Zone();
					zone.getPirCam();
					zone.fromJson(object);
					zones.add(zone);
				}
			}
			
			
			// Entries of the "haDevices" array become UtilityOutput objects; the JSON key and the
			// element class differ in name.
			if(!jsonObject.isNull("haDevices"))
			{
				haDevices = new ArrayList<UtilityOutput>();
				JSONArray array = jsonObject.getJSONArray("haDevices");
				
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					UtilityOutput output = new UtilityOutput();
					output.fromJson(object);
					haDevices.add(output);
				}
			}
			
			if(!jsonObject.isNull("users"))
			{
				users = new ArrayList<User>();
				JSONArray array = jsonObject.getJSONArray("users");
				
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					User user = new User();
					user.fromJson(object);
					users.add(user);
				}
			}
			
			
			// Each element becomes a DevCollection, which in turn parses its own "devList" array,
			// so this builds a two-level list of device groups.
			if(!jsonObject.isNull("devCollection"))
			{
				devCollection = new ArrayList<DevCollection>();
				JSONArray array = jsonObject.getJSONArray("devCollection");
				
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					// Named devCollection2 because the field devCollection is already the list
					// being filled.
					DevCollection devCollection2 = new DevCollection();
					devCollection2.fromJson(object);
					devCollection.add(devCollection2);
				}
			}
			
			if(!jsonObject.isNull("exitDelayTimeout"))
				setExitDelayTimeout(jsonObject.getInt("exitDelayTimeout"));
			
			if(!jsonObject.isNull("armNotAllowed"))
				setArmNotAllowed(jsonObject.getBoolean("armNotAllowed"));
			
			if(!jsonObject.isNull("disarmNotAllowed"))
				setDisarmNotAllowed(jsonObject.getBoolean("disarmNotAllowed"));
			
			// Kept as the raw string from the JSON; no date parsing is done here.
			if(!jsonObject.isNull("cpTime"))
				setCpTime(jsonObject.getString("cpTime"));
			
			if(!jsonObject.isNull("partReadySupported"))
				setPartReadySupported(jsonObject.getBoolean("partReadySupported"));
			
			if(!jsonObject.isNull("partFullReady"))
				setPartFullReady(jsonObject.getBoolean("partFullReady"));
			
			if(!jsonObject.isNull("part1Ready"))
				setPart1Ready(jsonObject.getBoolean("part1Ready"));
			
			if(!jsonObject.isNull("part2Ready"))
				setPart2Ready(jsonObject.getBoolean("part2Ready"));
			
			// "type" is the last key read, so it is the first to be lost if any earlier key
			// throws.
			if(!jsonObject.isNull("type"))
				setType(jsonObject.getInt("type"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates and stores an empty list when none exists, so this getter never returns null and
	 * later calls return the same instance; the other list getters do not do this.
	 */
	public ArrayList<Partition> getPartitions() {
		if (partitions == null)
			partitions = new ArrayList<Partition>();
		return partitions;
	}

	/**
	 * Accepts null, after which getPartitions creates a new empty list on its next call.
	 */
	public void setPartitions(ArrayList<Partition> partitions) {
		this.partitions = partitions;
	}

	public int getSystemStatus() {
		return systemStatus;
	}

	public void setSystemStatus(int systemStatus) {
		this.systemStatus = systemStatus;
	}

	public boolean isSystemReady() {
		return systemReady;
	}

	public void setSystemReady(boolean systemReady) {
		this.systemReady = systemReady;
	}

	public boolean isTrouble() {
		return trouble;
	}

	public void setTrouble(boolean trouble) {
		this.trouble = trouble;
	}

	public int getBellStatus() {
		return bellStatus;
	}

	public void setBellStatus(int bellStatus) {
		this.bellStatus = bellStatus;
	}

	public boolean isAlarmPending() {
		return alarmPending;
	}

	public void setAlarmPending(boolean alarmPending) {
		this.alarmPending = alarmPending;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}

	public boolean isAcLost() {
		return acLost;
	}

	public void setAcLost(boolean acLost) {
		this.acLost = acLost;
	}

	public boolean isHaEnabled() {
		return haEnabled;
	}

	public void setHaEnabled(boolean haEnabled) {
		this.haEnabled = haEnabled;
	}

	public boolean isBellOn() {
		return bellOn;
	}

	public void setBellOn(boolean bellOn) {
		this.bellOn = bellOn;
	}

	public ArrayList<Zone> getZones() {
		return zones;
	}

	public void setZones(ArrayList<Zone> zones) {
		this.zones = zones;
	}

	public ArrayList<UtilityOutput> getHaDevices() {
		return haDevices;
	}

	public void setHaDevices(ArrayList<UtilityOutput> haDevices) {
		this.haDevices = haDevices;
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	public ArrayList<DevCollection> getDevCollection() {
		return devCollection;
	}

	public void setDevCollection(ArrayList<DevCollection> devCollection) {
		this.devCollection = devCollection;
	}

	public int getExitDelayTimeout() {
		return exitDelayTimeout;
	}

	public void setExitDelayTimeout(int exitDelayTimeout) {
		this.exitDelayTimeout = exitDelayTimeout;
	}

	public boolean isArmNotAllowed() {
		return armNotAllowed;
	}

	public void setArmNotAllowed(boolean armNotAllowed) {
		this.armNotAllowed = armNotAllowed;
	}

	public boolean isDisarmNotAllowed() {
		return disarmNotAllowed;
	}

	public void setDisarmNotAllowed(boolean disarmNotAllowed) {
		this.disarmNotAllowed = disarmNotAllowed;
	}

	public String getCpTime() {
		return cpTime;
	}

	public void setCpTime(String cpTime) {
		this.cpTime = cpTime;
	}

	public boolean isPartReadySupported() {
		return partReadySupported;
	}

	public void setPartReadySupported(boolean partReadySupported) {
		this.partReadySupported = partReadySupported;
	}

	public boolean isPartFullReady() {
		return partFullReady;
	}

	public void setPartFullReady(boolean partFullReady) {
		this.partFullReady = partFullReady;
	}

	public boolean isPart1Ready() {
		return part1Ready;
	}

	public void setPart1Ready(boolean part1Ready) {
		this.part1Ready = part1Ready;
	}

	public boolean isPart2Ready() {
		return part2Ready;
	}

	public void setPart2Ready(boolean part2Ready) {
		this.part2Ready = part2Ready;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Lists are printed through their elements' own toString, and lists that were never set are
	 * printed as "null".
	 */
	@Override
	public String toString() {
		return "ControlPanelStatus{" +
				"partitions=" + partitions +
				", systemStatus=" + systemStatus +
				", systemReady=" + systemReady +
				", trouble=" + trouble +
				", bellStatus=" + bellStatus +
				", alarmPending=" + alarmPending +
				", batteryLow=" + batteryLow +
				", acLost=" + acLost +
				", haEnabled=" + haEnabled +
				", bellOn=" + bellOn +
				", zones=" + zones +
				", haDevices=" + haDevices +
				", users=" + users +
				", devCollection=" + devCollection +
				", exitDelayTimeout=" + exitDelayTimeout +
				", armNotAllowed=" + armNotAllowed +
				", disarmNotAllowed=" + disarmNotAllowed +
				", cpTime='" + cpTime + '\'' +
				", partReadySupported=" + partReadySupported +
				", partFullReady=" + partFullReady +
				", part1Ready=" + part1Ready +
				", part2Ready=" + part2Ready +
				", type=" + type +
				'}';
	}
}
