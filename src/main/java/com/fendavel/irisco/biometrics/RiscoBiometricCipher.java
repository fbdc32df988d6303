/*
 * Carries a platform cipher as an untyped object for service callers.
 */
package com.fendavel.irisco.biometrics;

public class RiscoBiometricCipher {

    private Object data;

    RiscoBiometricCipher(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

}
