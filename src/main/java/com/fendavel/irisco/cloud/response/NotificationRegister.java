package com.fendavel.irisco.cloud.response;

/**
 * Reply to registering or unregistering a push token. Status 200 means the token was recorded.
 */
public class NotificationRegister extends ResponseJson {

    public void setStatus(int status) {
        getResponseState().setStatus(status);
    }
}
