/*
 * Holds the platform authentication result as an untyped object, giving both biometric services
 * one result type.
 */
package com.fendavel.irisco.biometrics;

public class RiscoAuthenticationResult {

    private Object serviceAuthenticationResult;

    RiscoAuthenticationResult(Object serviceAuthenticationResult) {
        this.serviceAuthenticationResult = serviceAuthenticationResult;
    }

    public Object getServiceAuthenticationResult() {
        return serviceAuthenticationResult;
    }
}
