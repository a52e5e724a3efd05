// Stand-in for the Unity engine's player, which no registry serves: it holds only the activity
// that the engine runs in, as the plug-ins read it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
