package com.fendavel.irisco.smarthome.v2.utils.streams;

/**
 * This API is equivalent for {@link java.util.function.Function}
 *
 * @param <K> object for which value should be computed
 * @param <V> return type of the computed function
 */
@FunctionalInterface
public interface ComputeIfAbsentApi<K, V> {
    /**
     * Receives the missing key; the result is stored even when null.
     */
    V compute(K value);
}
