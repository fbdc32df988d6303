/*
 * Callback given the first item that ifPresent finds matching its filter.
 */
package com.fendavel.irisco.smarthome.v2.utils.streams;

@FunctionalInterface
public interface IfPresentApi<T> {
    void ifPresent(T t);
}
