/*
 * Parses the site-details reply into one object: the result and status from the top level, then,
 * under "response", time-zone data, nested location, company, control panel and smart-home
 * objects, lists of cameras, MS entries, alert types, key/value settings, unified-design items and
 * NVRs, plus site and user identifiers. Each parsed NVR is also registered with the
 * RiscoDahuaP2PNvr singleton, and getNVRs reads back from that singleton rather than from this
 * object's own list. isError combines the parse result with the HTTP status, and two lookup
 * methods search the key/value lists by key.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.Company;
import com.fendavel.irisco.cloud.model.ControlPanel;
import com.fendavel.irisco.cloud.model.EventGroupAlertType;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.Location;
import com.fendavel.irisco.cloud.model.MS;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.model.SmartHome;
import com.fendavel.irisco.cloud.model.UnifiedDesign;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site Get Details
 *
 */
public class SiteGetDetails {

	private ResponseState responseState;
	private int timeZoneId;
	private String windowsTzName;
	private Location location;
	private Company company;
	private ControlPanel controlPanel;
	private SmartHome smartHome;
	/**
	 * These lists stay null until fromJson finds their key in the response.
	 */
	private ArrayList<IpCamera> ipCameras;
	private ArrayList<MS> assignedMS;
	private ArrayList<EventGroupAlertType> eventGroupsAlertTypes;
	private ArrayList<KeyVal> configuration;
	private ArrayList<KeyVal> profileFeatures;
	/**
	 * Starts as an empty list, but fromJson sets it to null when the key is missing or the array
	 * is empty, so callers must handle null after parsing.
	 */
	private ArrayList<UnifiedDesign> unifiedDesign = new ArrayList<>();
	/**
	 * Created only here or when null; fromJson appends to it without clearing, so parsing twice on
	 * one object adds the NVRs again.
	 */
	private ArrayList<NVR> mNVRs = new ArrayList<>();
	private boolean pirSkip1stImage;
	private String siteUUID;
	private int id;
	private String name;
	private int ownerUserId;
	private int masterUserId;
	private int companyId;
	private int userId;
	private boolean panicButtonUserPermission;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public SiteGetDetails() {
		responseState = new ResponseState();
	}

	/**
	 * Fields whose key is absent keep their earlier values, except unifiedDesign and companyId,
	 * which are reset; a JSONException stops parsing at the failing key and leaves the fields
	 * before it set.
	 */
	public void fromJson(JSONObject siteGetDetails, String siteName) {
		try {
			responseState = new ResponseState();
			responseState.fromJson(siteGetDetails);

			if (!siteGetDetails.isNull("response")) {
				JSONObject site_details = siteGetDetails.getJSONObject("response");

				// Time Zone ID:
				if (!site_details.isNull("timeZoneId"))
					this.setTimeZoneId(site_details.getInt("timeZoneId"));

				// Windows Tz Name:
				if (!site_details.isNull("windowsTzName"))
					this.setWindowsTzName(site_details.getString("windowsTzName"));

				// Location:
				if (!site_details.isNull("location")) {
					// Location and company reuse an existing instance and update it in place,
					// while the other nested objects and lists are replaced by new ones.
					if(location == null)
						location = new Location();
					location.fromJson(site_details.getJSONObject("location"));
				}

				// Company:
				if (!site_details.isNull("company")) {
					if(company == null)
						company = new Company();
					company.fromJson(site_details.getJSONObject("company"));
				}

				// Control Panel:
				if (!site_details.isNull("controlPanel")) {
					controlPanel = new ControlPanel();
					controlPanel.fromJson(site_details.getJSONObject("controlPanel"));
				}

				// Smart Home:
				if (!site_details.isNull("smartHome")) {
					smartHome = new SmartHome();
					smartHome.fromJson(site_details.getJSONObject("smartHome"));
				}

				// Smart Device:
				if (!site_details.isNull("smartDevice")) {
					// Parsed after "smartHome" into the same field, so when both keys are present
					// the "smartDevice" data is what remains.
					smartHome = new SmartHome();
					smartHome.fromJson(site_details.getJSONObject("smartDevice"));
				}

				// IP Cameras:
				if (!site_details.isNull("ipCameras")) {
					// Each list is rebuilt from scratch; an element that throws leaves the list
					// with the items added before it.
					ipCameras = new ArrayList<>();
					JSONArray ip_array = site_details.getJSONArray("ipCameras");
					int s = ip_array.length();
					for (int i = 0; i < s; i++) {
						IpCamera ipcam = new IpCamera();
						ipcam.fromJson(ip_array.getJSONObject(i));
						ipCameras.add(ipcam);
					}
				}

				// Assigned MS:
				if (!site_details.isNull("assignedMS")) {
					assignedMS = new ArrayList<>();
					JSONArray ms_array = site_details.getJSONArray("assignedMS");
					int s = ms_array.length();
					for (int i = 0; i < s; i++) {
						MS ms = new MS();
						ms.fromJson(ms_array.getJSONObject(i));
						assignedMS.add(ms);
					}
				}

				// eventGroupsAlertTypes:
				if (!site_details.isNull("eventGroupsAlertTypes")) {
					eventGroupsAlertTypes = new ArrayList<>();
					JSONArray egat_array = site_details.getJSONArray("eventGroupsAlertTypes");
					int s = egat_array.length();
					for (int i = 0; i < s; i++) {
						EventGroupAlertType egat = new EventGroupAlertType();
						egat.fromJson(egat_array.getJSONObject(i));
						eventGroupsAlertTypes.add(egat);
					}
				}
				// profileFeatures:
				if (!site_details.isNull("profileFeatures")) {
					profileFeatures = new ArrayList<>();
					JSONArray pf_array = site_details.getJSONArray("profileFeatures");
					int s = pf_array.length();
					for (int i = 0; i < s; i++) {
						KeyVal kv = new KeyVal();
						kv.fromJson(pf_array.getJSONObject(i));
						profileFeatures.add(kv);
					}
				}
				//rcConfigurationParameters
				if (!site_details.isNull("rcConfigurationParameters")) {
					configuration = new ArrayList<>();
					JSONArray cp_array = site_details.getJSONArray("rcConfigurationParameters");
					int s = cp_array.length();
					for (int i = 0; i < s; i++) {
						KeyVal kv = new KeyVal();
						kv.fromJson(cp_array.getJSONObject(i));
						configuration.add(kv);
					}
				}

				// UnifiedDesign:
				if (!site_details.isNull("unifiedDesign")) {
					unifiedDesign = new ArrayList<>();
					JSONArray ud_array = site_details.getJSONArray("unifiedDesign");
					int s = ud_array.length();
					for (int i = 0; i < s; i++) {
						UnifiedDesign ud = new UnifiedDesign();
						ud.fromJson(ud_array.getJSONObject(i));
						unifiedDesign.add(ud);
					}
					// For example "unifiedDesign": [] gives null, the same as a missing key, so
					// callers see null rather than an empty list in both cases.
					if(s==0) { //Empty?
						unifiedDesign = null;
					}
				} else {
					unifiedDesign = null;
				}

				if (!site_details.isNull("pirSkip1stImage")) {
					this.setPirSkip1stImage(site_details.getBoolean("pirSkip1stImage"));
				}

				// NVRs:
				if (!site_details.isNull("nvrs")) {
					if(mNVRs == null)
						mNVRs = new ArrayList<>();
					JSONArray nvr_array = site_details.getJSONArray("nvrs");
					int s = nvr_array.length();
					for (int i = 0; i < s; i++) {
						NVR nvr = new NVR();
						nvr.fromJson(nvr_array.getJSONObject(i));
                        mNVRs.add(nvr);
						// Registration happens for each NVR as it is parsed, so the singleton
						// already holds earlier NVRs even if a later entry throws.
						RiscoDahuaP2PNvr.getInstance().register(nvr);
                    }
				}

                if (!site_details.isNull("siteUUID"))
                    this.setSiteUUID(site_details.getString("siteUUID"));

                if (!site_details.isNull("id"))
                    this.setId(site_details.getInt("id"));

                if (!site_details.isNull("name"))
                    this.setName(site_details.getString("name"));

                if (!site_details.isNull("ownerUserId"))
                    this.setOwnerUserId(site_details.getInt("ownerUserId"));

				if (!site_details.isNull("masterUserId"))
					this.setMasterUserId(site_details.getInt("masterUserId"));

				// Unlike the other ids, a missing companyId is reset to 0 instead of keeping a
				// prior value.
				if (!site_details.isNull("companyId"))
                    this.setCompanyId(site_details.getInt("companyId"));
				else
					this.setCompanyId(0);

				if (!site_details.isNull("userId"))
					this.setUserId(site_details.getInt("userId"));

				if (!site_details.isNull("panicButtonUserPermission"))
					this.panicButtonUserPermission = site_details.getBoolean("panicButtonUserPermission");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Response state - represents result which relates to HTTP/JSon errors (404,403...etc) or login parameters
	 * @return responseState
	 */
	public ResponseState getResponseState() {
		return responseState;
	}

	public int getResult() {
		return responseState.getResult();
	}

	/**
	 * Returns true when the parse result is non-zero or the HTTP status is not 200; for example
	 * result 0 with status 403 is an error, and only result 0 with status 200 is not.
	 */
	public boolean isError() {
		// Json Parse Error
		if( (responseState.getResult() != 0) ||
		// HTTP error
			(getStatus() != 200) ) {
			return true;
		}
		return false;
	}

	public int getStatus() {
		return responseState.getStatus();
	}

	public void setStatus(int status) {
		responseState.setStatus(status);
	}


	public int getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(int timeZoneId) {
		this.timeZoneId = timeZoneId;
	}


	public String getWindowsTzName() {
		return windowsTzName;
	}

	public void setWindowsTzName(String windowsTzName) {
		this.windowsTzName = windowsTzName;
	}


	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}


	public ControlPanel getControlPanel() {
		return controlPanel;
	}

	public void setControlPanel(ControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}


	public SmartHome getSmartHome() {
		return smartHome;
	}

	public void setSmartHome(SmartHome smartHome) {
		this.smartHome = smartHome;
	}


	public ArrayList<IpCamera> getIpCameras() {
		return ipCameras;
	}

	public void setIpCameras(ArrayList<IpCamera> ipCameras) {
		this.ipCameras = ipCameras;
	}


	public ArrayList<MS> getAssignedMS() {
		return assignedMS;
	}

	public void setAssignedMS(ArrayList<MS> assignedMS) {
		this.assignedMS = assignedMS;
	}


	public ArrayList<EventGroupAlertType> getEventGroupsAlertTypes() {
		return eventGroupsAlertTypes;
	}

	public void setEventGroupsAlertTypes(ArrayList<EventGroupAlertType> eventGroupsAlertTypes) {
		this.eventGroupsAlertTypes = eventGroupsAlertTypes;
	}

	public ArrayList<KeyVal> getConfiguration() {
		return configuration;
	}


	public ArrayList<KeyVal> getProfileFeatures() {
		return profileFeatures;
	}

	public void setProfileFeatures(ArrayList<KeyVal> profileFeatures) {
		this.profileFeatures = profileFeatures;
	}


	public ArrayList<UnifiedDesign> getUnifiedDesign() {
		return unifiedDesign;
	}

	public void setUnifiedDesign(ArrayList<UnifiedDesign> unifiedDesign) {
		this.unifiedDesign = unifiedDesign;
	}


	public boolean isPirSkip1stImage() {
		return pirSkip1stImage;
	}

	public void setPirSkip1stImage(boolean pirSkip1stImage) {
		this.pirSkip1stImage = pirSkip1stImage;
	}


	/**
	 * Returns the singleton's list of registered NVRs, not mNVRs, so it reflects whatever has been
	 * registered with RiscoDahuaP2PNvr.
	 */
	public ArrayList<NVR> getNVRs() {
		return RiscoDahuaP2PNvr.getInstance().allNvrs();
	}

	public String getSiteUUID() {
		return this.siteUUID;
	}

	public void setSiteUUID(String siteUUID) {
		this.siteUUID = siteUUID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(int ownerUserId) {
		this.ownerUserId = ownerUserId;
	}


	public int getMasterUserId() {
		return masterUserId;
	}

	public void setMasterUserId(int masterUserId) {
		this.masterUserId = masterUserId;
	}


	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}


	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Linear search that returns the first entry whose key matches exactly, case-sensitive, or
	 * null when none match or no list was parsed.
	 */
	public KeyVal getProfileFeature(String key) {
		if (this.profileFeatures != null) {
			int s = this.profileFeatures.size();
			for (int i = 0; i < s; i++) {
				KeyVal kv = this.profileFeatures.get(i);
				if (kv.getKey().equals(key)) {
					return kv;
                }
            }
        }
		return null;
    }

	public boolean isPanicButtonUserPermission() {
		return panicButtonUserPermission;
	}

	public void setPanicButtonUserPermission(boolean panicButtonUserPermission) {
		this.panicButtonUserPermission = panicButtonUserPermission;
	}

	/**
	 * Same search as getProfileFeature but ignores case, so "Foo" matches a stored "foo".
	 */
	public KeyVal getConfigurationParam(String key) {
		if (this.configuration != null) {
			int s = this.configuration.size();
			for (int i = 0; i < s; i++) {
				KeyVal kv = this.configuration.get(i);
				if (kv.getKey().equalsIgnoreCase(key)) {
					return kv;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "SiteGetDetails{" +
				"responseState=" + responseState +
				", timeZoneId=" + timeZoneId +
				", windowsTzName='" + windowsTzName + '\'' +
				", location=" + location +
				", company=" + company +
				", controlPanel=" + controlPanel +
				", smartHome=" + smartHome +
				", ipCameras=" + ipCameras +
				", assignedMS=" + assignedMS +
				", eventGroupsAlertTypes=" + eventGroupsAlertTypes +
				", profileFeatures=" + profileFeatures +
				", unifiedDesign=" + unifiedDesign +
				", pirSkip1stImage=" + pirSkip1stImage +
				", siteUUID='" + siteUUID + '\'' +
				", id=" + id +
				", name='" + name + '\'' +
				", ownerUserId=" + ownerUserId +
				", masterUserId=" + masterUserId +
				", companyId=" + companyId +
				", userId=" + userId +
				", panicButtonUserPermission=" + panicButtonUserPermission +
				'}';
	}

	/**
	 * Registers each NVR kept in mNVRs with the singleton again; does nothing when the list is
	 * null.
	 */
	public void loadNvrs() {
		if(mNVRs == null)
			return;
		int s = mNVRs.size();
		for (int i = 0; i < s; i++) {
			NVR nvr = mNVRs.get(i);
			// Register the NVR with the P2P manager
			RiscoDahuaP2PNvr.getInstance().register(nvr);
		}
	}

	/**
	 * Compares userId with ownerUserId; both default to 0, so an object whose ids were never
	 * parsed also returns true.
	 */
	public boolean isUserGrandMaster() {
		return userId == ownerUserId;
	}
}
