/*
 * Switches the app from the current control panel to another saved panel chosen by username.
 * switchToNewPanel stops status auto refresh, then on an ICAPI worker thread puts the new
 * credentials and PIN into the RGUser and RGSystem singletons, clears the old site list and cache,
 * reloads the site and marks the panel active in MultiPanelManager. The result reaches the
 * listener on the main thread. A second path, requestNewHAData, fetches HA devices, groups, rules
 * and rule triggers into this object's fields. switchData then copies those fields and the other
 * cached panel data into the singletons and restarts auto refresh.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.cloud.model.ControlPanelState;
import com.fendavel.irisco.cloud.model.Follower;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.cloud.model.RuleTrigger;
import com.fendavel.irisco.cloud.response.ControlPanelGetState;
import com.fendavel.irisco.cloud.response.GetRuleTriggers;
import com.fendavel.irisco.cloud.response.ResponseState;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.system.MultiPanelManager;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * One instance holds the state of one switch; switchToNewPanel stores the context and listener
 * that the later steps and posted callbacks read, so a second call on the same instance replaces
 * them.
 */
public class MultiPanelSwitcher {
	
	private static final String TAG = "MultiPanelSwitcher";
	
    public interface MultiPanelSwitcherListener{
    	void onPanelSwitchDone();
    	void onPanelSwitchFailed(String reason);
    }


    private MultiPanelSwitcherListener listener;
    private ControlPanel newPanel; 
    private Context context;
    /**
     * These fields hold the new panel's data that switchData copies into RGSystem and RGUser;
     * devices, groups and rules are filled by requestNewHAData on a worker thread and read later
     * on the main thread.
     */
    private Date lastStatusUpdate;
    private int logsOnServer;
    private ArrayList<ControlPanelEvent> logRecords;
    private ArrayList<Follower> alerts;
    private ControlPanelState cpStatus;
    private boolean isPanelOnline;
    private SiteGetDetails customerDetails;
    private ArrayList<RiscoProtoBuffer.Device> devices;
    private ArrayList<RiscoProtoBuffer.Group> groups;
    private ArrayList<RiscoProtoBuffer.Rule> rules;
    private ControlPanelGetState controlPanelGetStateResponse;
	/**
	 * Bound to the main looper, so a post from any worker thread moves listener calls and
	 * switchData onto the UI thread.
	 */
	private Handler mHandlerMain = new Handler(Looper.getMainLooper());
    
	/**
	 * Returns at once; the outcome arrives later through the listener, except an unknown or
	 * invalid panel, which is reported synchronously on the caller's thread.
	 */
	public void switchToNewPanel(String username, Context context, MultiPanelSwitcherListener listener) {
		this.context = context;
		this.listener = listener;
		
		newPanel = new MultiPanelManager(context).getPanelForUser(username);
		// This failure happens before auto refresh is stopped, so the current panel keeps
		// refreshing.
		if(newPanel == null || !newPanel.isValidInfo()){
			announceOnSystemError(GeneralMethods.stringFromTASError(context, 0));
			return;
		}
		
        // Auto refresh is stopped before the credentials are swapped. loadSiteData starts it again
        // once the new site is loaded.
        RGSystem.getInstance().stopAutoStatusRefresh();
		// Everything below works on the shared singletons, so the new credentials are in place
		// before loadSiteData logs in.
		ICAPI.execute(new Runnable() {
			
			@Override
			public void run() {
		        RGSystem system = RGSystem.getInstance();
		        RGUser user = RGUser.getInstance();
		        user.setUserName(newPanel.getUsername());
		        user.setPassword(newPanel.getPassword());
		        // The site login needs this panel's PIN, and its site is found in this login's list,
		        // not in the previous login's list or cached replies.
		        system.setPinCode(newPanel.getPincode());
		        system.setArraySites(null);
		        system.clearSitesCache();
		        // The site id is looked up under the new username and parsed with
		        // Integer.parseInt, so a non-numeric id throws NumberFormatException on the worker
		        // thread.
		        if (!system.loadSiteData(ConstantsRisco.getActivity(), Integer.parseInt(user.getICAPISiteId(user.getUserName())), false)) {
		            announceOnSystemErrorOnMain();
		            return;
		        }
		        // Reached only after loadSiteData succeeded; on failure the worker returns above
		        // and MultiPanelManager is not told to switch.
		        new MultiPanelManager(context).switchToPanel(newPanel.getUsername());

		        mHandlerMain.post(new Runnable() {
					
					@Override
					public void run() {
						if(MultiPanelSwitcher.this.listener != null){
							MultiPanelSwitcher.this.listener.onPanelSwitchDone();
						}
					}
				});
			}
		});

	}

    
	/**
	 * Runs on the caller's thread: posted to the main thread by resetAllHADataAndSwitch and
	 * requestNewHAData, but called directly by checkForHAAndSwitchData.
	 */
	private void switchData() {
		new MultiPanelManager(context).switchToPanel(newPanel.getUsername());
		
		RGSystem.getInstance().setControlPanelState(cpStatus);
		RGSystem.getInstance().addEventLogRecords(logRecords, logsOnServer, false);
		RGSystem.getInstance().setArrayFollowers(alerts);
		RGSystem.getInstance().setArrayIpCameras(customerDetails.getIpCameras());
		RGUser.getInstance().setUserDetails(customerDetails);
		RGSystem.getInstance().setLastStatusUpdate(lastStatusUpdate);
		RGSystem.getInstance().setPanelOnline(isPanelOnline);
		
        // Restarts the refresh that switchToNewPanel stopped before changing credentials.
        RGSystem.getInstance().startAutoStatusRefresh();
		RGSystem.getInstance().resetLastPinCodeEnterTime();

        // HA data setup, if an HA manager exists
        if(RGSystem.getInstance().getHaManager() != null) {
    		RGSystem.getInstance().getHaManager().setDevices(devices);
    		RGSystem.getInstance().getHaManager().setGroups(groups);
    		RGSystem.getInstance().getHaManager().setRules(rules);
        }

		if(listener != null){
			listener.onPanelSwitchDone();
		}
		
	}
	
	
	/**
	 * In the branches where HA is disabled, switchData runs at once on the calling thread and no
	 * HA data is requested. In the other branches the switch waits for requestNewHAData.
	 */
	private void checkForHAAndSwitchData(){
		
		// A non-null state means a panel was already loaded in this session; null is the first
		// load, where no earlier HA data needs releasing.
		if (RGSystem.getInstance().getControlPanelState() != null) {
			
			if (RGSystem.getInstance().hasSmartHome() && controlPanelGetStateResponse.isHaEnabled()) {
				// Only this branch stops pending HA requests and clears the previous panel's lists
				// before fetching.
				resetExistingHAData();
				// Request the new HA data; switchData() happens at the end
				ICAPI.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							requestNewHAData();
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							announceOnSystemErrorOnMain();
						}
					}
				});
			} 
			else if (!RGSystem.getInstance().hasSmartHome() && controlPanelGetStateResponse.isHaEnabled()) {
				// Request the new HA data; switchData() happens at the end
				ICAPI.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							requestNewHAData();
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							announceOnSystemErrorOnMain();
						}
					}
				});
			} 
			else if (!controlPanelGetStateResponse.isHaEnabled()) {
				// HA not enabled for client
				switchData();
			}
			else {
				switchData(); //just switch data
			}
		}
		else { //init
			//check if it has HA requested from new client
			if (!controlPanelGetStateResponse.isHaEnabled()) {
				switchData();
			}
			else {
				// Request the new HA data
				ICAPI.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							requestNewHAData();
						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							announceOnSystemErrorOnMain();
						}
					}
				});
			}
		}
	}
	

	private void resetExistingHAData() {
		// Release all existing HA data
		if(RGSystem.getInstance().getHaManager() != null) {
			RGSystem.getInstance().getHaManager().stopAllRequest();
			RGSystem.getInstance().getHaManager().setDevices(null);
			RGSystem.getInstance().getHaManager().setGroups(null);
			RGSystem.getInstance().getHaManager().setRules(null);
		}
	}
	
	/**
	 * Used for any failed or empty HA reply; the panel switch still completes without that data.
	 * For example, a 504 on group/ marks the panel offline, clears the manager's lists and posts
	 * switchData.
	 */
	private void errorResponse(ResponseProtoBuf response) {
		LogDebug.i(TAG, "errorResponse, onErrorResponse, message=" + response.getErrorResponse());
		if (response.getStatusCode() == 504) {//device disconnected from panel
			RGSystem.getInstance().getHaManager().setIsPanelOnLine(false);
		}
		
		resetAllHADataAndSwitch();
	}
	
	/**
	 * Runs on an ICAPI worker thread and fetches devices, groups, rules and then rule triggers.
	 * Each step authenticates again. A failed authentication reports failure to the listener. A
	 * parse failure escapes as InvalidProtocolBufferException, which the callers report as failure.
	 */
	private void requestNewHAData() throws InvalidProtocolBufferException {
		// Request devices, groups, rules and rule triggers, then switch data accordingly
        RGUser user = RGUser.getInstance();
        RGSystem system = RGSystem.getInstance();
        ResponseProtoBuf haDataResponse = null;
        boolean response = false;

        ICAPI icapi = new ICAPI();
        // Each step logs in again with the credentials switchToNewPanel set; a failed login
        // reports onPanelSwitchFailed and nothing is switched.
        response = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
        
        if (!response) { announceOnSystemErrorOnMain(); return; }

    	haDataResponse = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), 
            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), 
            "GET", "device/info/", null);

    	if (haDataResponse.getResponse() == null || haDataResponse.isError()) {
    		errorResponse(haDataResponse);
    		return;
    	}

		RiscoProtoBuffer.DeviceArray deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(haDataResponse.getResponse());
		devices = new ArrayList<RiscoProtoBuffer.Device>(deviceArray.getDeviceList());

		// The panel is marked online only after a device reply parsed without throwing.
		RGSystem.getInstance().getHaManager().setIsPanelOnLine(true); //If this is a good response the panel must be online!
		
		//Group
		response = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
		
        if (!response) { announceOnSystemErrorOnMain(); return; }

    	haDataResponse = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), 
            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), 
            "GET", "group/", null);
    	
        // When this returns false the method stops silently: the listener gets neither callback
        // and switchData does not run.
        if (!ICAPI.canReturnResponseToActivity()) {
            return;
        }
    	
    	if (haDataResponse.getResponse() == null || haDataResponse.isError()) {
    		errorResponse(haDataResponse);
    		return;
    	}
    	
		RiscoProtoBuffer.GroupArray groupArray = RiscoProtoBuffer.GroupArray.parseFrom(haDataResponse.getResponse());
        // Groups are built from the reply together with the devices fetched above and the
        // localized default group name.
        groups = RGSystem.getInstance().getHaManager().setGroupsFromResponse2(groupArray.getGroupList(), devices, context.getString(R.string.default_group_name));
        
		//Rules
        response = icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword());
		
        if (!response) { announceOnSystemErrorOnMain(); return; }

    	haDataResponse = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), 
            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), 
            "GET", "rule/", null);
    	
    	if (haDataResponse.getResponse() == null || haDataResponse.isError()) {
    		errorResponse(haDataResponse);
    		return;
    	}

		RiscoProtoBuffer.RuleArray ruleArray = RiscoProtoBuffer.RuleArray.parseFrom(haDataResponse.getResponse());
        rules = new ArrayList<RiscoProtoBuffer.Rule>(ruleArray.getRuleList());
        
        // One trigger request per rule, holding only its uid; three rules give three RuleTrigger
        // entries sent in one getRuleTriggers call.
        ArrayList<RuleTrigger> pendingRuleTriggers = new ArrayList<RuleTrigger>();
        
        for (RiscoProtoBuffer.Rule r : rules) {
            RuleTrigger rt = new RuleTrigger();
            rt.setRuleId(r.getUid());
            pendingRuleTriggers.add(rt);
        }        
		
        // With no rules no trigger request is made. resetAllHADataAndSwitch clears the manager's
        // lists, but the posted switchData sets them again from the fields, so the devices and
        // groups fetched here are kept with an empty rule list.
        if (pendingRuleTriggers.size()==0) {
    		resetAllHADataAndSwitch();
    		return;
    	}
        
		response = false;
    	icapi = new ICAPI();
    	// Unlike the earlier logins this one casts context to Activity, so the context given to
    	// switchToNewPanel must be an Activity.
    	response= icapi.authenticate((Activity)context, user.getUserName(), user.getPassword());
    	if (!response) {
    		announceOnSystemErrorOnMain();
    		return;
    	}
    	
        final GetRuleTriggers getRuleTriggersResponse = icapi.getRuleTriggers(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), 
            user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), pendingRuleTriggers);
            
		// The trigger status is wrapped in a ResponseState with result 0 so the shared
		// ICAPI.isError check can judge it.
		ResponseState responseState = new ResponseState();
		responseState.setStatus(getRuleTriggersResponse.getStatus());
		responseState.setResult(0);
		
		if (!ICAPI.canReturnResponseToActivity()) {
			return;
		}

		final boolean isError = ICAPI.isError(ConstantsRisco.getActivity(), responseState);

		Handler mHandlerMain = new Handler(Looper.getMainLooper());
		// On a trigger error the rules fetched are still installed by switchData, only without
		// their triggers.
		mHandlerMain.post(new Runnable() {
			@Override
			public void run() {
				if (isError) {
					resetAllHADataAndSwitch();
				} else {
					//Add the rule triggers to the rules data
					RGSystem.getInstance().getHaManager().addRuleTriggersToRules(rules, getRuleTriggersResponse);
					switchData();
				}
			}
		});
	}
	
	private void announceOnSystemError(String msg) {
		if(this.listener != null){
			this.listener.onPanelSwitchFailed(msg);
		}
	}
	
	/**
	 * Posts the generic error text to the main thread, for use from worker threads.
	 */
	private void announceOnSystemErrorOnMain() {
		mHandlerMain.post(new Runnable() {
			@Override
			public void run() {
				announceOnSystemError(GeneralMethods.stringFromTASError(context, 0));
			}
		});
	}
	
	/**
	 * Needs a non-null HA manager; clears its lists on the calling thread, then the posted
	 * switchData refills them from the fields.
	 */
	private void resetAllHADataAndSwitch() {
		RGSystem.getInstance().getHaManager().setDevices(null);
		RGSystem.getInstance().getHaManager().setGroups(null);
		RGSystem.getInstance().getHaManager().setRules(null);
		mHandlerMain.post(new Runnable() {
			@Override
			public void run() {
				switchData();
			}
		});
	}
}
