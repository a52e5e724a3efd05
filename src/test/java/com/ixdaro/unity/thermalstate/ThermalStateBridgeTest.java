/*
 * Checks that ThermalStateBridge passes on the PowerManager thermal status unchanged. The test
 * sets the shadow PowerManager of a started Unity activity to SEVERE and expects the same constant
 * back.
 */
package com.ixdaro.unity.thermalstate;

import android.app.Activity;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ThermalStateBridgeTest
{
    @Test
    public void reportsThePowerManagersStatus()
    {
        Activity activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup().get();
        // The shadow is reached through the activity, which is the same context that is handed to
        // the bridge.
        shadowOf( activity.getSystemService( PowerManager.class ) ).setCurrentThermalStatus( PowerManager.THERMAL_STATUS_SEVERE );
        assertEquals( PowerManager.THERMAL_STATUS_SEVERE, new ThermalStateBridge( activity ).getThermalStatus() );
    }
}
