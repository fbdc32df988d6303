/*
 * Maps one input to one output, used by StreamUtilsV6 for conversions.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

@FunctionalInterface
public interface AdapterApi<I, O> {
    O adapt(I i);
}
