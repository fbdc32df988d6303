package com.fendavel.irisco.utils;

import com.fendavel.irisco.cloud.model.SmartHome;
import com.fendavel.irisco.cloud.response.SiteGetDetails;
import com.fendavel.irisco.system.RGSystem;

/**
 * Versions of the current site's parts.
 */
public class VersionUtils {

    /**
     * The major version of the site's smart-home gateway, as HAManager.createHAManagerForSite
     * reads it (2 and up is the second smart-home generation). A site without details or without
     * a smart home counts as version 1.
     */
    public static int getSiteVersion() {
        RGSystem system = RGSystem.getInstance();
        SiteGetDetails details = system == null ? null : system.getSiteDetails();
        SmartHome smartHome = details == null ? null : details.getSmartHome();
        if (smartHome == null) {
            return 1;
        }
        return smartHome.getVersionMajor();
    }
}
