/*
 * Returns the String key under which collectionToMapStringAndList groups an item.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

@FunctionalInterface
public interface GroupingApi<T> {
    String getKey(T t);
}
