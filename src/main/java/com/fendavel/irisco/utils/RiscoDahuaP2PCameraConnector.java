/*
 * Opens a peer-to-peer tunnel to a single camera or NVR and logs into it with INetSDK through that
 * tunnel. login() first tears down any earlier tunnel, then asks the cloud API for a P2P session
 * for the device and records it in a static table shared by all instances. It then starts the
 * inherited proxy client from the configuration values, adds a forwarded port for the session's
 * P2P UID and logs into the loopback address on that port. logout() and reset() release the port
 * and the proxy.
 */
package com.fendavel.irisco.utils;

import android.util.Log;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;
import com.mm.android.dhproxy.client.DHProxyClient;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.NVR;
import com.fendavel.irisco.cloud.response.NewP2PCameraSession;
import com.fendavel.irisco.cloud.response.NvrP2pSession;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.util.Hashtable;

public class RiscoDahuaP2PCameraConnector extends DHProxyClient {
	private static final String TAG = "RiscoDahuaConnector";

	/**
	 * Static, so sessions stay registered by device id across every connector instance; writes
	 * lock on the table itself.
	 */
	private static Hashtable<String, NewP2PCameraSession> camera_sessions = new Hashtable<String, NewP2PCameraSession>();
	private static Hashtable<String, NvrP2pSession> nvr_sessions = new Hashtable<String, NvrP2pSession>();
	
	private static final int OLD_ENCRYPTION_KEY = 19;
	private static final int NEW_ENCRYPTION_KEY = 30;

	private static final String deviceip 				 = "127.0.0.1";

	private IpCamera camera = null;
	private NewP2PCameraSession camera_session = null;

	private NVR nvr = null;
	private NvrP2pSession nvr_session = null;

	/**
	 * Local port returned by addPort; zero means no forwarded port is open, and reset() checks
	 * that.
	 */
	private int mLocalPort;
	/**
	 * Handle from INetSDK; zero means not logged in.
	 */
	private long loginHandle;

	public RiscoDahuaP2PCameraConnector(RiscoCamera iRiscoCamera) {
		super();
		this.camera = RGSystem.getInstance().getCamera(iRiscoCamera.mCameraId);
	}
	
	public RiscoDahuaP2PCameraConnector(NVR nvr) {
		super();
		this.nvr = nvr;
	}

	/**
	 * A camera's value is parsed from its "authType" parameter, and an NVR supplies its own. If
	 * the camera key is missing, parseInt(null) throws and is caught, so the result falls back to
	 * 19; it also falls back to 19 when neither device is set.
	 */
	public int getAuthType() {
		try {
			if (camera != null) {
				return Integer.parseInt(GeneralMethods.getMapFromKeyVal(camera.getCameraParameters()).get("authType"));
			}
			if (nvr != null) {
				return nvr.getAuthType();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return OLD_ENCRYPTION_KEY;  // return it by default
	}

	/**
	 * The camera is checked first, so a connector holding both a camera and an NVR would use the
	 * camera.
	 */
	private boolean init() {
		Log.i(TAG, "P2P Session connection line init");
		if (camera != null) {
			Log.i(TAG, "P2P Session connection camera type");
			return initCameraSession();
		}
		if (nvr != null) {
			Log.i(TAG, "P2P Session connection nvr type");
			return initNvrSession();
		}
		return false;
	}

	public boolean initNvrSession() {  
		Log.i(TAG, "Init NVR connection!");
		nvr_session = null;

		Log.i(TAG, "P2P Session NVR start request new");

		RGSystem system = RGSystem.getInstance();
		RGUser user = RGUser.getInstance();
		ICAPI cloud = new ICAPI();

		// Each call authenticates again before it asks for a session, so it depends on the stored
		// user credentials.
		if (cloud.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())) {
			nvr_session = cloud.nvrP2pSession(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), nvr.getId());
			Log.i(TAG, "P2P Session NVR  " + nvr_session);

			// The session is registered only when it has no error and carries a P2P UID, because
			// that UID is what addPort tunnels to.
			if (!nvr_session.isError() && nvr_session.getP2pUid()!= null) {
				synchronized (nvr_sessions) {
					nvr_sessions.put(nvr.getId() + "", nvr_session);
					nvr_session.updateTime();
				}
				Log.i(TAG, "P2P Session NVR  created and registred!");
				return initSession(nvr_session.getP2pUid());
			}
			else {
				// Clearing the field keeps getAuthenticationToken() and login() from using a
				// failed session.
				nvr_session = null;
				Log.i(TAG, "P2P Session NVR  create failed");
			}
		}	
		else {
			Log.i(TAG, "P2P Session NVR authenticate error");
		}

		return false; // something went wrong
	}

	private boolean initCameraSession() {
		Log.i(TAG, "Init camera connection!");
		camera_session = null;

		Log.i(TAG, "P2P Session camera start request new");

		RGSystem system = RGSystem.getInstance();
		RGUser user = RGUser.getInstance();
		ICAPI cloud = new ICAPI();

		if (cloud.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())){
			camera_session = cloud.newP2PCameraSession(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), camera.getId() + "");
			Log.i(TAG, "P2P Session camera  " + camera_session);

			if (!camera_session.isError() && camera_session.getP2pUid() != null) {
				synchronized (camera_sessions) {
					camera_sessions.put(camera.getId() + "", camera_session);
					camera_session.updateCreateTime();
				}

				Log.i(TAG, "P2P Session camera  created and registred!");

				return initSession(camera_session.getP2pUid());
			} 
			else {
				Log.i(TAG, "P2P Session camera  create failed");
				camera_session = null;
			}
		} 
		else {
			Log.i(TAG, "P2P Session camera authenticate error");
		}

		return false;
	}
	
	private String getDahuaServer() {
		String ret = null;
		try {
			for (KeyVal val : RGSystem.getInstance().configuration()) {
				if (val.getKey().equalsIgnoreCase("dahua.cloudurl")) {
					ret = val.getVal();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	private int getDahuaServerPort() {
		int ret = 0;
		try {
			for (KeyVal val : RGSystem.getInstance().configuration()) {
				if (val.getKey().equalsIgnoreCase("dahua.serverport")) {
					ret = Integer.parseInt(val.getVal());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	private String getDahuaServerSecret() {
		String ret = null;
		try {
			for (KeyVal val : RGSystem.getInstance().configuration()) {
				// Only auth type 19 reads "dahua.secret"; any other value, not just 30, reads
				// "dahua.secret.30".
				if (getAuthType() == OLD_ENCRYPTION_KEY) {
					if (val.getKey().equalsIgnoreCase("dahua.secret")) {
						ret = val.getVal();
						break;
					}
				}
				else {
					if (val.getKey().equalsIgnoreCase("dahua.secret.30")) {
						ret = val.getVal();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	private String getDahuaServerUserName() {
		// "RISCO" is kept unless the auth type is exactly 30 and a "dahua.username.30" entry
		// exists. An auth type of 25 would therefore get the ".30" secret but this default name.
		String ret = "RISCO";
		if (getAuthType() == NEW_ENCRYPTION_KEY) {
			try {
				for (KeyVal val : RGSystem.getInstance().configuration()) {
					if (val.getKey().equalsIgnoreCase("dahua.username.30")) {
						ret = val.getVal();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;		
	}
	
	/**
	 * An empty name is used for every auth type except 30, which uses "admin".
	 */
	private String getLoginUserName() {
		String ret = "";
		if (getAuthType() == NEW_ENCRYPTION_KEY) {
			ret = "admin";
		}
		return ret;
	}
	
	private boolean initSession(String iP2pUid) {
		try {
			int nLoopCount = 3;
			boolean bLoginRet = false;

			String cloudurl = getDahuaServer();
			String secret   = getDahuaServerSecret();
			String user		= getDahuaServerUserName();
			int port		= getDahuaServerPort();
			
			Log.i(TAG, "Cloud     = " + cloudurl);
			Log.i(TAG, "Port      = " + port);
			Log.i(TAG, "Secret    = " + (secret != null ? "***" : null));
			Log.i(TAG, "User      = " + user);
            Log.i(TAG, "Auth type = " + getAuthType());
			
			// The proxy client must start before addPort can be called; if it does not start, the
			// method returns false without trying any ports.
			if (!initWithName(cloudurl, port, secret, user)) {
				Log.i(TAG, "loginP2P, p2p init failed");
				return bLoginRet;
			}

			// There are at most 3 outer attempts. Each addPort that returns a positive port is
			// polled up to 7 times, 3 s apart, which is about 21 s. A status of 1 is success,
			// while status 2 ends polling early and leads to another outer attempt.
			while (!bLoginRet) {
				// 添加代理
				mLocalPort = 0;
				if ((mLocalPort = addPort(iP2pUid, 37777, 0)) > 0) {
					int nLoopCountInner = 7;
					while (0 < nLoopCountInner) {
						try {
							Thread.sleep(3000);
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						int nStatus = portStatus(mLocalPort);
						if (1 == nStatus) {
							bLoginRet = true;
							break;
						}
						if (2 == nStatus) {
							break;
						}
						--nLoopCountInner;
					}
					// If all 7 polls run out without status 1 or 2, the method returns false at
					// once instead of retrying.
					if (0 >= nLoopCountInner) {
						Log.i(TAG, "loginP2P, p2p addPort failed, nLoopCountInner="
								+ nLoopCountInner);
						return bLoginRet;
					}
				}
				
				if (!bLoginRet) {
					--nLoopCount;
					// 登陆失败，重试三次
					if (0 >= nLoopCount) {
						Log.i(TAG, "loginP2P, p2p addPort failed, nLoopCount="
								+ nLoopCount);
						return bLoginRet;
					}
					// A failed port is deleted before the next addPort so that ports do not pile
					// up; when addPort returned zero or less, there is nothing to delete.
					if (mLocalPort > 0) {
						delPort(mLocalPort);
					}
					
					// 小睡一会
					try {
						Thread.sleep(1000);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		Log.i(TAG, "P2P Session connection line is setup!");
		return true;
	}

	public void reset() {
		try {
			// Does nothing when no port was ever added. A port is deleted unless portStatus
			// reports -1, and the proxy is exited unless status() reports 1.
			if (0 != mLocalPort) {
				int portStatus = portStatus(mLocalPort);
				int status     = status();
				if (-1 != portStatus) {
					// 删除转发
					delPort(mLocalPort);
					mLocalPort = 0;				
				}

				if (1 != status) {
					// 注销p2p服务
					exit();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAuthenticationToken() {
		String ret = null;

		// When both sessions exist, the camera session's token takes precedence.
		if (camera_session != null) {
			ret = camera_session.getAuthenticationToken();
		}
		else if (nvr_session != null) {
			ret = nvr_session.getAuthenticationToken();
		}

		return ret;
	}

	public long login(Object deviceinfo, Integer channel) {
		Log.i(TAG, "P2P Session connection login");

		// Any tunnel from an earlier login is released before a new one is built.
		reset();
		loginHandle = 0;

		if (init()) {
			Log.i(TAG, "P2P Session connection login started [username " + getLoginUserName() + ", authentication type " + getAuthType() + ", token = " + (getAuthenticationToken() != null ? "***" : null) + ", mLocalPort = " + mLocalPort + ", deviceip = " + deviceip+"]");

			if (camera_session != null) {
				// Connects to loopback on the forwarded local port with an empty password, using
				// the session token. A camera uses LoginEx, and an NVR uses LoginEx2, whose
				// deviceinfo argument must be a NET_DEVICEINFO_Ex.
				loginHandle = INetSDK.LoginEx(deviceip, mLocalPort, getLoginUserName(), "", getAuthType(), getAuthenticationToken(), null, channel);
			}
			else if (nvr_session != null) {
				loginHandle = INetSDK.LoginEx2(deviceip, mLocalPort, getLoginUserName(), "", getAuthType(), getAuthenticationToken(), (NET_DEVICEINFO_Ex) deviceinfo, channel);
			}
		}

		// A zero handle means init or the SDK login failed, so the half-built tunnel is torn down.
		if (loginHandle == 0) {
			reset();
		}

		Log.i(TAG, "P2P Session connection login handle = " + loginHandle);

		return loginHandle;
	}

	public void logout() {
		if (loginHandle != 0) {
			// The tunnel is reset before the SDK logout, and the handle is cleared so that a
			// second logout does nothing.
			reset();
			INetSDK.Logout(loginHandle);
			loginHandle = 0;
			Log.i(TAG, "P2P Session connection logged out");
		}
	}
}
