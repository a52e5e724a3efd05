// Stand-in for the Unity engine's activity, which no registry serves: like the engine's, it
// makes itself UnityPlayer.currentActivity when it is created. It renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        UnityPlayer.currentActivity = this;
    }
}
