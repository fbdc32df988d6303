/*
 * Predicate for StreamUtilsV6 methods; true keeps, matches or selects the item.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

@FunctionalInterface
public interface FilterApi<T> {
    boolean filter(T t);
}
