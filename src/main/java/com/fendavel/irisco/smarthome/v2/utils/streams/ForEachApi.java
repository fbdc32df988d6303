/*
 * Callback run on each item that passes StreamUtilsV6.forEach's filters.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

@FunctionalInterface
public interface ForEachApi<T> {
    void forEach(T t);
}
