package com.fendavel.irisco.cloud.response;

import android.app.Activity;

import com.fendavel.irisco.cloud.model.KeyVal;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings the app stored in the cloud, read from "response.settings" as {key, val} pairs,
 * the same shape AppSettings/Set sends. The quick buttons of a site are under the key
 * "quickbuttons_<siteId>", their value a JSON array of QuickButtonItem.toJSON() as a string.
 */
public class AppSettingsGetAll {
    private ResponseState responseState = new ResponseState();
    private ArrayList<KeyVal> settings = new ArrayList<>();

    public void fromJson(JSONObject jsonObject) {
        try {
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("settings")) {
                    settings = new ArrayList<>();
                    JSONArray array = jObjResp.getJSONArray("settings");
                    for (int i = 0; i < array.length(); i++) {
                        KeyVal kv = new KeyVal();
                        kv.fromJson(array.getJSONObject(i));
                        settings.add(kv);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public void setStatus(int status) {
        responseState.setStatus(status);
    }

    /**
     * The quick buttons of the current site, grouped by camera id (the screen they belong to).
     * With no current site or no stored buttons the map is empty. A stored value that is not a
     * JSON array of buttons keeps only the buttons read before it.
     */
    public HashMap<Integer, ArrayList<QuickButtonItem>> getQuickButtons() {
        HashMap<Integer, ArrayList<QuickButtonItem>> quickButtons = new HashMap<>();
        Site site = RGSystem.getInstance().getSite();
        if (site == null) {
            return quickButtons;
        }
        String key = "quickbuttons_" + site.getId();
        Activity activity = ConstantsRisco.getActivity();
        try {
            for (KeyVal kv : settings) {
                if (!key.equals(kv.getKey()) || kv.getVal() == null) {
                    continue;
                }
                JSONArray array = new JSONArray(kv.getVal());
                for (int i = 0; i < array.length(); i++) {
                    QuickButtonItem item = QuickButtonItem.fromJSON(activity, array.getJSONObject(i));
                    ArrayList<QuickButtonItem> items = quickButtons.get(item.getCameraId());
                    if (items == null) {
                        items = new ArrayList<>();
                        quickButtons.put(item.getCameraId(), items);
                    }
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return quickButtons;
    }

    @Override
    public String toString() {
        return "AppSettingsGetAll{" +
                "responseState=" + responseState +
                ", settings=" + settings +
                '}';
    }
}
