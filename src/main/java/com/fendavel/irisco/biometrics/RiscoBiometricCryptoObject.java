/*
 * Carries a platform crypto object as an untyped object for callers.
 */
package com.fendavel.irisco.biometrics;

public class RiscoBiometricCryptoObject {

    private Object data;

    RiscoBiometricCryptoObject(Object data) {
        this.data = data;
    }


    public Object getData() {
        return data;
    }
}
