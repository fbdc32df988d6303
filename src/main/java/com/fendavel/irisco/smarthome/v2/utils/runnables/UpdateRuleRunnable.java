/*
 * Posts every rule in a RuleArray to rule/ in one request, serialized as a single message. Success
 * adds no handling beyond the base class's dialog dismissal and onFinish.
 */
package com.fendavel.irisco.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

public class UpdateRuleRunnable extends AbstractICAPIRunnable {

    private final RiscoProtoBuffer.RuleArray ruleArray;

    public UpdateRuleRunnable(String waitingMessage, Activity activity, Fragment fragment,
                              RiscoProtoBuffer.RuleArray ruleArray) {

        super(waitingMessage, activity, fragment);
        this.ruleArray = ruleArray;
    }


    @Override
    protected ResponseProtoBuf getResponse() {
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();


        // AddRuleRunnable PUTs one built rule to this same path; this class instead POSTs the
        // whole array as one protobuf message.
        return new ICAPI().haRequest(rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "POST",
                "rule/",
                ruleArray.toByteArray());
    }

    @Override
    protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception {

    }
}
