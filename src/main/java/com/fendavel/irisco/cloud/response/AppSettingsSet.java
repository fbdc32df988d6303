package com.fendavel.irisco.cloud.response;

/**
 * Reply to storing app settings. Only the envelope parsed by ResponseState is kept.
 */
public class AppSettingsSet extends ResponseJson {
}
