/*
 * Parses a control-panel state reply. The top-level object goes to a fresh ResponseState for
 * result and status. The nested "response" object supplies an id, a cpid string, an acom flag and
 * a state object, which goes to ControlPanelState.fromJson. The result, error text and status
 * getters read through to that ResponseState, and isHaEnabled looks into the parsed state. Call
 * fromJson before the getters; until then fields hold Java defaults and state is null.
 */
package com.fendavel.irisco.cloud.response;

import com.fendavel.irisco.cloud.model.ControlPanelState;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlPanelGetState {
    private ResponseState responseState = new ResponseState();
    private int id;
    private String cpid;
    private boolean isAcomEnabled;
    private ControlPanelState state;

    public void fromJson(JSONObject jsonObject) {
        try {
            // A new ResponseState is made on every call, so a repeat parse does not keep the
            // previous reply's outcome. The other fields are not cleared and keep earlier values
            // when the new reply lacks their keys.
            responseState = new ResponseState();
            responseState.fromJson(jsonObject);

            // isNull is true both for an absent key and for JSON null, so each optional field is
            // read only when it carries a value.
            if (!jsonObject.isNull("response")) {
                JSONObject jObjResp = jsonObject.getJSONObject("response");
                if (!jObjResp.isNull("id")) {
                    setId(jObjResp.getInt("id"));
                }
                if (!jObjResp.isNull("cpid")) {
                    setCpid(jObjResp.getString("cpid"));
                }
                if (!jObjResp.isNull("isAcomEnabled")) {
                    setAcomEnabled(jObjResp.getBoolean("isAcomEnabled"));
                }
                if (!jObjResp.isNull("state")) {
                    JSONObject jObjState = jObjResp.getJSONObject("state");
                    state = new ControlPanelState();
                    state.fromJson(jObjState);
                }
            }
        } catch (JSONException e) {
            // A JSONException, for example text where id expects a number, ends parsing with only
            // a printed trace. Fields read before the failing key keep their new values.
            e.printStackTrace();
        }
    }

    public ResponseState getResponseState() {
        return responseState;
    }

    public int getResult() {
        return responseState.getResult();
    }

    public void setResult(int result) {
        this.responseState.setResult(result);
    }

    public String getErrorText() {
        return responseState.getErrorText();
    }

    public int getStatus() {
        return responseState.getStatus();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public boolean isAcomEnabled() {
        return isAcomEnabled;
    }

    public void setAcomEnabled(boolean acomEnabled) {
        isAcomEnabled = acomEnabled;
    }

    public ControlPanelState getState() {
        return state;
    }

    public void setState(ControlPanelState state) {
        this.state = state;
    }

    /**
     * Returns false when no state or no status was parsed, so a reply without those objects reads
     * as HA disabled instead of throwing.
     */
    public boolean isHaEnabled() {
        if (getState() != null && getState().getStatus() != null)
            return getState().getStatus().isHaEnabled();
        else
            return false;
    }

    @Override
    public String toString() {
        return "ControlPanelGetState{" +
                "responseState=" + responseState +
                ", id=" + id +
                ", cpid='" + cpid + '\'' +
                ", isAcomEnabled=" + isAcomEnabled +
                ", state=" + state +
                '}';
    }
}
