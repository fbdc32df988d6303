/*
 * Deletes one rule in the cloud by sending a DELETE, with an empty body, to a path built from the
 * builder's uid. onSuccess is empty, so the base class's dialog handling and onFinish are all that
 * follow a success.
 */
package com.fendavel.irisco.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

public class DeleteRuleRunnable extends AbstractICAPIRunnable {

    private final RiscoProtoBuffer.Rule.Builder ruleBuilder;

    public DeleteRuleRunnable(String waitingMessage, Activity activity, Fragment fragment, RiscoProtoBuffer.Rule.Builder ruleBuilder) {
        super(waitingMessage, activity, fragment);
        this.ruleBuilder = ruleBuilder;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();

        // Only the uid is read from the builder, so uid 12 gives the path rule/12/; nothing is
        // built or serialized.
        return new ICAPI().haRequest(rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "DELETE",
                "rule/" + ruleBuilder.getUid() + "/",
                new byte[0]);
    }

    @Override
    protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception {

    }
}
