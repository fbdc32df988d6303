/*
 * Creates a rule in the cloud by sending a PUT to rule/ with the serialized rule. onSuccess is
 * empty, so only the base class's dialog handling and onFinish follow a success.
 */
package com.fendavel.irisco.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

public class AddRuleRunnable extends AbstractICAPIRunnable {

    private final RiscoProtoBuffer.Rule.Builder ruleBuilder;

    public AddRuleRunnable(String waitingMessage, Activity activity, Fragment fragment,
                           RiscoProtoBuffer.Rule.Builder ruleBuilder) {

        super(waitingMessage, activity, fragment);
        this.ruleBuilder = ruleBuilder;
    }


    @Override
    protected ResponseProtoBuf getResponse() {
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();

        // The builder is built only here, when run calls getResponse, so any edits made to it
        // before the task runs are included in the body.
        return new ICAPI().haRequest(rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "PUT",
                "rule/",
                ruleBuilder.build().toByteArray());
    }

    @Override
    protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception {

    }
}
