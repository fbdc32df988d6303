package com.fendavel.irisco.subscriptionplan.pay;

/**
 * Told which subscription offer the user tapped.
 */
public interface SKUListener<T> {
    void onClick(T item);
}
