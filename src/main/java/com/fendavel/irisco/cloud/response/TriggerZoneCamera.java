package com.fendavel.irisco.cloud.response;

/**
 * Reply to triggering a zone camera snapshot. Only the envelope parsed by ResponseState is kept.
 */
public class TriggerZoneCamera extends ResponseJson {
}
