/*
 * Asks the cloud to change a rule's status: getResponse posts the rule's uid to that rule's status
 * path. onSuccess adds nothing, so after a success the base class's dialog handling and onFinish
 * are the only outcome.
 */
package com.fendavel.irisco.smarthome.v2.utils.runnables;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.cloud.model.ResponseProtoBuf;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import java.nio.ByteBuffer;

public class ActivateRuleRunnable extends AbstractICAPIRunnable {

    private final RiscoProtoBuffer.Rule rule;

    public ActivateRuleRunnable(String waitingMessage, Activity activity, Fragment fragment,
                                RiscoProtoBuffer.Rule rule) {

        super(waitingMessage, activity, fragment);
        this.rule = rule;
    }

    @Override
    protected ResponseProtoBuf getResponse() {
        RGUser rgUser = RGUser.getInstance();
        RGSystem rgSystem = RGSystem.getInstance();

        // Every session value is looked up by the current user name. The body is the uid as four
        // big-endian bytes, so uid 5 sends 00 00 00 05 to rule/status/5/.
        return new ICAPI().haRequest(rgSystem.getElasURL(),
                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()),
                rgUser.getICAPISessionId(rgUser.getUserName()),
                rgUser.getICAPISiteId(rgUser.getUserName()),
                "POST",
                "rule/status/" + rule.getUid() + "/",
                ByteBuffer.allocate(4).putInt(rule.getUid()).array());
    }

    @Override
    protected void onSuccess(ResponseProtoBuf responseProtoBuf) throws Exception {

    }
}
