/*
 * Recognizes invitation deep links and reroutes them to RiscoSmartLinkFragmentActivity.
 * isSmartLink decides whether an intent qualifies; handleSmartLink then forwards its action and
 * data and closes the launching activity. That activity is held in static state until finish()
 * clears it.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.fragments.RiscoSmartLinkFragmentActivity;

public class RiscoSmartLinksHandler
{
    public static final String RISCO_SMART_TAG = "RiscoSmartLinksHandler";

    private static Activity triggerActivity;
    private static Object owner;
    private static Uri uri;
    private static String action;

    private static RegisterModule registerModule;


    /**
     * An intent qualifies only when its action is null or ACTION_VIEW, its path is exactly the
     * redirector path, and its t query parameter is one of the listed values, compared ignoring
     * case. A VIEW link to that path with t=12 passes; t=7 or any other path fails.
     */
    public static boolean isSmartLink(Intent intent)
    {
        if (intent == null) {
            return false;
        }

        Uri         data   = intent.getData();
        String      action = intent.getAction();

        if ((action != null) && !action.equals(Intent.ACTION_VIEW)) {
            return false;
        }

        if (data != null) {
            String invatationType 		= data.getQueryParameter("t");
            String patch                = data.getPath();

            if (("/ICAPI/api/ic/invitation/redirector".equals(patch)) && ("14".equalsIgnoreCase(invatationType) || "12".equalsIgnoreCase(invatationType) || "4".equalsIgnoreCase(invatationType) || "5".equalsIgnoreCase(invatationType))) {
                return true;
            }
            else if (("/ICAPI/api/ic/invitation/redirector".equals(patch)) && ("6".equalsIgnoreCase(invatationType))) {
                return true;
            }
        }

        return false;
    }

    public static void handleSmartLink(Activity triggerActivity, Intent intent)
    {
        RiscoSmartLinksHandler.triggerActivity = triggerActivity;

        RiscoApplication.getCurrentInstance().getCurrentActivity();

        Intent redirect_intent = new Intent(triggerActivity, RiscoSmartLinkFragmentActivity.class);
        redirect_intent.setAction(intent.getAction());
        redirect_intent.setData( intent.getData());
        // The trigger activity is finished right after the redirect starts, so Back does not
        // return to it.
        triggerActivity.startActivity(redirect_intent);
        triggerActivity.finish();
    }

    public static Activity getTriggerActivity()
    {
        return triggerActivity;
    }

    /**
     * Drops the static references, so the finished activity is no longer held.
     */
    public static void finish()
    {
        owner = null;
        uri = null;
        action = null;
        triggerActivity = null;
    }
}
