package com.fendavel.irisco.subscriptionplan.pay;

/**
 * The answer of a subscription dialog or screen: the action confirmed with its result, or
 * cancelled.
 */
public interface ActionListener<T> {

    void onAction(T result);

    void onCancel();
}
