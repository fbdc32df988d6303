/*
 * Groups devices of one type: fromJson reads "devType" and builds devList from the "devList"
 * array, one Dev per element parsed by Dev.fromJson. Absent keys leave the defaults 0 and null,
 * and a JSONException is printed and stops parsing.
 */
package com.fendavel.irisco.cloud.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevCollection {

	private int devType;
	private ArrayList<Dev> devList;

	public void fromJson(JSONObject jsonObject) {
		try {
			if(!jsonObject.isNull("devType"))
				setDevType(jsonObject.getInt("devType"));
			if(!jsonObject.isNull("devList"))
			{
				// A new list replaces any earlier one on each call.
				devList = new ArrayList<Dev>();
				JSONArray devArray=jsonObject.getJSONArray("devList");
				int length=devArray.length();
				 for(int i=0;i<length;i++) { 
					 JSONObject object = devArray.getJSONObject(i);
					 Dev dev=new Dev();
					 dev.fromJson(object);
					 devList.add(dev);
				 }
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public ArrayList<Dev> getDevList() {
		return devList;
	}

	public void setDevList(ArrayList<Dev> devList) {
		this.devList = devList;
	}

}
