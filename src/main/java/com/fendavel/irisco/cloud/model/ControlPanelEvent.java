package com.fendavel.irisco.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One record of the panel event log. Priority 0 is an alarm. viUID names the video event of the
 * record, and msd is set when the event can be reported to the monitoring station.
 */
public class ControlPanelEvent {

	private String logTime;
	private int priority;
	private String eventName;
	private String viUID;
	private Msd msd;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("logTime"))
				logTime = jsonObject.getString("logTime");

			if (!jsonObject.isNull("priority"))
				priority = jsonObject.getInt("priority");

			if (!jsonObject.isNull("eventName"))
				eventName = jsonObject.getString("eventName");

			if (!jsonObject.isNull("viUID"))
				viUID = jsonObject.getString("viUID");

			if (!jsonObject.isNull("msd")) {
				msd = new Msd();
				msd.fromJson(jsonObject.getJSONObject("msd"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * In ICAPI.DATE_FORMAT, e.g. "2024-05-01T10:00:00".
	 */
	public String getLogTime() {
		return logTime;
	}

	public int getPriority() {
		return priority;
	}

	public String getEventName() {
		return eventName;
	}

	public String getViUID() {
		return viUID;
	}

	public Msd getMsd() {
		return msd;
	}

	public void setMsd(Msd msd) {
		this.msd = msd;
	}

	/**
	 * The same record of the log: RGSystem.addEventLogRecords skips a page's events it already
	 * holds by this.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ControlPanelEvent))
			return false;
		ControlPanelEvent other = (ControlPanelEvent) o;
		return priority == other.priority && Objects.equals(logTime, other.logTime)
				&& Objects.equals(eventName, other.eventName) && Objects.equals(viUID, other.viUID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(logTime, priority, eventName, viUID);
	}

	@Override
	public String toString() {
		return "ControlPanelEvent{" +
				"logTime='" + logTime + '\'' +
				", priority=" + priority +
				", eventName='" + eventName + '\'' +
				", viUID='" + viUID + '\'' +
				", msd=" + msd +
				'}';
	}

	/**
	 * The monitoring station report handle of an event; its tag is sent to MSDHandle.
	 */
	public static class Msd {

		private long msdTag;

		public void fromJson(JSONObject jsonObject) throws JSONException {
			if (!jsonObject.isNull("msdTag"))
				msdTag = jsonObject.getLong("msdTag");
		}

		public long getMsdTag() {
			return msdTag;
		}

		@Override
		public String toString() {
			return "Msd{msdTag=" + msdTag + "}";
		}
	}
}
