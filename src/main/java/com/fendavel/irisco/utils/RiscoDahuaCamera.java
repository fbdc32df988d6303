/*
 * Connects to one network camera through INetSDK and shows its stream with IPlaySDK, building on
 * the shared RiscoCamera state. The constructor loads address, port and credentials from the
 * camera's RGSystem parameters. Login tears down any earlier session or proxy, logs in, starts
 * real play and then registers the data and display callbacks. Still images go through a
 * VideoEventManager that is created lazily and released by logout. Flip and the preset methods
 * send SDK commands on the current login handle, while continuous PTZ moves and zoom do nothing
 * here.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_PARAM;
import com.company.PlaySDK.IPlaySDK;
import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.RiscoCamViewListener;

import java.net.URI;
import java.util.HashMap;

public class RiscoDahuaCamera extends RiscoCamera {
	
	private static final String TAG = "RiscoDahuaCamera";	
	private VideoEventManager mVideoEventManager;
	
	/**
	 * Registered with DahuaSDK as the disconnection callback at each login.
	 */
	DeviceDisConnectR disConnect = new DeviceDisConnectR();
	
	public RiscoDahuaCamera(Activity a, int cameraId , CameraFragment.CameraScreenType screenType , SurfaceView surfaceView , RiscoCamViewListener riscoCamViewListener)
	{
		super(a, cameraId , screenType , surfaceView , riscoCamViewListener);

		IpCamera cameraInfo =  RGSystem.getInstance().getCamera(cameraId);
		if(cameraInfo == null)
			return;
		
		HashMap<String, String> hmap = GeneralMethods.getMapFromArrayOfKVPair(cameraInfo.getCameraParameters());

		// The assignments run in order, so one failure skips the rest: with no dahuaTCPPort entry,
		// parseInt throws, username and password stay unset, and the check below reports error 25.
		try {
			URI encodedURI = new URI(hmap.get("lookinUri"));
			ipAddress = encodedURI.getHost();
			port = Integer.parseInt(hmap.get("dahuaTCPPort"));
			username = hmap.get("user");
			password = hmap.get("pass");
		} catch (Exception e) {
			if(LogDebug.isDebug())
				e.printStackTrace();
		}

		if(ipAddress == null || ipAddress.length() == 0 ||
				port == -1 ||
				username == null || username.length() == 0 ||
				password == null || password.length() == 0) 
		{
			reportError("25");
		}
	}

	
	@Override
	public void stopRealPlay() {		
		Log.d("RiscoCamera", "Stopping camera " + TAG + "  thread starting");		
		super.stopRealPlay();
	}
	
	@Override
	public long login(int winID , RiscoCameraListener mRiscoCameraListener) {
												
				Log.d("RiscoCamera", "login, UPNP ");
				this.mRiscoCameraListener = mRiscoCameraListener;
				DahuaSDK.attachDisconnectionCallback(disConnect);
				// A new play port is taken at every login, and the display callback registered
				// below is bound to it.
				playPort = IPlaySDK.PLAYGetFreePort();
				// The earlier session and proxy mapping are dropped first, so calling login again
				// replaces the old connection instead of adding a second one.
				if(mLoginHandle != 0)		
				{
					INetSDK.Logout(mLoginHandle);
					mLoginHandle = 0;
					Log.d("RiscoCamera", "login, UPNP mLoginHandle != 0");
				}			
				if(mLocalPort > 0)		
				{
					if(mDHProxyClient != null)
					{
						if(0 != mDHProxyClient.delPort(mLocalPort))
						{			
							LogDebug.i(TAG, "login, mP2PClient.delPort failed");
							Log.d("RiscoCamera", "login, UPNP mLocalPort != 0");
						}
					}
					mLocalPort = 0;		
				}
				if(mDHProxyClient != null)
				{
					if(0 != mDHProxyClient.exit())
					{
						LogDebug.i(TAG, "login, mP2PClient.exit failed");
					}			
				}
						
						// Timeout and retry settings are applied before LoginEx so that they
						// govern this login attempt.
						NET_PARAM param = new NET_PARAM();
						param.nConnectTime =TIMEOUT;
						param.nConnectTryNum  =TRY_NUMBER;
						param.nWaittime =TIMEOUT;
				
						INetSDK.SetNetworkParam(param);
								
						NET_DEVICEINFO deviceinfo = new NET_DEVICEINFO();
						Integer nError = new Integer(0);
						mLoginHandle = INetSDK.LoginEx( ipAddress, port, username, password, 20, null, deviceinfo, nError );
						if(mLoginHandle != 0)
						{							
							// PTZ capability is queried only after a successful login, because the
							// query needs a valid handle.
							mIsPtz = isPtzRequest(mLoginHandle);
						}
						
						if(mLoginHandle != 0)
						{			
							Log.d("RiscoCamera", "login, Login Success = " + mLoginHandle);								
							
							// Callbacks are registered only once real play has started, and the
							// data callback also needs a non-zero real-play handle.
							if(startRealPlay())
							{
								m_callback = new RealDataCallBackExR();				
								 if (lRealHandle != 0 )
								 {			
									 INetSDK.SetRealDataCallBackEx(lRealHandle, m_callback, 1);
								 }	
								 
								 
								PlayCallBackR playBackr = new PlayCallBackR();
								IPlaySDK.PLAYSetDisplayCallBack(playPort, playBackr, 0);
								
							}
							else		
							{
								reportError("22");
							}						
						}
						else
						{
							// A failed login reports the SDK error value as text and still returns
							// the handle, which is zero here.
							reportError("" + nError);
						}
						
						return mLoginHandle;
		
	}
		
	

	@Override
    public void takeImage(Activity a , int camID , int dahuaChannel , int locationID , RiscoCamViewListener riscoCamViewListener , VideoEventManager.VideoEventListener newVideoEventListener)
    {
		// The manager is created once and then reused, with later calls only swapping in the new
		// listener; logout discards it, so the next call builds a new one.
		if(mVideoEventManager == null)
		{
	        mVideoEventManager = new VideoEventManager(a, newVideoEventListener , mScreenType);    
	        mVideoEventManager.setActive(true);
		}
        else
        {
        	mVideoEventManager.setVideoEventListener(newVideoEventListener);
        }

		mVideoEventManager.setActive(true);
		// The capture uses this camera's stored id, and the camID, channel and location arguments
		// are not read here.
		mVideoEventManager.takeImageWithCamera(mCameraId);
    }
	
	/**
	 * This class reports no continuous PTZ movement, and the stop, rotate and zoom methods below
	 * are empty.
	 */
	@Override
	public boolean ptzMove(int way)
	{
		return false;
	}
	
	@Override
	public void logout() {
		super.logout();
		if(mVideoEventManager != null)
	    	mVideoEventManager.releaseResources();
	    mVideoEventManager = null;
	}	

	
	@Override
	public void ptzMoveStop(int way)
	{

	}
	
	
	public void ptzRotate180()
	{

	}
	
	public void  ptzZoomIn()
	{

	}
	
	public void  ptzZoomInStop()
	{

	}
	
	public void  ptzZoomOut()
	{

	}
	
	public void  ptzZoomOutStop()
	{

	}
	
	
	@Override
	public boolean ptzPresetSet(byte index)
	{

		// Returns the ptzIsError result for the SDK call; it differs from ptzPresetMoveTo only in
		// the command code.
		return ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, 0,
                11,
                (byte) 0, index, (byte) 0, false), "INetSDK.SDKPTZControl (preset attach)");
	}
		
	@Override
	public void ptzPresetMoveTo(byte index)
	{
		
		ptzIsError(INetSDK.SDKPTZControl(mLoginHandle, 0,
                10,
                (byte) 0, index, (byte) 0, false), "INetSDK.SDKPTZControl (move to preset)");
	}
	
	public void ptzMoveToHome()
	{
		
		ptzIsError(INetSDK.SDKPTZControlEx(mLoginHandle, 0,
                67,
                1800, 0, 1, false), "INetSDK.SDKPTZControlEx");
	}
	
	@Override
	public void flip()
	{
		
		// Reads the current VideoInOptions config into a text buffer, and the method goes on only
		// if both the read and the parse succeed.
		char [] imagesinfoSetting = new char[5000];
		Integer temp1 = new Integer(5);
		boolean result = INetSDK.GetNewDevConfig(mLoginHandle, 
				"VideoInOptions", 
				0, 
				imagesinfoSetting, 
				imagesinfoSetting.length, 
				temp1,
				2000);
		
		ptzIsError(result , "INetSDK.GetNewDevConfig");
		if(result)
		{
			CFG_VIDEO_IN_OPTIONS cfgVideoInOptions = new CFG_VIDEO_IN_OPTIONS();
			if(INetSDK.ParseData("VideoInOptions", imagesinfoSetting, cfgVideoInOptions, null))
			{
				// Both the night and the normal option sets are toggled, so two flips in a row
				// restore the original mirroring.
				cfgVideoInOptions.stuNightOptions.bMirror = !cfgVideoInOptions.stuNightOptions.bMirror;
				cfgVideoInOptions.stuNormalOptions.bMirror = !cfgVideoInOptions.stuNormalOptions.bMirror;
				
				// The edited options are packed into a larger send buffer and written back to
				// channel 0.
				char[] lpOutBuffer = new char[32 * 1024];  //Send Buffer
				Integer nError = new Integer(5);
				
				ptzIsError(INetSDK.PacketData("VideoInOptions", cfgVideoInOptions, lpOutBuffer, lpOutBuffer.length) , "INetSDK.PacketData");
				ptzIsError(INetSDK.SetNewDevConfig(mLoginHandle, 
						"VideoInOptions", 
						0, 
						lpOutBuffer, 
				lpOutBuffer.length, 
				nError,
				0,
				2000), "INetSDK.SetNewDevConfig");
			}
		}
	}
}
