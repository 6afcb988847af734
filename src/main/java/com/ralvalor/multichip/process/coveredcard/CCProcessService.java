/*
 * An Android service whose onBind returns the shared CCJniApiBinder for this context, so every
 * bind gets the same binder.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service, in a process of its own, that hands out the binder for chip type 8.
 */
public class CCProcessService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return CCJniApiBinder.getInstance(this);
    }
}
