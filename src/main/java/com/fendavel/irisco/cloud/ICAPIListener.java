package com.fendavel.irisco.cloud;

/**
 * Callback for the result of a cloud request started on behalf of a screen element. Only
 * onRequestDone has to be implemented; the other callbacks do nothing unless overridden.
 */
public interface ICAPIListener {

    /**
     * The request finished; the argument is the parsed response object (Arm, PartArm, ...).
     */
    void onRequestDone(Object response);

    default void onRequestFailed(String requestType, Object data) {
    }

    default void onResponse(String response) {
    }

    default void onErrorResponse(String errorMsg) {
    }
}
