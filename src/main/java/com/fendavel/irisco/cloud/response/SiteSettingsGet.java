package com.fendavel.irisco.cloud.response;

/**
 * Reply to reading the site settings. No caller reads the settings, so only the envelope parsed by
 * ResponseState is kept.
 */
public class SiteSettingsGet extends ResponseJson {
}
