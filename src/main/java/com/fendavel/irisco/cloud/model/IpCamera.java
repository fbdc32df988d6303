package com.fendavel.irisco.cloud.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IP camera of the site details. A camera may be reached directly or only through an NVR
 * (nvrId and nvrChannelNo); cameraParameters carry its settings as key/val pairs ("model",
 * "authType", ...). partitions are the ids of the partitions it watches.
 */
public class IpCamera {

	private int id;
	private String name;
	private int type;
	private int nvrId;
	private int nvrChannelNo;
	private boolean onlyViaNvr;
	private int[] partitions;
	private ArrayList<KeyVal> cameraParameters;
	private Bitmap snapshot;

	public void fromJson(JSONObject jsonObject) {
		try {
			if (!jsonObject.isNull("id"))
				id = jsonObject.getInt("id");

			if (!jsonObject.isNull("name"))
				name = jsonObject.getString("name");

			if (!jsonObject.isNull("type"))
				type = jsonObject.getInt("type");

			if (!jsonObject.isNull("nvrId"))
				nvrId = jsonObject.getInt("nvrId");

			if (!jsonObject.isNull("nvrChannelNo"))
				nvrChannelNo = jsonObject.getInt("nvrChannelNo");

			if (!jsonObject.isNull("onlyViaNvr"))
				onlyViaNvr = jsonObject.getBoolean("onlyViaNvr");

			if (!jsonObject.isNull("partitions")) {
				JSONArray array = jsonObject.getJSONArray("partitions");
				partitions = new int[array.length()];
				for (int i = 0; i < partitions.length; i++)
					partitions[i] = array.getInt(i);
			}

			if (!jsonObject.isNull("cameraParameters")) {
				cameraParameters = new ArrayList<>();
				JSONArray array = jsonObject.getJSONArray("cameraParameters");
				for (int i = 0; i < array.length(); i++) {
					KeyVal kv = new KeyVal();
					kv.fromJson(array.getJSONObject(i));
					cameraParameters.add(kv);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getNvrId() {
		return nvrId;
	}

	public int getNvrChannelNo() {
		return nvrChannelNo;
	}

	public boolean isOnlyViaNvr() {
		return onlyViaNvr;
	}

	public int[] getPartitions() {
		return partitions;
	}

	public ArrayList<KeyVal> getCameraParameters() {
		return cameraParameters;
	}

	/**
	 * The last live image taken of the camera, kept for the gallery grid.
	 */
	public void setSnapshot(Bitmap snapshot) {
		this.snapshot = snapshot;
	}

	@Override
	public String toString() {
		return "IpCamera{" +
				"id=" + id +
				", name='" + name + '\'' +
				", type=" + type +
				", nvrId=" + nvrId +
				", nvrChannelNo=" + nvrChannelNo +
				", onlyViaNvr=" + onlyViaNvr +
				'}';
	}
}
