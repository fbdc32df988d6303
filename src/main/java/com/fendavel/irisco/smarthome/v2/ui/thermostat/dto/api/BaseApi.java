/*
 * Shared contract for thermostat state holders: print labelled values and reset.
 */
package com.fendavel.irisco.smarthome.v2.ui.thermostat.dto.api;

public interface BaseApi {
    void print(String category, String name);

    void reset();
}
