/*
 * Chooses and sets up the RiscoCamera subclass for a camera id, based on the camera record held by
 * RGSystem. Unknown ids get a RiscoDahuaCamera. A camera gets a RiscoDahuaP2PCamera wired to the
 * NVR singleton's login handle and channel when it is reachable only through an NVR, or when it is
 * opened from the NVR gallery while that NVR is online. All other cameras are picked by their type
 * code, and PTZ support for NVR cameras is inferred from the model parameter.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.view.SurfaceView;

import com.fendavel.irisco.cloud.model.IpCamera;
import com.fendavel.irisco.fragments.CameraFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.RiscoCamViewListener;

public class RiscoCameraFactory {

	/**
	 * Defaults the init type to CAMERAS_LIST_TYPE, so the NVR gallery branch can never be taken
	 * through this overload.
	 */
	public static RiscoCamera getRiscoCamera(int camID , Activity activity, CameraFragment.CameraScreenType screenType , SurfaceView surfaceView , RiscoCamViewListener riscoCamViewListener){
		return 	getRiscoCamera( camID , activity, screenType , surfaceView , CameraFragment.CameraScreenInitType.CAMERAS_LIST_TYPE , riscoCamViewListener);
	}

	public static RiscoCamera getRiscoCamera(int camID , Activity activity, CameraFragment.CameraScreenType screenType , SurfaceView surfaceView , CameraFragment.CameraScreenInitType cameraScreenInitType , RiscoCamViewListener riscoCamViewListener){
		boolean isDeviceOfflineAndConnectedViaNVR = false;
		IpCamera cameraInfo =  RGSystem.getInstance().getCamera(camID);
		if(cameraInfo != null)
		{
			// Only cameras tied to an NVR (positive id) ask the shared NVR singleton whether it is
			// offline; the flag then gates the gallery branch below.
			if(cameraInfo.getNvrId() > 0)
				isDeviceOfflineAndConnectedViaNVR = RiscoDahuaP2PNvr.getInstance().isOffline();
		}

		if(cameraInfo == null)
		{
			// With no camera record, the raw id is passed on, and the constructor finds no record
			// either, so the camera gets no connection details.
			return new RiscoDahuaCamera( activity , camID , screenType , surfaceView , riscoCamViewListener);
		}
		else if(cameraInfo.isOnlyViaNvr())
		{
			String model = GeneralMethods.getMapFromKeyVal(cameraInfo.getCameraParameters()).get("model");
			// PTZ support is a case-insensitive match of the model parameter against a fixed list
			// of seven model strings.
			boolean isPtzCamera = 	model.equalsIgnoreCase("IP PTZ Camera")
					||	model.equalsIgnoreCase("SD49225T-HN")
					||	model.equalsIgnoreCase("IPC-A15")
					||	model.equalsIgnoreCase("RVCM82E0800A")
					||	model.equalsIgnoreCase("SD49425XB-HNR")
					||	model.equalsIgnoreCase("IPC-A26H")
					||	model.equalsIgnoreCase("RVCM61H1700A");

			// The camera is marked as NVR-attached and given the NVR singleton's login handle plus
			// its own channel number on the NVR.
			RiscoCamera  circuitCamera = new RiscoDahuaP2PCamera(activity, cameraInfo.getId() , screenType , surfaceView , riscoCamViewListener);
			circuitCamera.setPtzSupported(isPtzCamera);
			circuitCamera.setNvr(true);
			((RiscoDahuaP2PCamera)circuitCamera).setLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());
			((RiscoDahuaP2PCamera)circuitCamera).setChannel(cameraInfo.getNvrChannelNo());
			return circuitCamera;
		}
		else if(cameraScreenInitType == CameraFragment.CameraScreenInitType.NVR_GALLERY_TYPE && cameraInfo.getNvrId() > 0 && isDeviceOfflineAndConnectedViaNVR == false)
		{
			String model = GeneralMethods.getMapFromKeyVal(cameraInfo.getCameraParameters()).get("model");
			boolean isPtzCamera = 	model.equalsIgnoreCase("IP PTZ Camera")
					||	model.equalsIgnoreCase("SD49225T-HN")
					||	model.equalsIgnoreCase("IPC-A15")
					||	model.equalsIgnoreCase("RVCM82E0800A")
					||	model.equalsIgnoreCase("SD49425XB-HNR")
					||	model.equalsIgnoreCase("IPC-A26H")
					||	model.equalsIgnoreCase("RVCM61H1700A");

			RiscoCamera  circuitCamera = new RiscoDahuaP2PCamera(activity, cameraInfo.getId() , screenType , surfaceView , riscoCamViewListener);
			circuitCamera.setPtzSupported(isPtzCamera);
			circuitCamera.setNvr(true);
			((RiscoDahuaP2PCamera)circuitCamera).setLoginHandle(RiscoDahuaP2PNvr.getInstance().getLoginHandle());
			((RiscoDahuaP2PCamera)circuitCamera).setChannel(isDeviceOfflineAndConnectedViaNVR ? 0:cameraInfo.getNvrChannelNo());
			return circuitCamera;
		}
		else
		{
			// Any type code other than the two below leaves this null, and null is what the caller
			// receives.
			RiscoCamera  circuitCamera = null;

			// 21 = Dahua camera, 22 = Dahua P2P camera
			if(cameraInfo.getType() == 21)
			{
				circuitCamera = new RiscoDahuaCamera(activity, cameraInfo.getId(), screenType, surfaceView, riscoCamViewListener);
			}
			else if(cameraInfo.getType() == 22)
			{
				circuitCamera = new RiscoDahuaP2PCamera(activity, cameraInfo.getId(), screenType, surfaceView, riscoCamViewListener);
			}
			if(circuitCamera != null)
				circuitCamera.setNvr(false);
			return circuitCamera;
		}
	}
}
