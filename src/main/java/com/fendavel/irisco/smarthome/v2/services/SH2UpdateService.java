/*
 * An Android Service with no other behavior; because onBind returns null, it cannot be bound.
 */
package com.fendavel.irisco.smarthome.v2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SH2UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
