package com.fendavel.irisco.cloud.response;

/**
 * Reply to attaching site settings. Only the envelope parsed by ResponseState is kept.
 */
public class SiteSettingsSet extends ResponseJson {
}
