/*
 * Reads the device's current thermal status from PowerManager through the given Context; before
 * Android Q, where the call does not exist, it returns -1 instead.
 */
package com.ixdaro.unity.thermalstate;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class ThermalStateBridge {
    private Context context;

    public ThermalStateBridge(Context context) {
        this.context = context;
    }

    //Android Q->API 29
    public int getThermalStatus () {
        int status = -1;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            status = pm.getCurrentThermalStatus();
        }
        return status;
    }
}
